/*
 * Single-method callback; the implementer decides where the given text goes.
 */
package unnamed;

/**
 * Receives the suggestion picked in a SuggestionView.
 */
public interface SuggestionListener {
    void insertText(String text);
}
