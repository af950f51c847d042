/*
 * A single-method hook that resets an input; RadicalSearchView implements it.
 */
package unnamed;

/**
 * An input that a SuggestionView empties once a suggestion is picked.
 */
public interface ClearListener {
    void clear();
}
