/*
 * Declares a bare checked Throwable with no message or state, for signalling an abort.
 */
package unnamed;

final class AbortSignal extends Throwable { }
