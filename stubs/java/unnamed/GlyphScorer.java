package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Stand-in for the neural character classifier, whose engine and weights are absent: scores an
 * image against each label drawn in a CJK font of the machine (Debian fonts-wqy-microhei). Both
 * images are cropped to their ink, fitted into a square and described by the directions of their
 * edges on a coarse grid; the score is the cosine of the two descriptions (1 = same shape).
 */
final class GlyphScorer {
    private static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";
    private static final int SIZE = 32, DIRECTIONS = 4, CELLS = 8, GLYPH = 64;

    private final float[][] templates;

    GlyphScorer(List<String> labels) throws IOException {
        Font font;
        try {
            font = Font.createFonts(new File(FONT))[0].deriveFont(GLYPH * 0.875f);
        } catch (FontFormatException e) {
            throw new IOException(e);
        }
        templates = new float[labels.size()][];
        BufferedImage glyph = new BufferedImage(GLYPH, GLYPH, BufferedImage.TYPE_BYTE_GRAY);
        byte[] pixels = new byte[GLYPH * GLYPH];
        Mat ink = new Mat(GLYPH, GLYPH, CvType.CV_8UC1);
        for (int i = 0; i < labels.size(); i++) {
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, GLYPH, GLYPH);
            g.setColor(Color.WHITE);
            g.setFont(font);
            g.drawString(labels.get(i), GLYPH / 16, GLYPH * 13 / 16);
            g.dispose();
            glyph.getRaster().getDataElements(0, 0, GLYPH, GLYPH, pixels);
            ink.put(0, 0, pixels);
            templates[i] = describe(ink);
        }
        ink.release();
    }

    /**
     * @param image a character, dark on light, light on dark or a 0/1 mask
     * @return one score per label, in label order
     */
    float[] score(Mat image) {
        Mat ink = new Mat();
        if (image.channels() > 1) Imgproc.cvtColor(image, ink, Imgproc.COLOR_RGBA2GRAY);
        else image.convertTo(ink, CvType.CV_8U);
        // the ink is whichever side of the Otsu threshold covers less of the image
        Imgproc.threshold(ink, ink, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        if (Core.countNonZero(ink) * 2 > ink.total()) Core.bitwise_not(ink, ink);
        float[] input = describe(ink);
        ink.release();
        float[] scores = new float[templates.length];
        for (int i = 0; i < templates.length; i++) {
            for (int j = 0; j < input.length; j++) scores[i] += input[j] * templates[i][j];
        }
        return scores;
    }

    /** Unit-length edge-direction description of the ink (non-zero pixels) of a CV_8UC1 image. */
    private static float[] describe(Mat ink) {
        float[] result = new float[DIRECTIONS * CELLS * CELLS];
        Rect box = Imgproc.boundingRect(ink);
        if (box.area() == 0) return result;
        double scale = (SIZE - 4.0) / Math.max(box.width, box.height);
        int w = Math.max(1, (int) Math.round(box.width * scale));
        int h = Math.max(1, (int) Math.round(box.height * scale));
        Mat fitted = new Mat(), square = Mat.zeros(SIZE, SIZE, CvType.CV_32F);
        ink.submat(box).convertTo(fitted, CvType.CV_32F, 1 / 255.0);
        Imgproc.resize(fitted, fitted, new Size(w, h), 0, 0, Imgproc.INTER_AREA);
        fitted.copyTo(square.submat((SIZE - h) / 2, (SIZE - h) / 2 + h, (SIZE - w) / 2, (SIZE - w) / 2 + w));
        Imgproc.GaussianBlur(square, square, new Size(0, 0), 1);
        Mat dx = new Mat(), dy = new Mat(), magnitude = new Mat(), angle = new Mat();
        Imgproc.Sobel(square, dx, CvType.CV_32F, 1, 0);
        Imgproc.Sobel(square, dy, CvType.CV_32F, 0, 1);
        Core.cartToPolar(dx, dy, magnitude, angle);
        float[] magnitudes = new float[SIZE * SIZE], angles = new float[SIZE * SIZE];
        magnitude.get(0, 0, magnitudes);
        angle.get(0, 0, angles);
        // edges split by direction, opposite sides of a stroke together
        float[][] planes = new float[DIRECTIONS][SIZE * SIZE];
        for (int i = 0; i < magnitudes.length; i++) {
            planes[(int) Math.round(angles[i] / Math.PI * DIRECTIONS) % DIRECTIONS][i] = magnitudes[i];
        }
        Mat plane = new Mat(SIZE, SIZE, CvType.CV_32F), cells = new Mat();
        float[] part = new float[CELLS * CELLS];
        double norm = 0;
        for (int k = 0; k < DIRECTIONS; k++) {
            plane.put(0, 0, planes[k]);
            Imgproc.GaussianBlur(plane, plane, new Size(0, 0), 3);
            Imgproc.resize(plane, cells, new Size(CELLS, CELLS), 0, 0, Imgproc.INTER_AREA);
            cells.get(0, 0, part);
            for (int j = 0; j < part.length; j++) {
                result[k * part.length + j] = part[j];
                norm += part[j] * part[j];
            }
        }
        for (Mat m : new Mat[]{fitted, square, dx, dy, magnitude, angle, plane, cells}) m.release();
        for (int i = 0; i < result.length; i++) result[i] /= (float) Math.sqrt(norm);
        return result;
    }
}
