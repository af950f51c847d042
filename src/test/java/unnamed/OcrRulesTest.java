/*
 * Checks the text-line detection and its helpers without any screen. One test draws a picture with
 * Java's 2D graphics, turns it into grey and colour OpenCV matrices and hands both to the
 * detector. The others build line pieces, arrays and matrices by hand and call the joining,
 * ordering, measuring and truncating code directly. OpenCV's native code is loaded before every
 * test, since each one creates matrices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules the OCR jobs (O1 picture, O2 camera) rest on: the text lines the detection finds in a
 * picture, how overlapping line pieces are joined and ordered, and the helpers the detection
 * measures with.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrRulesTest {
    /**
     * A font file with CJK glyphs, read from a fixed system path; Font.createFonts throws if the
     * file is absent, so the drawing test needs that font installed.
     */
    private static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";

    @Before
    public void loadOpenCv() {
        // initDebug loads the OpenCV native libraries and returns false if it cannot, so a missing
        // library fails here and not at the first Mat.
        assertTrue(OpenCVLoader.initDebug());
    }

    /**
     * Two printed lines joined by a rule down the margin are one cluster at first; the rule is
     * split off and both lines are boxed.
     */
    @Test
    public void bothLinesBesideAMarginRuleAreBoxed() throws Exception {
        BufferedImage image = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 200);
        g.setColor(Color.BLACK);
        g.setFont(Font.createFonts(new File(FONT))[0].deriveFont(40f));
        // Baselines at 70 and 150 with a 40-point font keep the upper line's glyphs above y 100
        // and the lower line's below it, which is the split the counts below rely on.
        g.drawString("你好中国你好中国", 40, 70);
        g.drawString("中国你好中国你好", 40, 150);
        // A bar 6 pixels wide from y 20 to 180 touches both lines, so they start out connected
        // through it.
        g.fillRect(20, 20, 6, 160);
        g.dispose();

        // As the detection task hands them over: the grey picture and its colours.
        AdaptiveRegionDetector detector = new AdaptiveRegionDetector();
        Mat[] mats = mats(image);
        detector.setImage(mats[0]);
        detector.setColourImage(mats[1]);
        CharacterLine line = detector.detect();

        int upper = 0, lower = 0;
        for (TextBlock block : line.getCharacters()) {
            // A box counts for a line only when it lies wholly on its side of y 100; a box as tall
            // as the bar (top 20, bottom 180) counts for neither. Each line has eight characters,
            // so eight boxes is the minimum.
            if (block.bounds.bottom < 100) upper++;
            if (block.bounds.top > 100) lower++;
        }
        assertTrue("upper line: " + upper, upper >= 8);
        assertTrue("lower line: " + lower, lower >= 8);
    }

    /**
     * Pieces of one line that sit side by side are joined into one segment that covers them all,
     * also when the later piece starts higher; pieces at the same height rank equal.
     */
    @Test
    public void lineSegmentsCoverTheirPiecesAndTiesRankEqual() {
        RegionGroup left = new RegionGroup(false);
        left.boxes.add(new Rect(0, 20, 40, 60));
        left.boxes.add(new Rect(50, 20, 90, 60));
        RegionGroup right = new RegionGroup(false);
        right.boxes.add(new Rect(110, 10, 150, 50));
        right.boxes.add(new Rect(160, 10, 200, 50));

        Mat picture = new Mat(100, 300, CvType.CV_8UC1);
        CharacterLine line = RegionGroup.buildResult(new ArrayList<>(Arrays.asList(left, right)), false, picture);
        assertEquals(1, line.segments.size());
        Rect covered = line.segments.get(0).bounds;
        // Left spans x 0 to 90 at y 20 to 60 and right spans x 110 to 200 at y 10 to 50, so left
        // and top are the minima 0 and 10; the expected right and bottom, 199 and 59, are one less
        // than the largest edges 200 and 60.
        assertEquals(new Rect(0, 10, 199, 59), covered);
        // All four boxes of both groups stay as characters of the one line.
        assertEquals(4, line.getCharacterCount());

        // Two pieces at the same height, one mostly over the other: neither comes first.
        RegionGroup a = new RegionGroup(false);
        a.bounds = new org.opencv.core.Rect(0, 10, 100, 40);
        RegionGroup b = new RegionGroup(false);
        // OpenCV rects take x, y, width, height: both start at y 10, are 40 high and overlap on 90
        // of their 100 columns.
        b.bounds = new org.opencv.core.Rect(10, 10, 100, 40);
        // Both values of the comparator's flag and both argument orders must give 0, so neither
        // piece is put before the other.
        for (boolean reversed : new boolean[]{false, true}) {
            RegionComparator order = new RegionComparator(reversed);
            assertEquals(0, order.compare(a, b));
            assertEquals(0, order.compare(b, a));
        }
    }

    /** The measuring helpers stay inside their data and keep the sizes asked for. */
    @Test
    public void measuringHelpersStayInRangeAndKeepSizes() {
        // The 100th percentile is the largest value; a sample one short of the range is refused.
        assertEquals(9, ArrayUtils.percentile(new int[]{4, 9, 1}, 1f));
        assertEquals(Integer.MIN_VALUE, ArrayUtils.percentileUpTo(new int[]{4, 9, 1}, 0.5f, 3));
        // Sorted, the four values are 1, 4, 7 and 9, and the expected result at 0.5 is 4, the
        // lower of the two middle values; the three-value array above gets Integer.MIN_VALUE
        // instead.
        assertEquals(4, ArrayUtils.percentileUpTo(new int[]{4, 9, 1, 7}, 0.5f, 3));

        // Resizing to 4 rows by 8 columns.
        Mat resized = ImageUtils.resizeImage(new Mat(10, 20, CvType.CV_8UC1), 4, 8);
        // Rows and columns are checked apart, since a swapped width and height would give 8 rows
        // and 4 columns.
        assertEquals(4, resized.rows());
        assertEquals(8, resized.cols());

        // A line of 10 characters truncated to 8 keeps 8, and to 0 keeps none.
        CharacterLine line = new CharacterLine();
        // Boxes 8 pixels square, each 10 pixels right of the last, so no two overlap.
        for (int i = 0; i < 10; i++) line.addCharacter(new Rect(i * 10, 0, i * 10 + 8, 8));
        line.truncate(8);
        assertEquals(8, line.getCharacterCount());
        // Truncating to zero is allowed and empties the line.
        line.truncate(0);
        assertEquals(0, line.getCharacterCount());
    }

    /** The picture as the grey and the three-colour images the detection reads. */
    private static Mat[] mats(BufferedImage image) {
        // Each pixel goes into both arrays at index i = y × width + x, the row-major order Mat.put
        // fills. Grey uses the luma weights 0.299, 0.587 and 0.114, so pure red 255 gives 76.
        // Colour keeps red, green and blue in that order.
        int width = image.getWidth(), height = image.getHeight();
        byte[] grey = new byte[width * height];
        byte[] colour = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y), i = y * width + x;
                int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
                grey[i] = (byte) Math.round(0.299 * r + 0.587 * gr + 0.114 * b);
                colour[3 * i] = (byte) r;
                colour[3 * i + 1] = (byte) gr;
                colour[3 * i + 2] = (byte) b;
            }
        }
        // put at (0, 0) copies the whole array from the first pixel on, so its length must equal
        // rows × columns × channels.
        Mat greyMat = new Mat(height, width, CvType.CV_8UC1);
        greyMat.put(0, 0, grey);
        Mat colourMat = new Mat(height, width, CvType.CV_8UC3);
        colourMat.put(0, 0, colour);
        return new Mat[]{greyMat, colourMat};
    }
}
