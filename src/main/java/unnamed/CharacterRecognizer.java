/*
 * A single shared recogniser, built once from the raw label list and a Dictionary's ignored
 * characters. classify scores a DetectionFrame through GlyphScorer only if the frame is not yet
 * marked detected, and stores the features and the flag on the frame. recognizeTop then pairs each
 * non-ignored label with its score, sorts them in descending order and cuts the list to the
 * requested count. classifyBatch scores many frames in advance, and containsTargetCharacter checks
 * the best label of a new frame against selectedIndices.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.opencv.core.Mat;

/**
 * Recognises single characters. The labels are the lines of res/raw/character_array; a frame gets
 * one score per label (higher is closer), kept on the frame so each frame is scored once. Results
 * are the best labels first, without the characters the dictionary ignores.
 */
public final class CharacterRecognizer {
    public static final int MAX_RESULTS = 10;
    public static final int DEFAULT_LIMIT = 5;

    private static CharacterRecognizer instance;

    /** The labels; a frame's features[i] is its score for label i */
    public final List<String> characters = new ArrayList<>();
    /** Indices of the labels containsTargetCharacter looks for */
    public final Collection<Integer> selectedIndices = new HashSet<>();

    private final String ignoredCharacters;
    private final GlyphScorer scorer;

    private CharacterRecognizer(Context context, Dictionary dictionary) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.character_array), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Blank lines are skipped, so label i is the i-th non-empty line, and this list is
                // what the scorer is built from.
                if (!line.isEmpty()) characters.add(line);
            }
        }
        // Without a dictionary nothing is ignored.
        ignoredCharacters = dictionary == null ? "" : dictionary.getIgnoredCharacters();
        scorer = new GlyphScorer(characters);
    }

    public static synchronized CharacterRecognizer getOrCreate(Context context, Dictionary dictionary) throws IOException {
        // Only the first call's context and dictionary are used; later calls return that instance
        // whatever they pass.
        if (instance == null) instance = new CharacterRecognizer(context, dictionary);
        return instance;
    }

    /**
     * @return the recognizer made by getOrCreate, or null before that
     */
    public static CharacterRecognizer getInstance() {
        return instance;
    }

    public void classifyBatch(List<DetectionFrame> frames) {
        for (DetectionFrame frame : frames) classify(frame);
    }

    private void classify(DetectionFrame frame) {
        // A frame already marked detected keeps its features, so each frame is scored once.
        if (!frame.detected) {
            frame.features = scorer.score(frame.image);
            frame.detected = true;
        }
    }

    /**
     * @return at most count candidates, best first
     */
    public List<ScoredWord> recognizeTop(DetectionFrame frame, int count) {
        classify(frame);
        List<ScoredWord> candidates = new ArrayList<>();
        for (int i = 0; i < characters.size(); i++) {
            // A label is dropped when it occurs anywhere within the ignored string.
            if (!ignoredCharacters.contains(characters.get(i)))
                candidates.add(new ScoredWord(frame.features[i], characters.get(i)));
        }
        Collections.sort(candidates, (a, b) -> Float.compare(b.score, a.score));
        // The result is capped at the candidates left: with 12 labels of which 2 are ignored,
        // count 5 returns the top 5 and count 20 returns all 10.
        return new ArrayList<>(candidates.subList(0, Math.min(count, candidates.size())));
    }

    public List<ScoredWord> recognize(DetectionFrame frame) {
        return recognizeTop(frame, MAX_RESULTS);
    }

    /**
     * @return whether the best candidate for the image is one of the selected labels
     */
    public boolean containsTargetCharacter(Mat image) {
        List<ScoredWord> best = recognizeTop(new DetectionFrame(image), 1);
        // Returns false when every label is ignored; indexOf maps the winning word to the first
        // label equal to it.
        return !best.isEmpty() && selectedIndices.contains(characters.indexOf(best.get(0).word));
    }
}
