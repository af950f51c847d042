package unnamed;

/** A dictionary database could not be read; lookups that catch it skip that source. */
public class DataException extends RuntimeException {
}
