/*
 * Keeps Rect boxes and Integer values in linked lists and scores the boxes. computeScore combines
 * the spread of box widths, the mean width-to-height ratio and the box count into one float. The
 * score is lower when there are many evenly sized boxes. The copy constructor gives the new
 * collection its own lists, which hold the same Rect objects.
 */
package unnamed;

import android.graphics.Rect;

import java.util.LinkedList;
import java.util.List;

/**
 * Collection of character boxes with a score 
 * computed from the statistics of their widths and ratios.
 */
public final class BoxCollection
{
    protected List<Rect> boxes;

    List<Integer> values;

    

    public BoxCollection() 
    {
        boxes = new LinkedList<Rect>();
        values = new LinkedList<Integer>();
    }

    public BoxCollection(BoxCollection collection)
    {
        boxes = new LinkedList<Rect>(collection.boxes);
        values = new LinkedList<Integer>(collection.values);

    }

    public final float computeScore(int wideGlyphSize) 
    {   
        float heightWeight = 0f, widthWeight = 1f, ratioWeight = 1f;

        float meanHeight, meanRatio;
        meanHeight = meanRatio = 0f;
        
        float diff;

        float varWidth = 0f;
        float varRatio = 0f;
        
        int n = boxes.size();

        // Both means are taken over box widths. For boxes 20x40 and 30x40, meanHeight is 25,
        // meanRatio 0.625 and varWidth 25, so the score is 25/25 + (0.625 - 1) - 2*2 = -3.375,
        // since heightWeight of 0 cancels the first term.
        for (Rect box : boxes) 
        {     
            meanHeight += box.width();
            meanRatio += box.width() / (float) box.height();
        }

        meanHeight /= n;
        meanRatio /= n;

        for (Rect box : boxes) 
        {
            diff = box.width() - meanHeight;
            varWidth += (diff * diff) ;
            diff = box.width() / (float) box.height() - meanRatio;
            varRatio += (diff * diff) ;
        }

        varWidth /= n;
        varRatio /= n;

        float normalizedWidth = varWidth / meanHeight;
        float marginRatio = (meanRatio - 1.f);

        return heightWeight * varWidth / wideGlyphSize + 
                widthWeight * normalizedWidth + 
                ratioWeight * marginRatio + 
                varRatio / n * 0 +
                n * -2 ; 
    }
    
    
    public final List<Rect> getBoxes()
    {
        return this.boxes;
    }

    public final void addBox(Rect currentBox) 
    {
        boxes.add(currentBox);
    }

    public final void addValue(Integer value)
    {
        values.add(value);
    }
}
