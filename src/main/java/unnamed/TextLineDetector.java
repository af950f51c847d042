package unnamed;

import android.graphics.Rect;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

/**
 * Implements line detection for a character extractor. Depends on OpenCV.
 *
 */
public final class TextLineDetector extends CharacterExtractor {
	
	/**
	 * The image used for text line detection.
	 */
	protected Mat image3;
	
	boolean enabled = true;
	
	/**
	 * Nano time at which this extractor last finished without a result.
	 */
	private long lastActiveTime = System.nanoTime();
	
	/**
	 * Scratch matrix used for analysis purposes.
	 */
	private Mat scratchMask;
	
	public TextLineDetector() {
		scratchMask = null;
		image = null;
	}
	
	/**
	 * Checks the given area for the number of contours present.
	 * 
	 * @param 	rect
	 * 				The area to analyze.
	 * @return The number of contours present in this area.
	 */
	private int countContours(Rect rect) {
		Mat sub = image3.submat(rect.top, rect.bottom, rect.left, rect.right);
		Mat sub2 = scratchMask.submat(0, sub.rows() - 1, 0, sub.cols() - 1);
		sub.copyTo(sub2);
		
		LinkedList<MatOfPoint> contours = new LinkedList<MatOfPoint>();
		Mat hierarchy = new Mat();
		
		Imgproc.findContours(sub2,
				contours,
				hierarchy,
				Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_NONE);
		
		hierarchy.release();
		sub2.release();
		sub.release();
		
		return contours.size();
	}
	
