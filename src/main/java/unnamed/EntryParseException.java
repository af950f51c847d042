package unnamed;

/** An entry key or record could not be turned into a dictionary entry. */
public class EntryParseException extends RuntimeException {
}
