/*
 * Interface for items identified by the text that getText returns.
 */
package unnamed;

/**
 * An item with a key text that identifies it, e.g. an entry's "simplified\ttraditional\tpinyin".
 */
public interface Keyed {
    String getText();
}