	/**
	 * Given a list of candidate letter chains, determine the best
	 * letter chain in which the probability level of every letter chain is
	 * considered.
	 * 
	 * @param 	lines
	 * 				The list of candidate letter chains.
	 * @param 	height
	 * 				The height of the rectangle which contains
	 * 				all the candidate letter chains.
	 * @param 	width
	 * 				The width of the rectangle which contains
	 * 				all the candidate letter chains.
	 * @return The index of the best letter chain, or -1 if no
	 * 			such letter chain exists.
	 */
	private int selectBestLine(List<BoundedCharacterLine> lines, int height, int width) {
		int minIndex = -1;
		float minProbability = Float.POSITIVE_INFINITY;
		
		for (int i = 0, s1 = lines.size(); i < s1; i++) {
			BoundedCharacterLine lc = lines.get(i);
			List<TextBlock> bx = lc.getCharacters();
			int s2 = bx.size();
			
			// nm counts thin blocks, mN counts overlapping neighbours
			int nm = 0, mN = 0;
			float lengthSum = 0, baselineSum = 0, sizeSum = 0, aspectSum = 0, dw = 0, spacingSum = 0;
			
			for (int i2 = 0; i2 < s2; i2++) {
				Rect r1 = bx.get(i2).bounds;
				
				if (binarized) {
					lengthSum += r1.height();
					// In binarized mode, the baseline is the vertical centre of the block.
					baselineSum += r1.bottom - r1.height() * 0.5f;
					if (r1.width() < 0.33f * r1.height()) {
						nm++;
					} else {
						sizeSum += r1.width();
						aspectSum += (float) r1.width() / r1.height();
					}
				} else {
					lengthSum += r1.width();
					
					if (r1.height() < 0.33f * r1.width()) {
						nm++;
					} else {
						sizeSum += r1.height();
						aspectSum += (float) r1.width() / r1.height();
						baselineSum += r1.bottom;
					}
				}
				
				if (i2 < s2 - 1) {
					// This is positive when the block overlaps the next one. spacingSum collects
					// the negated values, that is, the gaps.
					int curRowWidth = r1.right - bx.get(i2 + 1).bounds.left;
					if (curRowWidth > 0) {
						dw += curRowWidth;
						mN++;
					}
					spacingSum -= curRowWidth;
				}
			}
			
			float n = s2;
			float mh2 = lengthSum / n;
			float meanSize, meanAspect, meanBaseline;
			
			// The means use only blocks that are not thin. When every block is thin, all blocks
			// are used instead.
			if (nm < s2) {
				float sm = s2 - nm;
				meanSize = sizeSum / sm;
				meanAspect = aspectSum / sm;
				if (!binarized) {
					meanBaseline = baselineSum / sm;
				} else {
					meanBaseline = baselineSum / n;
				}
			} else {
				for (int i2 = 0; i2 < s2; i2++) {
					Rect r1 = bx.get(i2).bounds;
					sizeSum += r1.width();
					aspectSum += (float) r1.height() / r1.width();
				}
				meanSize = sizeSum / n;
				meanAspect = aspectSum / n;
				meanBaseline = baselineSum / n;
			}
			
			if (mN > 0) {
				dw = dw / mN;
			}
			
			// The sum is divided by the block count, not the gap count. Gaps of 4 and 6 in a
			// three-block line give 10 / 3, about 3.3.
			float meanSpacing = spacingSum / n;
			float vw = 0, vh = 0, vx = 0, vy = 0, vny = 0;
			
			for (int i2 = 0; i2 < s2; i2++) {
				Rect r1 = bx.get(i2).bounds;
				
				if (binarized) {
					float v1 = (r1.height() - mh2);
					float v2 = (meanBaseline - r1.bottom);
					vw += v1 * v1;
					v1 = (v2 + (r1.height() * 0.5f));
					vh += v1 * v1;
					
					if (r1.width() >= r1.height() * 0.33f) {
						v1 = (r1.width() - meanSize);
						vx += v1 * v1;
						v2 = ((meanAspect - (float) r1.height() / r1.width()));
						vy += v2 * v2;
					}
					
					if (i2 < s2 - 1) {
						// This equals meanSpacing minus this gap, i.e. the gap's deviation from
						// the mean.
						v1 = meanSpacing + r1.right - bx.get(i2 + 1).bounds.left;
						vny += v1 * v1;
					}
				} else {
					float v1 = (r1.width() - mh2);
					float v2 = r1.height();
					vw += v1 * v1;
					if (v2 >= r1.width() * 0.33f) {
						v1 = (r1.height() - meanSize);
						vx += v1 * v1;
						v2 = (meanAspect - (float) r1.width() / r1.height());
						vy += v2 * v2;
						v1 = (meanBaseline - r1.bottom);
						vh += v1 * v1;
					}
					
					if (i2 < s2 - 1) {
						v1 = meanSpacing + r1.right - bx.get(i2 + 1).bounds.left;
						vny += v1 * v1;
					}
				}
			}
			
			float vBR = vw / n;
			float sizeVar, aspectVar, baselineVar;
			
			if (nm < s2) {
				float sm = s2 - nm;
				sizeVar = vx / sm;
				aspectVar = vy / sm;
				baselineVar = vh / sm;
			} else {
				for (int i2 = 0; i2 < s2; i2++) {
					Rect r1 = bx.get(i2).bounds;
					
					if (binarized) {
						float v1 = (r1.width() - meanSize);
						vx += v1 * v1;
						v1 = meanAspect - (float) r1.height() / r1.width();
						vy += v1 * v1;
					} else {
						float v1 = (r1.height() - meanSize);
						vx += v1 * v1;
						v1 = (meanAspect - (float) r1.width() / r1.height());
						vy += v1 * v1;
						v1 = (meanBaseline - r1.bottom);
						vh += v1 * v1;
					}
				}
				
				sizeVar = vx / n;
				aspectVar = vy / n;
				baselineVar = vh / n;
			}
			
			float v = vny / n;
			
			if (!binarized) {
				meanBaseline -= 0.5f * sizeVar;
			}
			
			if (s2 == 1) {
				lc.ratio = 0.075f * Math.abs(1 - meanAspect);
			} else {
				lc.ratio = 0.0f + 0.075f * Math.abs(1.0f - meanAspect) + 
						0.33f * aspectVar / (meanAspect * meanAspect) + 
						0.4f * sizeVar / (meanSize * meanSize) +
						0.2f * vBR / (mh2 * mh2) + 
						0.7f * baselineVar / (meanSize * meanSize) +
						0.2f * v / (mh2 * mh2);
			}
			
			boolean rejected = false;
			
			// This uses integer division.
			if (meanSize < height / 10) {
				rejected = true;
			} else if (s2 == 1 && ((meanSize < 0.4f * height) || bx.get(0).bounds.left > height)) {
				rejected = true;
			} else if (s2 == 1 && lc.ratio > 0.02f) {
				rejected = true;
			} else if (s2 == 2 && lc.ratio > 0.05f) {
				rejected = true;
			} else if (s2 > 2 && lc.ratio > 0.35f) {
				rejected = true;
			} else if (dw > 0.2f * mh2) {
				rejected = true;
			} else if (s2 == 2 && meanSpacing < 0) {
				rejected = true;
			} else if (s2 == 3 && meanSpacing < -0.05f * mh2) {
				rejected = true;
			} else if (s2 > 3 && meanSpacing < -0.10f * mh2) {
				rejected = true;
			} else if (s2 > 3 && mN / n > 0.5f) {
				rejected = true;
			} else if (s2 > 1 && (meanAspect < 0.40f || meanAspect > 2.00f)) {
				rejected = true;
			} else {
				// Only the first three blocks, or fewer, are checked against a margin of height /
				// 20 at top and bottom, e.g. 10 pixels for height 200.
				for (int i2 = 0, s3 = 3 < s2 ? 3 : s2, mc = height / 20; i2 < s3; i2++) {
					Rect r = bx.get(i2).bounds;
					if (r.top < mc || r.bottom > height - mc) {
						rejected = true;
						break;
					}
				}
				
				if (!rejected) {
					Rect r = bx.get(0).bounds;
					Mat sub = image3.submat(r.top, r.bottom, r.left, r.right);
					
					// With pixel values 0 and 1, pc counts set pixels and nc the rest. A 10x20 box
					// with 50 set pixels gives pB = 50 / 150, about 0.33.
					int pc = (int) Core.sumElems(sub).val[0];
					
					sub.release();
					
					int nc = r.height() * r.width() - pc;
					float pB = ((float) pc) / nc;
					
					if (pB < 0.10f || (pB > 5.00f && ((float) r.height() / r.width()) > 0.5f)) {
						rejected = true;
					} else if (!isTextLike(r)) {
						rejected = true;
					} else {
						boolean tooBig = false;
						float msscs, tscs = 0;
						for (int i2 = 0; i2 < 2 && i2 < s2 && !tooBig; i2++) {
							int contourCount = countContours(bx.get(i2).bounds);
							if (contourCount > 12) {
								tooBig = true;
							}
							tscs += contourCount;
						}
						// This divides by the number of blocks examined, which is at most two.
						msscs = tscs / Math.min(2, s2);
						if (tooBig) {
							rejected = true;
						} else if (msscs > 9.0f) {
							rejected = true;
						} else {
							// A lower score is better. Each block lowers the score by 0.02, while
							// distance from the left edge (as a fraction of width) and the
							// baseline's distance from the vertical centre raise it.
							lc.score = lc.ratio + -0.02f * n + 1.0f * r.left / width + 0.5f * Math.abs(meanBaseline - height / 2.0f);
						}
					}
				}
			}
			
			// Rejected lines are never chosen. On a tie, the earlier line wins.
			if (!rejected && lc.score < minProbability) {
				minIndex = i;
				minProbability = lc.score;
			}
		}
		
		return minIndex;
	}
	
