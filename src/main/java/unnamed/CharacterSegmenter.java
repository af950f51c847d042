/*
 * Splits a binary image into boxes and turns boxes into characters. detectLines sums the columns
 * of image to find runs of non-empty columns, then sums the rows inside each run to trim empty
 * rows. It adds one Rect per run and returns the tallest height. The static mergeBoxes walks a box
 * list in order, joining boxes that are narrow or short compared with maxHeight into a neighbour,
 * and returns TextBlocks. The image field must be set before detectLines runs.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Segments a binary image into a list of character columns
 * by their projection profiles.
 */
public final class CharacterSegmenter             
{   
    private final int minHeight = 30;
    private final float narrowRatio = 0.65f;
    private final float mergeRatio = 1.23f;
    private final float heightFraction = 0.4f;

    /** 
     * The image input to the processor
     */
    public Mat image;

    /**
     * Detects lines as rectangles in the image 
     * based on empty projection profiles of columns and rows.
     * @param lines The list of lines to update with detected character lines
     * @return height of the largest line 
     */
    public final int detectLines(ArrayList<Rect> lines)
    {
        int maxHeight = 0; //result
    	
    	// sum the columns of the image into a single row
        Mat histogram = new Mat();
        // Dimension 0 collapses all rows, so entry c of histogram is the 32-bit sum of column c,
        // and nonzero means the column has foreground.
        Core.reduce(image, histogram, 0, Core.REDUCE_SUM, CvType.CV_32S);
        int ROWS = image.rows();
        int COLS = histogram.cols();

        new StringBuilder().append("Rows and cols : ").append(ROWS).append(", ").append(COLS);
             
        int[] data = new int[COLS];
        
        histogram.get(0, 0, data);
        
        int start = 0; 
        int end = 0;
        
        // Each pass finds one run [start, end); e.g. column sums 0,0,5,7,0,3,0 give runs [2,4) and
        // [5,6).
        while(start >= 0 && start < COLS)
        {
        	// skip the empty columns
            while (data[start] == 0){
            	start++; 
            	//reached the end of the vector
            	if (start == COLS) 
            	{
            		break;
            	}
            }
            
            if (start == COLS)
            {
                //No line detected, returning
                break;
            }
                   
            // find the end of the non-empty columns
        	end = start;                           
            while (data[end] > 0)
            {
            	end++;
            	if (end == COLS)
            	{
            		break;
            	}
            }
            
            // keep the end inside the image
            if(end >= COLS)
            {
                // A run reaching the last column is clamped to end at COLS - 1, so a run of only
                // the last column gives start == end and is skipped as noise.
                end = COLS - 1;
            }
            
            if(start == end)
            {
            	start = end + 1;
                continue; //Just noise
            }
        
            //else we have some pixels between (start, end)
            Mat key = image.colRange(start, end);
            Mat histograms = new Mat(); 
            // Dimension 1 collapses the run's columns into one sum per row, used to find the first
            // and last rows with foreground.
            Core.reduce(key, histograms, 1, Core.REDUCE_SUM, CvType.CV_32S);
            int[] dataHorizontal = new int[ROWS];
            histograms.get(0, 0, dataHorizontal);
        
            //resulting interval
            int top = 0;
            // top is the first nonzero row, and bottom, scanning up from the last row, is the last
            // nonzero one; bottom stops early once it reaches top.
            while (dataHorizontal[top] == 0)
            {
            	top++;
            	if (top == ROWS){
            		break;
            	}
            }
            
            if (top >= ROWS) 
            {
                top = ROWS - 1;
            }
            
            int bottom = ROWS-1;
            while (dataHorizontal[bottom] == 0)
            {
            	bottom--;
            	
            	if (bottom <= top) 
            	{
            		break;
            	}
            }
            
            if (bottom <= 0)
            {
                bottom = 0;
            }
        
            // Foreground confined to one row gives bottom == top and adds no Rect; otherwise the
            // Rect spans columns start to end and rows top to bottom, and bottom - top may raise
            // maxHeight.
            if (bottom > top)
            {
            	int h = bottom-top;
                if (maxHeight < h)
                {
                    maxHeight = h;
                }
                lines.add(new Rect(start, top, end, bottom));
                key.release();           
                histograms.release();
            }

            // Restarting one past end skips the empty column that closed the run.
            start = end + 1;       
        }
        histogram.release();
        return maxHeight;
    }
    
