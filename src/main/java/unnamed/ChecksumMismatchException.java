package unnamed;

/**
 * Thrown when an unpacked file's MD5 differs from the one expected for it (FileUtils).
 */
public final class ChecksumMismatchException extends Exception {
}
