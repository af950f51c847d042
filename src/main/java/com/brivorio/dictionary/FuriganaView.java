/*
 * Draws a flow of words, each with its kana, when present, above its kanji, using sizes, colors
 * and spacing read from theme attributes. onMeasure wraps the word list into lines no wider than
 * the offered width and splits kana-less words that overflow. It stores each word's x position
 * and, through each line's setPositions, its vertical placement. draw only paints those stored
 * coordinates, so a layout pass must follow every list change, which setWordList requests.
 */
package com.brivorio.dictionary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.ListIterator;

import unnamed.FuriganaWord;
import unnamed.KanjiDictionary;
import unnamed.StyleableAttributes;
import unnamed.TextLine;

public class FuriganaView extends View {
	private Paint kanjiPaint;
	private Paint kanaPaint;
	private float kanjiSize;
	private float kanaSize;
	private int kanjiColor;
	private int kanaColor;
	private float spaceSize;
	private float sameWordSpaceSize;
	private float lineSkip;
	private float furiganaSkip;
	private String testSentence;
	private List wordList; 

	public FuriganaView(Context context) {
		super(context);
		initPaints();
	}
	public FuriganaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, context);
	}
	
	public FuriganaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, context);
	}
	
	/**
	 * Sizes and colors come from the fields, so attributes must be read first; the context-only
	 * constructor never reads them, leaving size 0 and color 0. A test sentence is converted to
	 * words here.
	 */
	private void initPaints(){
		kanjiPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		kanjiPaint.setTextSize(kanjiSize);
		kanjiPaint.setColor(kanjiColor);
		kanaPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		kanaPaint.setTextSize(kanaSize);
		kanaPaint.setColor(kanaColor);
		if (testSentence != null) {
			setWordList(KanjiDictionary.getInstance().getFuriganaWords(testSentence));
		}
	}

	/**
	 * Attributes absent from the XML fall back to 0, or to null for the test sentence, and the
	 * typed array is recycled even if reading throws.
	 */
	private void readAttributes(AttributeSet attrs, Context context) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				StyleableAttributes.kanjiViews, 0, 0);
		try {
			kanjiSize = a.getDimension(StyleableAttributes.kanjiViews_kanjiSize, 0.0f);
			kanaSize = a.getDimension(StyleableAttributes.kanjiViews_kanaSize, 0.0f);
			kanjiColor = a.getInt(StyleableAttributes.kanjiViews_kanjiColor, 0);
			kanaColor = a.getInt(StyleableAttributes.kanjiViews_kanaColor, 0);
			testSentence = a.getString(StyleableAttributes.kanjiViews_testSentence);
			spaceSize = a.getDimension(StyleableAttributes.kanjiViews_spaceSize, 0.0f);
			lineSkip = a.getDimension(StyleableAttributes.kanjiViews_lineSkip, 0.0f);
			furiganaSkip = a.getDimension(StyleableAttributes.kanjiViews_furiganaSkip, 0.0f);
			sameWordSpaceSize = a.getDimension(StyleableAttributes.kanjiViews_sameWordSpaceSize, 0.0f);
		} finally {
			a.recycle();
		}
		initPaints();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (wordList != null && !wordList.isEmpty()) {
	        for (FuriganaWord word : (List<FuriganaWord>)wordList){
	        	canvas.drawText(word.kanji, word.kanjiX, word.kanjiY, kanjiPaint);
	        	String kana = word.kana;
	        	if (kana != null && !kana.isEmpty()) {
	        		canvas.drawText(kana, word.kanaX, word.kanaY, kanaPaint);
	        	}
	        }
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int currentWidth = 0;
        // Starting at minus lineSkip makes the first break land on the kanji size: with kanjiSize
        // 40 and lineSkip 10, currentHeight becomes -10 + 50 = 40, plus kanaSize if that line had
        // kana.
        int currentHeight = -(int)lineSkip;
        TextLine currentLine = new TextLine();
        int desiredHeight;
		if (wordList != null && !wordList.isEmpty()) {
	        ListIterator<FuriganaWord> iterator = wordList.listIterator();
	        while(iterator.hasNext())
	        {	            
	        	FuriganaWord word = iterator.next();
	            FuriganaWord newWord = null;
	        	final int availableSpace = maxWidth - currentWidth;
	        	int desiredLength = availableSpace;
	            if (word.kana == null || word.kana.isEmpty()) {
	    			word.measureKanji(kanjiPaint, word.kanji);
	            	if (word.kanjiBounds.right >= desiredLength) { //find the space position
	            		String newKanji = word.kanji;
	            		boolean split = false;
	            		// Tries each space from the right and keeps the longest prefix that fits;
	            		// a space at index 0 is never used. The text after the space becomes a new
	            		// word, unless the space is the last character.
	            		for (int spaceIdx = newKanji.lastIndexOf(' '); spaceIdx > 0; spaceIdx = newKanji.lastIndexOf(' ')) {
	            			newKanji = word.kanji.substring(0, spaceIdx);
	                    	word.measureKanji(kanjiPaint, newKanji);
		            		if (word.kanjiBounds.right < desiredLength) {
		            			if (spaceIdx + 1 < word.kanji.length()) {
		            				newWord = new FuriganaWord(word.kanji.substring(spaceIdx + 1), null);
		            			}
			            		word.kanji = newKanji;
			            		split = true;
	            				break;
	            			}
	            		}
	            		if (!split) {
	            			//no fitting space, cut off characters instead
	            			for (int cutIdx = newKanji.length() - 1; cutIdx > 1; cutIdx--) {
	            				String shortKanji = word.kanji.substring(0, cutIdx);
		            			word.measureKanji(kanjiPaint, shortKanji);
								if (word.kanjiBounds.right < desiredLength) {
		            				newWord = new FuriganaWord(word.kanji.substring(cutIdx), null);
		            				word.kanji = shortKanji;
		            				split = true;
		            				break;
								}
							}
	            		}
	            		// The bounds still hold the last trial prefix, so the full text is
	            		// measured again when nothing fit.
	            		if (!split) {
	            			word.measureKanji(kanjiPaint, word.kanji);
	            		}
	            	}
	            } else {
	            	kanaPaint.getTextBounds(word.kana, 0, word.kana.length(), word.kanaBounds);
	    			word.measureKanji(kanjiPaint, word.kanji);
	            }
	            if (newWord == null) {
	            	final int wordWidth = word.getWidth(); 
		            // Closing a line moves the baseline down by kanjiSize plus lineSkip, and also
		            // by kanaSize when the closed line has kana.
		            if (currentWidth + wordWidth > maxWidth) {
		            	currentHeight += kanjiSize + lineSkip;
		            	if (currentLine.hasFurigana) {
		            		currentHeight += kanaSize;
		            	}
		            	currentLine.setPositions(currentHeight, (int)furiganaSkip);
		            	currentWidth = 0;
		            	currentLine = new TextLine();
		            }
	            } else {
	            	// A split word skips the line-break check because its prefix fits; previous()
	            	// rewinds the cursor so the inserted remainder is processed next.
	            	iterator.add(newWord);
	            	iterator.previous();
	            }
	            currentLine.words.add(word);
	            currentLine.hasFurigana = currentLine.hasFurigana ||
	            		word.kana != null && !word.kana.isEmpty();
	            currentLine.bottom = Math.max(currentLine.bottom, word.kanjiBounds.bottom);
	            currentLine.top = Math.min(currentLine.top, word.kanjiBounds.top);
	            //center furigana over word
	            final int deltaWidth = (word.kanaBounds.right - word.kanjiBounds.right) / 2; 
	            if (deltaWidth > 0) {
		            word.kanaX = currentWidth;
		            word.kanjiX = currentWidth + deltaWidth;
	            } else {
		            word.kanjiX = currentWidth;
		            word.kanaX = currentWidth - deltaWidth;
	            }
	            // A word end adds spaceSize instead of sameWordSpaceSize, so exactly one of the
	            // two gaps follows each word.
	            currentWidth = (int)((word.wordEnd ? 0 : sameWordSpaceSize) + word.getWidth() + currentWidth);
	            if (word.wordEnd) {
	            	currentWidth += spaceSize;
	            }
	        }
        	// The last line is never closed inside the loop, so it is finished here, and a kana
        	// line also adds furiganaSkip.
        	desiredHeight = (int)(currentHeight + (kanjiSize + lineSkip));
        	if (currentLine.hasFurigana) {
        		desiredHeight += kanaSize + furiganaSkip;
        	}
        	currentLine.setPositions(desiredHeight, (int)furiganaSkip);
        }
        else {
        	desiredHeight = 0;
        }
        setMeasuredDimension(maxWidth, desiredHeight);
    }
    
	public void setWordList(List list) {
		wordList = list;
    	requestLayout();
    	invalidate();
	}	
}