	/**
	 * Checks whether a candidate region fits into the given box collection
	 * and adds it if so.
	 * 
	 * @param 	boxes
	 * 				Possible text chains where finished
	 * 				chains are placed.
	 * @param 	collection
	 * 				The chain being extended.
	 * @param 	bx
	 * 				The current blocks given.
	 * @param 	index1
	 * 				Index of the last block merged into the region.
	 * @param 	usedBoxes
	 * 				Whether each box is used.
	 * @param 	check
	 * 				Bounds of the candidate region.
	 * @param 	top
	 * 				The top value of the line bounds.
	 * @param 	bottom
	 * 				The bottom value of the line bounds.
	 * @param 	height
	 * 				The height of the line bounds.
	 * @param 	width
	 * 				The expected width of a character.
	 * @param 	spacing
	 * 				The expected spacing between words.
	 * @param 	lBound
	 * 				The number of blocks to check.
	 * @param 	depth
	 * 				The number of blocks merged into the region.
	 * @return 	Index of the block which starts the next region of
	 * 			the chain, or -1 if there is no such block.
	 */
	private int tryAddRegion(List<BoxCollection> boxes, BoxCollection
			collection, LinkedList<TextBlock> bx,
			int index1, boolean[] usedBoxes,
			Rect check, int top, int bottom, int height, int width,
			int spacing, int lBound, int depth) {
		int ss0 = collection.getBoxes().size();
		
		boolean accepted;
		if (binarized && (check.height() < 0.5f * height ||
				check.height() > 1.40f * height)) {
			accepted = false;
		} else if (binarized && (check.top < top - 0.33f * height ||
				check.bottom > bottom + 0.33f * height ||
				(check.height() < height * 0.40f && check.width() < 0.40f * width))) {
			accepted = false;
		} else if (!binarized && (check.width() < 0.5f * width ||
				check.width() > 1.50f * width)) {
			accepted = false;
		} else if (!binarized && (check.top < top - height * 0.25 || 
				check.bottom > bottom + height * 0.25)) {
			accepted = false;
		} else if (!binarized && (check.height() < 0.50f * height) &&
				((check.top + check.bottom) / 2.0f <= top + 0.35f * height ||
				(check.top + check.bottom) / 2.0f >= bottom - 0.35f * height)) {
			accepted = false;
		} else if (!binarized &&
				(check.height() < height * 0.40f &&
				(check.width() < 0.40f * width))) {
			accepted = false;
		} else if (depth > 10) {
			accepted = false;
		} else if (!isTextLike(check)) {
			accepted = false;
		} else if (!binarized && check.height() / ((float) check.width()) > 0.25) {
			Mat sub = image3.submat(check.top, check.bottom, check.left, check.right);
			
			float pixels = (float) Core.sumElems(sub).val[0];
			
			sub.release();
			
			// With pixel values 0 and 1, this is the filled fraction of the box.
			float pB = pixels / ((float) check.width() * check.height());
			// a solid single blob is not a character
			accepted = !(pB > 0.775f && countContours(check) == 1);
		} else {
			accepted = true;
		}
		
		// State 2 means the region is accepted and the chain may continue. State 1 means it was
		// rejected but the chain is empty, so the region is kept as the chain's only box and the
		// chain is closed. State 0 means it was rejected and the chain is closed without it.
		int state;
		if (accepted) {
			state = 2;
		} else if (ss0 == 0) {
			state = 1;
		} else {
			state = 0;
		}
		
		boolean found = false;
		int next = 0;
		
		if (state == 2) {
			collection.addBox(check);
			int index = index1 + 1;
			// This finds the next unused block after the last one merged into the region.
			while (index < lBound && usedBoxes[index]) {
				index++;
			}
			
			if (index < lBound) {
				Rect r2 = bx.get(index).bounds;
				float reach = 2.0f * spacing;
				
				// look for a block right of the region that starts a new character
				while (index < lBound &&
						!found &&
						(r2.left < check.right + reach)) {
					// A following block must stay within 20% of the line height of the line bounds
					// and start past 80% of the region width. For a region at left 100 that is 20
					// wide, r2.left must exceed 116.
					if (r2.top > top - 0.20f * height &&
							r2.bottom < bottom + 0.20f * height &&
							r2.left > check.left + 0.80f * check.width()) {
						next = index;
						found = true;
						// found is now true, so the loop exits without advancing index.
						continue;
					}
					
					index += 1;
					while (index < lBound && usedBoxes[index]) {
						index++;
					}
					if (index < lBound) {
						r2 = bx.get(index).bounds;
					}
				}
			}
			
			// A chain is added to boxes only when it ends. When a next block exists, the caller
			// continues from it instead.
			if (!found) {
				boxes.add(collection);
			}
		} else if (state == 1) {
			collection.addBox(check);
			boxes.add(collection);
		} else {
			boxes.add(collection);
		}
		
		if (found) {
			return next;
		} else {
			return -1;
		}
	}
	
