/*
 * Checked exception without a message, declared by Analyser.analyseForDisplay.
 */
package unnamed;

public final class TokenizeException extends Exception {

	public TokenizeException() {
	}
	
}
