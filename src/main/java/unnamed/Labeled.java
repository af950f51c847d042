/*
 * Exposes a title, subtitle and identifier as strings.
 */
package unnamed;

public interface Labeled {

	public String getTitle();

	public String getSubtitle();

	public String getIdentifier();
}