	/**
	 * Collects the TextBlocks of the image based on
	 * a set of mask contours. Removes:
	 * <ul>
	 * 	<li>Boxes that are too small</li>
	 * 	<li>Boxes touching the image border</li>
	 * 	<li>Child regions (from the heirarchy mat)</li>
	 * </ul>
	 * The result is sorted and overlapping boxes are merged.
	 * 
	 * @param 	hierarchy
	 * 				Contour hierarchy output by OpenCV.
	 * @param 	contours
	 * 				Contours detected by OpenCV.
	 * @param 	height
	 * 				Height of the image.
	 * @param 	width
	 * 				Width of the image.
	 * @return		A list of text chunks.
	 */
	private static LinkedList<TextBlock> collectRegions(Mat hierarchy,
			LinkedList<MatOfPoint> contours, int height, int width) {
		int mH = height / 20;
		
		LinkedList<TextBlock> elementHypothesisList = new LinkedList<TextBlock>();
		int[] hierarchy2 = new int[contours.size() * 4];
		hierarchy.get(0, 0, hierarchy2);
		
		for (int r = 0; r < contours.size(); r++) {
			// Entry 3 of each four-int hierarchy record is the parent. Under RETR_CCOMP, only
			// holes have a parent, so they are skipped.
			if (hierarchy2[4 * r + 3] != -1) {
				continue;
			}
			
			MatOfPoint c = contours.get(r);
			org.opencv.core.Rect r2 = Imgproc.boundingRect(c);
			c.release();
			
			// A box is dropped only when both of its sides are small: either both under height /
			// 20 (10 pixels for 200 rows) or both under 5 pixels.
			if (r2.height < mH && r2.width < mH) {
				continue;
			} else if (r2.height < 5 && r2.width < 5) {
				continue;
			}
			
			int edgeX = r2.x + r2.width;
			int edgeY = r2.y + r2.height;
			// Only an edge lying exactly on coordinate 1, width - 1 or height - 1 counts as
			// touching the border.
			boolean edgeCase = (r2.x == 1 ||
					r2.y == 1 ||
					edgeX == width - 1 ||
					edgeY == height - 1);
			
			if (!edgeCase) {
				TextBlock eH = new TextBlock(new Rect(r2.x, r2.y, edgeX, edgeY));
				elementHypothesisList.add(eH);
			}
		}
		
		// mergeOverlaps and findBestLine expect the blocks in ascending order of left edge.
		Collections.sort(elementHypothesisList);
		mergeOverlaps(elementHypothesisList);
		
		return elementHypothesisList;
	}
	
