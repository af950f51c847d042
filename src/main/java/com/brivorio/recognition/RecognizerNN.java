/*
 * Turns a character image into a list of label strings using a native model. Labels are read one
 * per line from a raw resource, and their count is passed to NativeRecognizer. Both recognize
 * methods reuse input.scores when already set. Otherwise they resize the image, convert it to
 * floats, flatten it and pass it to detectCharacter; recognizeFromMat first crops the image to its
 * nonzero rows and columns. buildCandidates pairs each negated score with its label and returns
 * the label texts.
 */
package com.brivorio.recognition;

import android.content.Context;
import android.content.res.AssetManager;

import com.brivorio.hanyou.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import unnamed.CandidateList;
import unnamed.Candidate;
import unnamed.MatFlattener;
import unnamed.NativeRecognizer;
import unnamed.ReaderUtils;
import unnamed.Recognizer;
import unnamed.RecognitionInput;
import unnamed.Size;

public class RecognizerNN implements Recognizer {
	/**
	 * Label i must match score index i from the native model.
	 */
	public RecognizerNN(Context context) {
		characters = ReaderUtils.readLines(
				new BufferedReader(new InputStreamReader(
						context.getResources().openRawResource(
								R.raw.character_array
						)
				))
		);

		NativeRecognizer.initialize(context, characters.size());
	}

	public static native int init(
			AssetManager assetManager,
			String modelPath,
			int inputWidth,
			int inputHeight,
			int textureSize
	);

	private native float[] detectCharacter(
			float[] inputs,
			int textureCount
	);

	@Override
	public final int getCharacterCount() {
		return (characters == null) ? 0 : characters.size();
	}

	@Override
	public final RecognitionInput prepare(final RecognitionInput input) {
		// Returns its argument, so all work happens in recognize.
		return input;
	}

	/**
	 * Scores stored in the input are reused on later calls, so the image is processed at most
	 * once.
	 */
	@Override
	public final List recognize(final RecognitionInput input) {
		List output;

		if (input.scores != null) {
			output = buildCandidates(input);
		} else {
			preprocessImage(input.image, input);

			float[] inputs = MatFlattener.flatten(input.image);
			// The flattened array no longer depends on the Mat, so its native memory is freed at
			// once.
			Mat.n_release(input.image.nativeObj);

			input.scores = detectCharacter(inputs, 1);
			output = buildCandidates(input);
		}
		return output;
	}

	@Override
	public final List recognizeFromMat(final RecognitionInput input) {
		List output;

		if (input.scores != null) {
			output = buildCandidates(input);
		} else {
			Mat image = input.image;

			// The input Mat is released on every path through this branch, so callers must not use
			// it afterwards.
			int width = Mat.n_cols(image.nativeObj);
			int height = Mat.n_rows(image.nativeObj);

			Mat horizontalProjection = new Mat();
			Core.b(image, horizontalProjection, 1);
			Mat verticalProjection = new Mat();
			Core.b(image, verticalProjection, 0);

			int[] verticalHisto = new int[width];
			verticalProjection.b(verticalHisto);

			int[] horizontalHisto = new int[height];
			horizontalProjection.b(horizontalHisto);

			// Scanning from the far end stops at 0, so an all-zero array gives stop 0 and start
			// equal to its length; [0,0,5,3,0] gives start 2 and stop 3.
			int yStop = height - 1;
			while (yStop > 0 && horizontalHisto[yStop] == 0) {
				yStop--;
			}

			int yStart = 0;
			while (yStart < height && horizontalHisto[yStart] == 0) {
				yStart++;
			}

			int xStop = width - 1;
			while (xStop > 0 && verticalHisto[xStop] == 0) {
				xStop--;
			}

			int xStart = 0;
			while (xStart < width && verticalHisto[xStart] == 0) {
				xStart++;
			}

			Mat.n_release(verticalProjection.nativeObj);
			Mat.n_release(horizontalProjection.nativeObj);

			// Nothing to crop on a blank image, so it has no candidates.
			if (yStart > yStop || xStart > xStop) {
				Mat.n_release(image.nativeObj);
				return new LinkedList();
			}

			// The cropped Mat is passed on, then released by preprocessImage.
			Mat cropped = image.a(yStart, yStop, xStart, xStop);
			Mat.n_release(image.nativeObj);

			preprocessImage(cropped, input);

			float[] inputs = MatFlattener.flatten(input.image);
			Mat.n_release(input.image.nativeObj);

			input.scores = detectCharacter(inputs, 1);
			output = buildCandidates(input);
		}
		return output;
	}

	private static void preprocessImage(Mat image, RecognitionInput input) {
		// An image wider than three times its height is marked wide; 100×30 is, since 100 > 90.
		boolean wide = Mat.n_cols(image.nativeObj) > (3.0 * Mat.n_rows(image.nativeObj));
		input.isWide = wide;

		Mat resizedImage = new Mat();
		Imgproc.a(
				image,
				resizedImage,
				new Size(IMAGE_SIZE, IMAGE_SIZE)
		);

		// The caller's Mat is released here, and input.image is replaced by the float result.
		Mat.n_release(image.nativeObj);
		Mat floatImg = new Mat();
		// 5 is the CV_32F element type
		Mat.n_convertTo(
				resizedImage.nativeObj,
				floatImg.nativeObj,
				5
		);
		Mat.n_release(resizedImage.nativeObj);

		input.image = floatImg;
	}

	/**
	 * Each score is negated, and a wide input gets a NOT_CHARACTER entry at negative infinity
	 * first; scores longer than the label list would fail in characters.get.
	 */
	private List buildCandidates(RecognitionInput input) {
		CandidateList output = new CandidateList();

		if (input.isWide) {
			output.add(
					new Candidate(
							Float.NEGATIVE_INFINITY,
							NOT_CHARACTER
					)
			);
		}

		if (input.scores != null) {
			for (int i = 0; i < input.scores.length; i++) {
				output.add(
						new Candidate(
								-input.scores[i],
								(String) characters.get(i)
						)
				);
			}
		}

		// Shadows the field; it holds the candidate texts in CandidateList order.
		LinkedList characters = new LinkedList<>();

		for (int i = 0; i < output.candidates.size(); i++) {
			characters.add(((Candidate) output.candidates.get(i)).text);
		}

		return characters;
	}

	private static final String NOT_CHARACTER = "\u4e00";

	/**
	 * Side length of the square Size the image is brought to.
	 */
	private static final int IMAGE_SIZE = 42;

	private final List characters;
}
