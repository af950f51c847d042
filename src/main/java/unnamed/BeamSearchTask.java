package unnamed;

import android.os.AsyncTask;

import com.brivorio.lm.BeamSearch;

import java.util.List;

import org.opencv.core.Mat;

/**
 * Asynchronous task object running recognition on a separate thread
 * to recognize character line 
 */
public final class BeamSearchTask extends AsyncTask 
{
    /**
     * Target receiving the recognition results
     */
    private DetectionRenderer target;
    /**
     * Whether image orientation is vertical
     */
    private final boolean vertical;
    /**
     * The detected character positions 
     */
    private CharacterLine line;
    /**
     * Pre-processed character entries for fast recognition
     */
    private final List<DetectionFrame> entries;
    /**
     * Pre-processed character images for fast recognition
     */
    private List<Mat> mats;
    /**
     * Constructor
     * 
     * @param target The object receiving the results
     *               after the task completes
     * @param aVer Whether the orientation is vertical
     * @param aLines The detected character line
     * @param extractor The extractor cropping the character images
     * @param aEntries The list to fill with the prepared entries
     */
    public BeamSearchTask(DetectionRenderer target,
                          boolean aVer, CharacterLine aLines,
            CharacterExtractor extractor, List<DetectionFrame> aEntries) 
    {
        this.target = target;
        line = aLines;
        vertical = aVer;
        entries = aEntries;
        // Crops are made in the constructor, on the creating thread, before the task runs. toMats
        // then clears the extractor's image.
        setupEntries(extractor);
    }
    
    /**
     * Classify the characters inside a classification step 
     * and assign the results to the corresponding characters
     * @param start The start of the classification group
     * @param end The end of the classification group
     * @return The recognition results as a string
     */
    private String recognizeRange(int start, int end)
    {
        CharacterRecognizer classifier;
        try 
        {
            classifier = getClassifier();
        } 
        catch (DataFragmentProvider.DataFragmentException e) 
        {
            // Missing data or a missing classifier yields an empty string, so the caller keeps
            // going with no text for this range.
            return "";
        }
        
        if (classifier == null)
        {   
            return "";
        }
        
        // Compute the upper bound
        int upperLimit = Math.min(
                end, line.getCharacterCount());
        // subList requires end to be no greater than entries.size(). Glyphs are assigned only up
        // to the line length.
        classifier.classifyBatch(entries.subList(start, end));
        String substring = "";
        
        for (int j = start; j < upperLimit; j++) 
        {
            // Assign the recognized glyphs to the character
            TextBlock next = line.getCharacter(j);
            
            // Only the top glyph is kept in the text, so recognizeTop must return at least one
            // result.
            line.getCharacter(j).setGlyphs(classifier.recognizeTop(entries.get(j), CharacterRecognizer.MAX_RESULTS));
            // Concatenate the result with previous results
            substring += next.glyphs.get(0);
        }
        return substring;
    }

    private Void recognize() 
    {   
        int numberOfResults = CharacterRecognizer.MAX_RESULTS;
        
        BaseFragment dataFragment;
        CharacterRecognizer classifier;
        try 
        {
            dataFragment = target.getDataFragment();
            classifier = getClassifier();
        } 
        catch (DataFragmentProvider.DataFragmentException e) 
        {
            // Without data the task ends quietly, and onPostExecute still hands the line over.
            return null;
        }
        
        if (!entries.isEmpty()) 
        {    
            if (classifier == null)
            {   
                return null;
            }
            
            QueryResultHolder[] queryResultHolder = new QueryResultHolder[1];
            int start = 0;
            String recognizedText = "";           
            // Recognize in groups of 10 characters and publish intermediate results
            int range = 10;
            do 
            {
                int end = start+range;
                // start advances by 10 until it reaches the entry count. For example, 25 entries
                // give rounds starting at 0, 10 and 20.
                recognizedText += recognizeRange(
                        start, Math.min(end, entries.size()));
                start = end;
                
                // After each round, only the first 15 recognized characters are searched and
                // published.
                String substring = recognizedText.substring(0, Math.min(15, recognizedText.length()));
                // The search runs on the background thread. Its results reach the UI through
                // onProgressUpdate.
                queryResultHolder[0] = new QueryResultHolder(dataFragment.getLookupSource().getQueryStrategy().resultFromTranslation(
                        dataFragment, substring));
                
                publishProgress(queryResultHolder);              
            } 
            while (start < entries.size());
            
            // Glyphs are set again for every character before the beam search runs over the whole
            // line.
            for (int i = 0; (i < entries.size() && i < line.getCharacterCount()); i++) 
            {
                line.getCharacter(i).setGlyphs(classifier.recognizeTop(entries.get(i), numberOfResults));
            }
            
            BeamSearch.runBeamSearch(line);
            
            // concatenate 15 letters
            String total = "";
            // The final query uses at most 15 characters, bounded by both the entry count and the
            // line length.
            for (int k = 0; k < entries.size() && k < 15 && k < line.getCharacterCount() ; k++) 
            {
                total += line.getCharacter(k).getText();
            }
            // publish the final result
            queryResultHolder[0] = new QueryResultHolder(dataFragment.getLookupSource().getQueryStrategy().resultFromTranslation(dataFragment, total));
            publishProgress(queryResultHolder);
        }
        
        return null;
    }

    private CharacterRecognizer getClassifier() 
            throws DataFragmentProvider.DataFragmentException 
    {
        BaseFragment dataFragment = target.getDataFragment();
        return dataFragment.getCharacterRecognizer();
    }

    @Override
    protected final Object doInBackground(Object[] params) 
    {
        return recognize();
    }

    
    private void releaseMats() 
    {
        if (mats != null) 
        {
            for (Mat m : mats) 
            {
                m.release();
            }
            // Nulling the list makes a second call do nothing.
            mats.clear();
            mats = null;
        }
        
    }

    @Override
    protected final void onCancelled() 
    {   
        // A cancelled AsyncTask skips onPostExecute, so the mats must be released here as well.
        releaseMats();
    }
    
    private void setupEntries(CharacterExtractor extractor) 
    {
        // The caller's list is reused, so stale entries from a previous line are dropped first.
        entries.clear(); 
        
        if (line == null) 
        {
            // A null line leaves entries empty, and recognize then does nothing.
            return;
        }
        
        mats = extractor.toMats(line, vertical);
        
        for (int index = 0; index < line.getCharacterCount(); index++) 
        {
            // toMats returns one mat per character in order, so each index matches
            // getCharacter(index).
            Mat currentMat = mats.get(index);
            entries.add(new DetectionFrame(currentMat));
        }
    }

    /**
     * Releases the character images and hands the recognized line 
     * to the target
     */
    @Override
    protected final void onPostExecute(Object result) 
    {
        releaseMats();
        // The line is delivered even when recognition produced no glyphs.
        target.onLineRecognized(line);
    }
    
    @Override
    protected final void onProgressUpdate(Object[] progress)
    {
        QueryResultHolder[] holder = (QueryResultHolder[]) progress;
        // Results published before cancellation are dropped once the task is cancelled.
        if (!isCancelled())
        {
            target.showResults(holder[0].result);
        }
    }
}