	/**
	 * Find the best line of characters for text analysis. Blocks are
	 * clustered into chains of vertically overlapping neighbours, similar
	 * chains are merged, and the chains are then scored.
	 * <p>
	 * Precondition: <code>bx</code> is already sorted in ascending order
	 * of the left edge, and overlapping boxes have been merged.
	 * 
	 * @param 	bx
	 * 				Text chunks.
	 * @param 	height
	 * 				The height of the rectangle the boxes
	 * 				are contained in.
	 * @param 	width
	 * 				The width of the rectangle the boxes
	 * 				are contained in.
	 * @param 	task
	 * 				The task running the detection, or null.
	 * @return		The line of characters deemed most suitable.
	 * 				If a line of characters is not found, returns null.
	 */
	private BoundedCharacterLine findBestLine(LinkedList<TextBlock> bx, int height, int width,
			RecognitionTask task) {
		List<BoundedCharacterLine> elementHypothesisChainList = new LinkedList<BoundedCharacterLine>();
		boolean continueClustering = true;
		boolean[] usedBoxes = new boolean[bx.size()];
		// tmp holds the bx indices of the current cluster in order. ls[k] is the position in tmp
		// where group k + 1 starts. tops and bottoms hold each group's vertical extent.
		int[] tmp = new int[bx.size()];
		int[] ls = new int[bx.size()];
		int[] tops = new int[bx.size()];
		int[] bottoms = new int[bx.size()];
		int index = 0;
		
		// Each pass starts at the first unused block and adds at most one line.
		while (continueClustering == true) {
			Rect r1 = bx.get(index).bounds;
			tmp[0] = index;
			int lineTop = r1.top;
			int lineBottom = r1.bottom;
			float mJ = Math.max(r1.height(), r1.width());
			float reach = mJ * 1.0f;
			tops[0] = lineTop;
			bottoms[0] = lineBottom;
			
			// ss counts the blocks of the cluster, ss0 the word gaps found so far
			int ss = 1;
			int ss0 = 0;
			boolean flag = true;
			Rect prev = r1;
			
			for (int j = index + 1; j < bx.size() && flag; j++) {
				if (!usedBoxes[j]) {
					Rect r2 = bx.get(j).bounds;
					
					// Blocks are sorted by left edge, so the first block beyond reach ends the
					// scan.
					if (r2.left < prev.right + reach) {
						int ha = Math.min(lineBottom, r2.bottom) - Math.max(lineTop, r2.top);
						float aC = ((float) ha) / Math.min(lineBottom - lineTop, r2.height()),
								bB = ((float) r2.height()) / Math.max(r1.height(), r1.width());
						// A block joins when the vertical overlap exceeds half the smaller of the
						// line and block heights, and its height is under five times the first
						// block's larger side.
						if (aC > 0.5f && bB < 5.0f) {
							// A horizontal gap starts a new group. An overlap extends the current
							// group.
							if (prev.right < r2.left) {
								ls[ss0] = ss;
								ss0++;
								mJ = Math.max(mJ, Math.max(r2.height(), r2.width()));
								tops[ss0] = r2.top;
								bottoms[ss0] = r2.bottom;
							} else {
								if (ss0 > 0) {
									// The group is measured from its first block, so mJ can grow
									// to the group's full width.
									prev = bx.get(tmp[ls[ss0 - 1]]).bounds;
								}
								mJ = Math.max(mJ, Math.max(r2.height(), r2.right - prev.left));
								
								if (r2.top < tops[ss0]) {
									tops[ss0] = r2.top;
								}
								
								if (r2.bottom > bottoms[ss0]) {
									bottoms[ss0] = r2.bottom;
								}
							}
							
							if (r2.top < lineTop) {
								lineTop = r2.top;
							}
							
							if (r2.bottom > lineBottom) {
								lineBottom = r2.bottom;
							}
							
							tmp[ss] = j;
							ss++;
							
							prev = r2;
						} else if ((float) (Math.min(r2.right, prev.right) - prev.left) /
								Math.min(prev.width(), r2.width()) > 0.75f &&
								((float) r2.height() / r2.width()) < 0.33f) {
							// flat part above or below the previous block, such as a dot or accent
							if (r2.top > prev.top) {
								// A flat part is taken only within 15% of mJ beyond the line's
								// bottom edge, or beyond its top edge in the branch below.
								if ((r2.top - lineBottom) / mJ < 0.15f) {
									if (r2.bottom > lineBottom) {
										lineBottom = r2.bottom;
									}
									
									tmp[ss] = j;
									ss++;
									
									prev = r2;
								}
							} else if ((lineTop - r2.bottom) / mJ < 0.15f) {
								if (r2.top < lineTop) {
									lineTop = r2.top;
								}
								
								tmp[ss] = j;
								ss++;
								
								prev = r2;
							}
							
							if (tops[ss0] > r2.top) {
								tops[ss0] = r2.top;
							}
							
							if (bottoms[ss0] < r2.bottom) {
								bottoms[ss0] = r2.bottom;
							}
						}
						
						reach = mJ * 1.0f;
					} else {
						flag = false;
					}
				}
			}
			
			int pB, mB;
			
			if (ss0 > 0) {
				int[] pL = new int[ss0 + 1];
				pL[0] = bx.get(tmp[ls[0] - 1]).bounds.right - bx.get(tmp[0]).bounds.left;
				
				for (int j2 = 0; j2 < ss0 - 1; j2++) {
					pL[j2 + 1] = bx.get(tmp[ls[j2 + 1] - 1]).bounds.right -
							bx.get(tmp[ls[j2]]).bounds.left;
				}
				
				pL[ss0] = bx.get(tmp[ss - 1]).bounds.right -
						bx.get(tmp[ls[ss0 - 1]]).bounds.left;
				
				Arrays.sort(pL);
				
				// This takes the 75th percentile of group lengths. Sorted lengths 10, 20, 40 give
				// index (int) (0.75 * 3) = 2, i.e. 40.
				pB = pL[(int) (0.75 * pL.length)];
			} else {
				pB = bx.get(tmp[ss - 1]).bounds.right - bx.get(tmp[0]).bounds.left;
			}
			
			if (ss0 >= 2) {
				int[] pL = new int[ss0];
				pL[0] = bx.get(tmp[ls[0]]).bounds.left -
						bx.get(tmp[ls[0] - 1]).bounds.right;
				
				for (int j2 = 0; j2 < ss0 - 1; j2++) {
					pL[j2 + 1] = bx.get(tmp[ls[j2 + 1]]).bounds.left -
							bx.get(tmp[ls[j2 + 1] - 1]).bounds.right;
				}
				
				Arrays.sort(pL);
				
				mB = pL[(int) (0.75 * pL.length)];
			} else if (ss0 == 1) {
				mB = bx.get(tmp[ls[0]]).bounds.left -
						bx.get(tmp[ls[0] - 1]).bounds.right;
			} else {
				mB = pB;
			}
			
			// Spacing is at least a quarter of pB. For example, pB 40 and mB 6 give 10.
			mB = (mB > pB / 4) ? mB : pB / 4;
			
			Arrays.sort(tops, 0, ss0 + 1);
			Arrays.sort(bottoms, 0, ss0 + 1);
			
			double words = ss0 + 1;
			// A low-third top and an upper-quarter bottom are used rather than the extremes, so a
			// few tall groups do not stretch the line. With four groups, the indices are 1 and 3.
			int bl = tops[(int) (0.33 * words)];
			int br = bottoms[(int) (words * 0.75)];
			
			int mA = br - bl;
			// Narrow groups fall back to the line height. Groups 8 pixels wide in a 30-high line
			// give pB 30.
			if (pB < 0.50f * mA) {
				pB = mA;
			}
			
			List<BoxCollection> boxes = new LinkedList<BoxCollection>();
			BoxCollection collection = new BoxCollection();
			int first = index;
			
			growChains(boxes, collection, bx, usedBoxes, pB, bl, br, mA, mB, first, bx.size());
			
			if (boxes.size() > 0) {
				BoxCollection next = pickBestChain(boxes);
				if (next != null && next.values.size() > 0) {
					// Marks the chosen chain's blocks as used so later passes skip them.
					for (Integer ss1 : next.values) {
						usedBoxes[ss1.intValue()] = true;
					}
				}
				
				BoundedCharacterLine clc = new BoundedCharacterLine();
				
				for (Rect r2 : next.getBoxes()) {
					clc.addCharacter(r2);
				}
				
				elementHypothesisChainList.add(clc);
			}
			
			for (index = 0; index < bx.size() && usedBoxes[index]; index++) {
			}
			
			if (index < bx.size()) {
				continueClustering = true;
			} else {
				index = first;
				continueClustering = false;
			}
		}
		
		if (task != null && task.isCancelled()) {
			lastActiveTime = System.nanoTime();
			return null;
		}
		
		if (elementHypothesisChainList.size() == 0) {
			return null;
		}
		
		// Two lines are joined when their heights are comparable (neither is under a third of the
		// other), they overlap vertically by more than a third of the shorter height, and they do
		// not overlap horizontally.
		for (int i = 0; i < elementHypothesisChainList.size(); i++) {
			BoundedCharacterLine l1 = elementHypothesisChainList.get(i);
			
			for (int j = i + 1; j < elementHypothesisChainList.size(); j++) {
				BoundedCharacterLine l2 = elementHypothesisChainList.get(j);
				boolean merge = false;
				
				if (l2 != null && l1 != l2) {
					int t1 = l1.maxY - l1.minY;
					int t2 = l2.maxY - l2.minY;
					
					float ratio = ((float) t1) / t2;
					
					if (t1 < t2 && ratio < 0.33f) {
						; // nothing
					} else if (t2 < t1 && ((float) t2) / t1 < 0.33f) {
						; // nothing
					} else {
						int tB = t1 <= t2 ? t1 : t2;
						ratio = tB * 0.33f;
						
						if (l1.minY > l2.maxY - ratio) {
							; // nothing
						} else if (l2.minY > l1.maxY - ratio) {
							; // nothing
						} else if (l1.minX < l2.minX && l1.maxX > l2.minX) {
							; // nothing
						} else if (l2.minX < l1.minX && l2.maxX > l1.minX) {
							; // nothing
						} else {
							merge = true;
						}
					}
				}
				
				if (merge) {
					l1.getCharacters().addAll(elementHypothesisChainList.remove(j).getCharacters());
					// The removal shifts later lines down, so j is stepped back.
					j--;
				}
			}
		}
		
		int boxI = selectBestLine(elementHypothesisChainList, height, width);
		
		if (boxI >= 0) {
			return elementHypothesisChainList.remove(boxI);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the best chain within the list of box collections.
	 * 
	 * @param 	boxes
	 * 				Chains on character boxes.
	 * @return		The best chain, or null if there is no
	 * 				such chain.
	 */
	private BoxCollection pickBestChain(List<BoxCollection> boxes) {
		float best = Float.POSITIVE_INFINITY;
		BoxCollection bb = null;
		
		for (BoxCollection collection : boxes) {
			float result = collection.computeScore(image3.rows());
			
			// The lowest score wins. On a tie, the earlier chain is kept.
			if (result < best) {
				bb = collection;
				best = result;
			}
		}
		
		return bb;
	}
	
	/**
	 * Merges overlapping text chunks.
	 * <p>
	 * Postcondition: <code>bl</code> is still sorted.
	 * 
	 * @param 	bl
	 * 				The list of text chunks, sorted by the
	 * 				x-axis in ascending order.
	 */
	private static void mergeOverlaps(LinkedList<TextBlock> bl) {
		for (int i = 0; i < bl.size() - 1; i++) {
			Rect r1 = bl.get(i).bounds;
			Rect r2 = bl.get(i + 1).bounds;
			int j = i + 1;
			
			// Blocks are sorted by left edge. Once a block starts at or right of r1.right, no
			// block after it can overlap r1, so the scan ends.
			while (r1.right > r2.left) {
				boolean needAdvance = true;
				Rect intersection = new Rect();
				
				if (intersection.setIntersect(r1, r2)) {
					int a1 = intersection.width() * intersection.height();
					int a2 = r1.width() * r1.height();
					int a3 = r2.width() * r2.height();
					
					int aB = a2 < a3 ? a2 : a3;
					float aR = ((float) a1) / aB;
					
					// Boxes merge when the intersection covers more than 10% of the smaller box. A
					// 10x10 box sharing a 2x6 patch with a 20x20 box gives 12 / 100 = 0.12 and is
					// merged.
					if (aR > 0.10f) {
						// union grows block i's Rect in place. Its left edge cannot move, because
						// r2.left is never less than r1.left, so the list stays sorted.
						r1.union(r2);
						needAdvance = false;
						bl.remove(j);
					}
				}
				
				if (!needAdvance) {
					// The removal shifted later blocks down, and the wider r1 may now reach blocks
					// already passed, so the scan restarts at i + 1.
					j = i + 1;
				} else {
					j++;
				}
				
				if (j < bl.size()) {
					r2 = bl.get(j).bounds;
				} else {
					break;
				}
			}
		}
	}
	
	/**
	 * Expands a BoxCollection for a specified row, and
	 * stores result(s) in a list of BoxCollections.
	 * 
	 * @param 	boxes
	 * 				The list which contains all possible
	 * 				letter chains.
	 * @param 	collection
	 * 				The collection to expand.
	 * @param 	blocks
	 * 				Text chunks to add.
	 * @param 	usedBoxes
	 * 				Whether each box is used.
	 * @param 	lineHeight
	 * 				The expected width of a character.
	 * @param 	top
	 * 				The line bounds' top value.
	 * @param 	bottom
	 * 				The line bounds' bottom value.
	 * @param 	th
	 * 				The height of the line bounds.
	 * @param 	spacing
	 * 				The expected spacing between words.
	 * @param 	i
	 * 				Index of the block which starts the next
	 * 				character of the current BoxCollection.
	 * @param 	size
	 * 				The total number of the blocks.
	 */
	private void growChains(List<BoxCollection> boxes,
			BoxCollection collection, LinkedList<TextBlock> blocks,
			boolean[] usedBoxes, int lineHeight, int top, int bottom,
			int th, int spacing, int i, int size) {
		int heightChange = bottom - top;
		
		// Each pass builds one character region starting at block i. tryAddRegion returns the
		// start of the next region, or -1, which ends the chain.
		while (i >= 0) {
			collection.addValue(Integer.valueOf(i));
			
			int ind = i + 1;
			while (ind < size && usedBoxes[ind]) {
				ind++;
			}
			
			// r2 is only read inside the loop below, which runs only while ind < size.
			Rect r2 = ind < size ? blocks.get(ind).bounds : null;
			Rect r1 = blocks.get(i).bounds;
			
			// note that top != t nor bottom != b
			int l = r1.left, r = r1.right, t = r1.top, b = r1.bottom;
			
			int depth = 0;
			int mI = i;
			
			while (ind < size) {
				// Blocks whose right edge lies within 1.45 * lineHeight of the region's left edge
				// can join it. With lineHeight 20, that limit is 29 pixels.
				float maxReach = 1.45f * lineHeight;
				if (!(r2.right - r1.left < maxReach)) {
					break;
				}
				
				if (r2.top > top - 0.20f * heightChange &&
						r2.bottom < bottom + 0.20f * heightChange) {
					boolean add = true;
					
					// Between 1.15 and 1.45 line heights it is unclear whether the block belongs
					// to this character. So a copied chain that closes the region before the block
					// is grown recursively, while this chain goes on with the block added.
					if (!(r2.right - blocks.get(i).bounds.left < 1.15f * lineHeight)) {
						if (!(r2.right - blocks.get(i).bounds.left < maxReach)) {
							add = false;
						} else {
							// also try the chain where the character ends before this block
							BoxCollection newC = new BoxCollection(collection);
							int l2 = tryAddRegion(
									boxes, newC,
									blocks, mI,
									usedBoxes,
									new Rect(l, t, r, b), top,
									bottom, heightChange, lineHeight,
									spacing, size, depth);
							if (l2 != -1) {
								growChains(boxes, newC,
										blocks, usedBoxes,
										lineHeight, top, bottom,
										th, spacing, l2, size);
							}
						}
					}
					
					if (add) {
						collection.addValue(Integer.valueOf(ind));
						depth++;
						r = Math.max(r, r2.right);
						t = Math.min(t, r2.top);
						b = Math.max(b, r2.bottom);
						mI = ind;
					}
				}
				
				ind += 1;
				while (ind < size && usedBoxes[ind]) {
					ind++;
				}
				
				if (ind < size) {
					r2 = blocks.get(ind).bounds;
				}
			}
			
			// This closes the region with all merged blocks. The returned index starts the next
			// pass.
			i = tryAddRegion(boxes, collection,
					blocks, mI,
					usedBoxes,
					new Rect(l, t, r, b), top,
					bottom, heightChange, lineHeight,
					spacing, size, depth);
		}
	}
	
	/**
	 * Checks the given section of the buffered image
	 * for whether its histogram is valid for text.
	 * 
	 * @param 	rect
	 * 				The rectangle to crop.
	 * @return 		True if the section is text-like.
	 */
	private boolean isTextLike(Rect rect) {
		Mat sub = image3.submat(rect.top, rect.bottom, rect.left, rect.right);
		Mat hist = new Mat();
		List<Mat> lst = new LinkedList<Mat>();
		lst.add(sub);
		MatOfInt channels = new MatOfInt(0);
		Mat mask = new Mat();
		// There is one histogram bin per 8-bit value. The upper range bound 256 is exclusive, so
		// the bins cover 0 to 255.
		MatOfInt hranges = new MatOfInt(256);
		MatOfFloat vranges = new MatOfFloat(0, 256);
		
		int configuration = 2 ^ 0;
		
		Imgproc.calcHist(lst, channels, mask, hist, hranges, vranges, false);
		
		float[] histA0 = new float[256];
		hist.get(0, 0, histA0);
		sub.release();
		hist.release();
		channels.release();
		mask.release();
		hranges.release();
		vranges.release();
		
		int histArea = 0;
		// This uses integer division. A box under 12 pixels gets area 0, so neither loop runs and
		// the method returns true.
		int area = rect.width() * rect.height() / 12, i;
		// histArea keeps its count from this loop into the next one. Once this loop stops early,
		// the next adds nothing, i2 stays at 255, and the test reduces to i < 230. Here i is one
		// past the bin where the lowest twelfth of the area is reached. For a 12x10 box, area is
		// 120 / 12 = 10 pixels.
		for (i = 0; histArea < area && i < 256; i++) {
			histArea = (int) (histArea + histA0[i]);
		}
		
		int i2 = 256 - 1;
		
		for (; histArea < area && (i2 > 0); i2--) {
			histArea = (int) (histArea + histA0[i2]);
		}
		
		return (i2 - i) > 25;
	}
	
	@Override
	public final AsyncTask<Void, Void, CharacterLine> createTask(
			CombinedRenderer renderer,
			boolean childOperation, org.opencv.core.Rect bounds,
			boolean includeSpaces) {
		RecognitionTask r = new RecognitionTask(renderer,
				this, childOperation, bounds,
				includeSpaces);
		return r;
	}
	
	public final BoundedCharacterLine detect(RecognitionTask r) {
		int height = image3.rows();
		int width = image3.cols();
		
		// The scratch mask only grows. The submat below needs it to be at least as large as
		// image3.
		if (image3.rows() > scratchMask.rows()) {
			Mat scpy = image3.cols() > scratchMask.cols() ? image3 : scratchMask;
			
			scratchMask.release();
			
			scratchMask = new Mat(
					image3.rows(),
					scpy.cols(),
					CvType.CV_8UC1);
		}
		
		if (image3.cols() > scratchMask.cols()) {
			int size = scratchMask.rows();
			
			scratchMask.release();
			
			scratchMask = new Mat(size, image3.cols(), CvType.CV_8UC1);
		}
		
		Mat hierarchy = new Mat();
		Mat sub = scratchMask.submat(0, image3.rows(), 0, image3.cols());
		LinkedList<MatOfPoint> contours = new LinkedList<MatOfPoint>();
		
		// Contours are traced on a copy in the scratch mask, so the pixels of image3 stay as they
		// were for the later sums and histograms.
		image3.copyTo(sub);
		
		Imgproc.findContours(
				sub,
				contours,
				hierarchy,
				Imgproc.RETR_CCOMP,
				Imgproc.CHAIN_APPROX_SIMPLE);
		
		sub.release();
		
		// Setting lastActiveTime makes isReady wait 40 ms after a run that found nothing or was
		// cancelled.
		if (contours.size() == 0 || (r != null && r.isCancelled())) {
			lastActiveTime = System.nanoTime();
			return null;
		}
		
		/*
		 * Pass 1: Reduce the number of contours. Collects the outer contour
		 * boxes, removing ones that are too small or touch the image border,
		 * then sorts them and merges overlapping boxes.
		 */
		LinkedList<TextBlock> bx2 = collectRegions(hierarchy, contours, height, width);
		
		contours.clear();
		hierarchy.release();
		
		if (bx2.isEmpty() || (r != null && r.isCancelled())) {
			lastActiveTime = System.nanoTime();
			return null;
		}
		
		return findBestLine(bx2, height, width, r);
	}
	
	@Override
	public final void releaseImage() {
		super.releaseImage();
		
		if (image3 != null) {
			// The Mat given to setImage3 is released here.
			image3.release();
			image3 = null;
		}
		
		if (scratchMask != null) {
			scratchMask.release();
			scratchMask = null;
		}
	}
	
	public final void setImage3(Mat imageBuffer) {
		this.image3 = imageBuffer;
		
		// The scratch mask is made only once; detect enlarges it for larger images. detect needs
		// this method to have been called first.
		if (scratchMask == null) {
			scratchMask = new Mat(imageBuffer.rows(),
					imageBuffer.cols(),
					CvType.CV_8UC1);
		}
	}
	
	/**
	 * Whether enough time has passed since the extractor last finished
	 * without a result.
	 * 
	 * @return True if more than 40 milliseconds have passed.
	 */
	@Override
	public final boolean isReady() {
		// 40 * 1 million nanoseconds = 0.04 seconds
		return System.nanoTime() - lastActiveTime > 40 * 1000000L;
	}
	
	@Override
	public final void setImage(Mat image) {
		this.image = image;
	}
}
