package unnamed;

/** No row for the key asked for (radicals, stroke paths, example sentences). */
public class BadKeyException extends RuntimeException {
}
