/*
 * One analysed unit of text, whose fields Token copies.
 */
package unnamed;

public interface MorphemeNode {

	public String getReading();
	public String getSurface();
	public MorphemeNode[] getChildren();
	public boolean isEmphasis();
	public int[] getEntities();

}
