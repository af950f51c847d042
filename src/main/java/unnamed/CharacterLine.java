/*
 * Holds one detected line as a list of TextBlocks plus Segments, each an index range (start,
 * length) into that list with its own bounding Rect. Characters are added one rect or one list at
 * a time, and segments are appended with addSegment. The segment lookups walk the list and stop at
 * the first start past the anchor, so they give the right answer only when segments were added in
 * order of start. getText and getBoundsBetween reach the characters and bounds only through
 * segments.
 */
package unnamed;

import android.graphics.Rect;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a line of characters in the camera frame.<br> 
 * Holds the ordered list of {@link TextBlock}s composing the line 
 * and the segments splitting it
 */
public class CharacterLine 
{
    
    /** debugging identifier */
    private static String TAG = "CharacterLine";
    
    public boolean complete = false;
    
    /** ordered list of TextBlocks composing the line */ 
    protected List<TextBlock> characters; 
    
    /**
     * Segments index into characters by start and length, and the lookups below rely on them being
     * in order of start.
     */
    protected final List<Segment> segments;
    
    public CharacterLine()
    {
        this.characters = new LinkedList<TextBlock>();
        this.segments = new LinkedList<Segment>();
    }
    
    /** Constructor to create a line of TextBlocks
     * @param entries Ordered entries to store in the line
     */
    public CharacterLine(List<TextBlock> entries)
    {      
        // A given list is kept as is, not copied, so the caller's later changes show here.
        this.characters = entries == null ? new LinkedList<TextBlock>() : entries;
        this.segments = new LinkedList<Segment>();
    }
    

    /**
     * Number of characters in the line
     * @return length of the line, number of TextBlocks
     */
    public final int getCharacterCount()
    {
        return characters.size();
    }
    
    
	/**
	 * Returns the start of the last segment that starts at or before anchor, or 0 if none does.
	 * With starts 0, 5 and 9, anchor 7 gives 5 and anchor 9 gives 9.
	 */
	public final int getSegmentStart(int anchor) 
	{
		int previous = 0;
		for (Segment s: segments) 
		{
			if (s.start>anchor)
			{
				return previous;
			}
			previous = s.start;
		}
		return previous;
	}

	public Rect getBoundsBetween(int start, int end) {
		Rect bounds = new Rect();
		for (Segment s: segments) {
			// A segment is skipped only when start + length is below start, or when it begins at
			// or past end.
			boolean conflict = (s.start+s.length < start && s.start < start) || 
					(s.start+s.length >= end && s.start >= end);
			// With start 3 and end 8, a segment at 0 of length 2 and one starting at 10 are
			// skipped. One at 1 of length 2 (ending exactly at 3) and one at 4 of length 3 are
			// merged.
			if (!conflict){
				// Rect.union copies the first merged bounds into the empty starting Rect, so the
				// result is the exact union, or all zeros when nothing is merged.
				bounds.union(s.bounds);
			}
		}
		return bounds;
	}  
	
	public final String getText(){
		StringBuilder builder = new StringBuilder();
		// Only characters covered by segments appear, one text line per segment. A line with no
		// segments gives an empty string.
		for (Segment s : segments) {
			if (builder.length() > 0){
				builder.append("\n");
			}
			int l = s.start+s.length;
			for (int i=s.start; i< l ; i++) {
				// A segment reaching past the character count makes get throw
				// IndexOutOfBoundsException.
				builder.append(characters.get(i).getText());
			}
		}
		return builder.toString();
	}

    /**
     * Returns the text blocks in this line
     * @return Ordered list of TextBlock entries in the line
     */
    public final List<TextBlock> getCharacters()
    {
        return this.characters;
    }
    
    /**
     * Returns the text block at a given index in the line
     * @param index The index of the text block
     * @return The text block at that particular index
     */
    public final TextBlock getCharacter(int index)
    {
        return this.characters.get(index);
    }
    
    /**
     * Truncates the line when it holds more than a given size
     * @param size The size threshold.
     * The resulting line keeps the first size characters.
     * If it is >= the number of the characters it has no effect.
     */
    public final void truncate(int size)
    {
        if (characters == null)
        {
            return;
        }
        
        if (characters.size() > size)
        {
            // subList keeps a view backed by the old list: size 5 on 8 characters keeps indices 0
            // to 4. A negative size throws, and segments are not adjusted.
            characters = characters.subList(0, size);
        }
    }
    
    /** 
     * Add a character to the line
     * @param rect the bounding rect of the character    
     */
    public void addCharacter(Rect rect)
    {
    	// Null rects are ignored.
    	if (rect==null){return;}
        TextBlock e = new TextBlock(rect);
        this.characters.add(e);
    }
    
    /** 
     * Add a list of characters to the end of the line 
     * @param entries ordered list of characters to add to the line
     */
    public final void addCharacters(List<TextBlock> entries)
    {
        // Appends in the given order; a null list makes addAll throw NullPointerException.
        this.characters.addAll(entries);    
    }

	public final void addSegment(Segment segment) {
		// Appended, not sorted, so callers must add segments in order of start for the lookups to
		// hold.
		segments.add(segment);
	}

	/**
	 * Returns the first segment start after anchor, or the character count when none follows, so
	 * the value works as an exclusive end.
	 */
	public final int getNextSegmentStart(int anchor) {
		for (Segment s: segments) {
			if (s.start>anchor){
				return s.start;
			}
		}
		return characters.size();
	}
   
}
