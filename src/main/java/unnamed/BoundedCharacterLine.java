package unnamed;

import android.graphics.Rect;

/**
 * CharacterLine implementation updating its bounding rectangle 
 * while character boxes get added to the line
 */
public final class BoundedCharacterLine extends CharacterLine 
{
    /** min left of the characters */
    int minX = Integer.MAX_VALUE;
    /** max right of the characters */
    int maxX = -1;
    /** min top of the characters */
    int minY = Integer.MAX_VALUE;
    /** max bottom of the characters */
    int maxY = -1;
    /** Aspect ratio of the line */
    float ratio; 
    /** Score of the detection line, +Infty by default */
    float score = Float.POSITIVE_INFINITY;
    
    @Override
	public final Rect getBoundsBetween(int start, int end) {
    	// Ignores start and end and returns the bounds of everything added through addCharacter.
    	// Before any add the rect is inverted, from MAX_VALUE to -1.
    	return new Rect(this.minX, this.minY, this.maxX, this.maxY);
	}

    /** 
     * Add a character to the line and update the bounds when necessary
     * @param rect the bounding rect of the character    
     */
    @Override
    public final void addCharacter(Rect rect)
    {
    	if (rect==null){return;}
        TextBlock e = new TextBlock(rect);
        
        this.characters.add(e);
        
        // The bounds only grow. Characters added through addCharacters or the list constructor are
        // not included.
        if (rect.left < this.minX)
        {
            this.minX = rect.left;
        }
        if (rect.top < this.minY)
        {
            this.minY = rect.top;
        }
        if (rect.right > this.maxX)
        {
            this.maxX = rect.right;
        }
        if (rect.bottom > this.maxY)
        {
            this.maxY = rect.bottom;
        }
    }
    
    @Override
    public final String toString()
    {
        return this.characters.toString() +
                "\n[minX,maxX,minY,maxY] : [" +
                        this.minX + "," + this.maxX + "," + this.minY + "," + this.maxY + 
                        "]\n" + this.characters.size() + " elements";
    }

   
}
