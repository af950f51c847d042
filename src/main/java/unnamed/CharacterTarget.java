/*
 * Callback receiving one TextBlock through setCharacters.
 */
package unnamed;

public interface CharacterTarget
{
	void setCharacters(TextBlock line);

}