    /**
     * Turns boxes into characters, merging narrow or low boxes 
     * with the previous or the next box when the merged box 
     * is not too wide.
     * @param boxes The list of boxes, emptied by the call
     * @param maxHeight Height of the largest line
     * @return List of character boxes as TextBlocks, null if there is no box
     */
    public static List<TextBlock> mergeBoxes(ArrayList<Rect> boxes, int maxHeight)
    {
        Rect current,previous,next;
        previous = next = null;
    	
        ArrayList<TextBlock> merged = new ArrayList<TextBlock>();
     
        
        // With two or more boxes each is removed from the front in turn, leaving boxes empty; a
        // single box becomes one TextBlock and an empty list returns null.
        if (boxes.size() > 1)
        {
           
            while  (boxes.size() > 0)
            {
                 current = boxes.remove(0);
                 int h = current.height();
                 int w = current.width();
                 float r = h / (float) w;
                 new StringBuilder().append("mergeBoxes [h, w, ratio] = [")
                         .append(h).append(", ").append(w).append(", ").append(r).append("]");
                 // A box is a merge candidate when width is under 0.65 of height or height is
                 // under 0.4 of maxHeight; with maxHeight 40, a 10x40 box qualifies by width and a
                 // 30x12 box by height.
                 boolean merge = w / (float) h < 0.65f;
                 merge = merge || h < maxHeight * 0.4f;
                 if (merge) 
                 {                                        
                    // Missing neighbours keep MAX_VALUE distance and infinite score, so they fail
                    // every test below and a null previous is never used.
                    int previousDistance, nextDistance; 
                        previousDistance = nextDistance = Integer.MAX_VALUE; 
                        float previousScore, nextScore;
                        previousScore = nextScore = Float.POSITIVE_INFINITY;
                    next = null;
                    
                    // measure previous stats
                    if (previous != null) 
                    {
                       previousDistance = current.left - previous.right;
                       // Distance is the horizontal gap; score is the width-to-height ratio of the
                       // box merging would create.
                       previousScore = (current.right - previous.left) / (float) (Math.max(current.bottom, previous.bottom) - Math.min(current.top, previous.top));
                    }
                       
                    // measure next stats
                    if (boxes.size() > 0) 
                    {
                        // next is read, not removed, so a box grown leftwards here is examined
                        // again as current.
                        next = boxes.get(0);
                        nextDistance = next.left - current.right;
                        nextScore = (next.right - current.left) / (float) (Math.max(current.bottom, next.bottom) - Math.min(current.top, next.top));
                    }
                    
                    
                    new StringBuilder().append("mergeBoxes [lastDist, lastRatio] = [")
                            .append(previousDistance).append(", ").append(previousScore).append("]");
                    new StringBuilder().append("mergeBoxes [nextDist, nextRatio] = [")
                            .append(nextDistance).append(", ").append(nextScore).append("]");
                                         
                    // Current joins previous if it is nearer with ratio under 1.23, else next if
                    // its ratio is under 1.23, else previous if its ratio passes. E.g. previous
                    // 0-20, current 22-32, next 40-60, all 40 tall: gaps 2 and 8, ratio 32/40 =
                    // 0.8, so current joins previous.
                    if( (previousDistance < nextDistance) && previousScore<1.23f)
                    {
                        
                       // previous is the same Rect held by the TextBlock already in merged, so
                       // growing it here updates that character in place.
                       previous.right = current.right;
                       previous.top = Math.min(current.top, previous.top);
                       previous.bottom = Math.max(current.bottom, previous.bottom);
                       new StringBuilder().append("mergeBoxes new [left, right, top, bottom] = [")
                               .append(previous.left).append(", ").append(previous.right).append(", ").append(previous.top).append(", ").append(previous.bottom).append("]");                   
                    }   
                    else if (next!=null && nextScore<1.23f)
                    {
                        
                        // Extending next leftwards absorbs current without adding a TextBlock.
                        next.left = current.left;
                        next.top = Math.min(current.top, next.top);
                        next.bottom = Math.max(current.bottom, next.bottom);
                        new StringBuilder().append("mergeBoxes new [left, right, top, bottom] = [")
                                .append(next.left).append(", ").append(next.right).append(", ").append(next.top).append(", ").append(next.bottom).append("]");
                    }
                    else if (previousScore<1.23f)
                    {
                        
                        previous.right = current.right;
                        previous.top = Math.min(current.top, previous.top);
                        previous.bottom = Math.max(current.bottom, previous.bottom);
                        new StringBuilder().append("mergeBoxes new [left, right, top, bottom] = [")
                                .append(previous.left).append(", ").append(previous.right).append(", ").append(previous.top).append(", ").append(previous.bottom).append("]");                   
                    }else 
                    {
                        
                    	//leave current standing alone
                        new StringBuilder().append("mergeBoxes new [left, right, top, bottom] = [")
                        .append(current.left).append(", ").append(current.right).append(", ").append(current.top).append(", ").append(current.bottom).append("]");                           
                        // A box that cannot merge is kept as its own character, like any box not
                        // narrow or short, and becomes the new previous.
                        previous = current;
                        TextBlock character = new TextBlock();
                        character.bounds = previous;
                        merged.add(character);
                    }                
                                                     
                }else{
                    
                    previous = current;
                    TextBlock character = new TextBlock();
                    character.bounds = previous;
                    merged.add(character);
                }
             
                
            }
        }else if(boxes.size() == 1)
        {
		 			
        	TextBlock character = new TextBlock();
            character.bounds = boxes.remove(0);
            merged.add(character);
        	
        }else{
        	return null;
        }
                     
        return merged;
    }
}
