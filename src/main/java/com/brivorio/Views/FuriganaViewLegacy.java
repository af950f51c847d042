/*
 * onMeasure hands the view width to measureHeight, which walks the tokens once, storing each
 * token's hit rects, text segments and kana segments on the token itself and caching the height by
 * list instance and width. draw and the tap handler only read those stored fields, so what they
 * see reflects the last measure pass. setWordList swaps the list and lays it out at once when a
 * width is already known, and the two-argument overload first checks the object given to
 * setAsyncToken. Saved state keeps the token texts and the sizes, and restoring forces a fresh
 * layout.
 */
package com.brivorio.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import unnamed.AppResources;
import unnamed.FuriganaPart;
import unnamed.KanaConverter;
import unnamed.PopupListener;
import unnamed.Token;
import unnamed.Token.TokenSegment;

/**
 * Lays out tokens with kana drawn above their text, wraps them to the view width, and maps taps
 * back to tokens. textParts holds the text drawn with kanjiPaint, and kanaParts holds the kana.
 */
public class FuriganaViewLegacy extends View {
    private ArrayList<Token> wordList;
    private final GestureDetector gestureDetector;
    private float kanjiTextSize, kanaTextSize, spaceSize, lineSkip, furiganaSkip, bottomPadding = 0;
    private int kanjiColor, kanaColor, selectedColor, parsedWordColor;
    /**
     * When null, touches get default View handling and showPopup reports false.
     */
    private PopupListener popupListener;
    /**
     * Cache key for measureHeight: the list instance and the width last laid out; measuredHeight
     * only counts as cached while it is above 0.
     */
    private ArrayList<Token> measuredWordList;
    private int measuredWidth, measuredHeight;
    private Paint kanjiPaint, kanaPaint, selectedPaint, parsedWordPaint;
    public int selectedIndex = -1;
    /**
     * Object that a result must be identical to for setWordList(list, token) to accept it.
     */
    private Object asyncToken;
    private int minHeight = 0;
    /**
     * Entity ids, as decimal strings, whose tokens are drawn bold; null means only a token's own
     * highlighted flag counts.
     */
    private Collection<String> highlightedIds = null;

    public FuriganaViewLegacy(Context context) {
        super(context);
        // Without an AttributeSet no attributes are read, so every size and color field is still 0
        // here: the paints get text size 0 and color 0, which is fully transparent.
        initPaints();
        gestureDetector = createGestureDetector(context);
    }

    public FuriganaViewLegacy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, context);
        gestureDetector = createGestureDetector(context);
    }

    public FuriganaViewLegacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, context);
        gestureDetector = createGestureDetector(context);
    }

    /**
     * Returns the height needed at this width; a repeat call with the same list instance and width
     * after a positive result returns the cached value, and setWordList sets measuredHeight to -1
     * to force a new layout.
     */
    private int measureHeight(int width) {
        synchronized (this) {
            if (measuredWordList == wordList && measuredWidth == width && measuredHeight > 0) {
                return measuredHeight;
            }

            measuredWordList = wordList;
            measuredWidth = width;

            if(wordList == null || wordList.isEmpty()) {
                return 0;
            }

            final LayoutMetrics metrics = new LayoutMetrics(kanjiPaint, kanaPaint, furiganaSkip, width, lineSkip, spaceSize);

            int lastHeight = 0;
            Token last = null;

            // Tokens are placed one after another: a token's startOffset ends up as the x where
            // the next token begins, and its endOffset as the y of the line it ended on.
            for(Token token : wordList) {
                token.rects.clear();
                token.textParts.clear();
                token.kanaParts.clear();

                // A surface with any newline is treated only as a line break; none of its
                // characters are drawn.
                int newLineCount = 0;
                for(char c : token.surface.toCharArray()) {
                    if(c == '\n') {
                        ++newLineCount;
                    }
                }

                // With kanji size 40, kana size 20 and furiganaSkip 2, lineHeight is 62; with
                // lineSkip 10, lineAdvance is 72 and segmentHeight, a row with no kana, is 50.
                final int lineHeight = metrics.lineHeight();
                final int lineAdvance = (int) (lineHeight + metrics.lineSkip);
                int segmentHeight = (int) (metrics.textPaint.getTextSize() + metrics.lineSkip);

                // A previous startOffset of 0, as a newline token leaves, starts this token at x
                // 0; otherwise spaceSize is added to the x the previous token left, which already
                // includes one spaceSize.
                int offsetX = (last == null || last.startOffset == 0) ? 0 : (int)(last.startOffset + metrics.spaceSize);
                int offsetY = (last == null) ? lineHeight : last.endOffset;

                // Newline tokens get no rects, so taps miss them and moveSelection skips them; at
                // y 62 with lineAdvance 72, two newlines leave the next token at x 0, y 206.
                if(newLineCount > 0) {
                    token.startOffset = 0;
                    token.endOffset = offsetY + lineAdvance * newLineCount;
                }
                else {
                    final int maxWidth = metrics.maxWidth;
                    final String surface = token.surface;
                    // Parts with a non-null reading get kana drawn above them and are never split;
                    // parts without one may be broken across lines.
                    final List<FuriganaPart> parts = FuriganaPart.split(surface, token.reading);

                    int startOffset = offsetX;
                    int endOffset = offsetX;

                    for(FuriganaPart part : parts) {
                        int partWidth = (int)part.measureWidth(metrics);

                        // Wrap to the next line while the part does not fit
                        while(offsetX + partWidth > maxWidth) {
                            if(part.reading == null) {
                                // Longest prefix that still fits on the current line
                                int breakpoint = 0;
                                final Paint textPaint = metrics.textPaint;
                                final String partText = part.text;
                                // With 100 pixels left and characters 30 wide, prefixes of 30, 60
                                // and 90 fit and 120 does not, so breakpoint is 3.
                                while(textPaint.measureText(partText.substring(0, breakpoint + 1)) < maxWidth - offsetX) {
                                    ++breakpoint;
                                }

                                // A breakpoint of 0 means nothing fits, so the whole part moves to
                                // the next line, unless it already starts one.
                                if(breakpoint > 0) {
                                    // The prefix is placed at the current position, the rest
                                    // becomes a new part, and offsetX moves to the prefix's right
                                    // edge so the rect added below covers it.
                                    final TokenSegment drawPart = Token.measureSegment(metrics.textPaint, part.text.substring(0, breakpoint));
                                    drawPart.shiftHorizontally(offsetX);
                                    drawPart.shiftVertically(offsetY);
                                    token.textParts.add(drawPart);
                                    part = new FuriganaPart(part.text.substring(breakpoint), null);
                                    partWidth = (int) part.measureWidth(metrics);
                                    offsetX = drawPart.bounds.right;
                                }
                                // Nothing fits even at a line start, so the part is placed whole
                                // here, as a part with a reading is.
                                else if(offsetX == 0) {
                                    break;
                                }
                            }

                            // Closes this token's rect on the line being left; skipped when
                            // nothing of the token was placed on that line.
                            if(offsetX > startOffset) {
                                token.addRect(startOffset, offsetX, offsetY, segmentHeight, metrics);
                            }

                            // Moves to the start of the next line; segmentHeight drops back to
                            // text-only height because no kana has been placed on the new line
                            // yet.
                            offsetY += lineAdvance;
                            segmentHeight = (int) (metrics.textPaint.getTextSize() + metrics.lineSkip);
                            offsetX = startOffset = 0;
                            // A part with a reading wraps at most once and is then placed whole at
                            // the line start, even if it is wider than maxWidth.
                            if(part.reading != null) {
                                break;
                            }
                        }

                        TokenSegment drawPart = Token.measureSegment(metrics.textPaint, part.text);
                        token.textParts.add(drawPart);
                        drawPart.shiftVertically(offsetY);

                        if(part.reading == null) {
                            drawPart.shiftHorizontally(offsetX);
                        }
                        else {
                            TokenSegment drawKana = Token.measureSegment(metrics.kanaPaint, KanaConverter.convert(part.reading));
                            token.kanaParts.add(drawKana);
                            int dw = drawPart.bounds.width();
                            int kw = drawKana.bounds.width();
                            // Text and kana are both centered over partWidth: with partWidth 80,
                            // text 60 wide and kana 40 wide, they shift by 10 and 20 plus offsetX.
                            drawPart.shiftHorizontally((partWidth - dw) / 2 + offsetX );
                            drawKana.shiftHorizontally((partWidth - kw) / 2 + offsetX);
                            drawKana.shiftVertically(offsetY - (int) (metrics.textPaint.getTextSize() + metrics.lineSpacing));
                            // The rect for this line is then built with the full line advance as
                            // its height instead of the text-only height.
                            segmentHeight = lineAdvance;
                        }

                        endOffset = offsetX += partWidth;
                    }

                    token.addRect(startOffset, endOffset, offsetY, segmentHeight, metrics);

                    // A token that leaves x at 0 or below gets spaceSize only when its surface has
                    // no whitespace; a whitespace token left at x 0 keeps startOffset 0, so the
                    // next token starts flush at the line start.
                    if(offsetX <= 0) {
                        boolean hasSpace = false;
                        for(char c : token.surface.toCharArray()) {
                            if (Character.isWhitespace(c)) {
                                hasSpace = true;
                                break;
                            }
                        }

                        endOffset = !hasSpace ? (int) (endOffset + metrics.spaceSize) : endOffset;
                    }
                    else {
                        endOffset = (int) (endOffset + metrics.spaceSize);
                    }

                    token.startOffset = endOffset;
                    token.endOffset = offsetY;
                }

                lastHeight = token.endOffset;
                last = token;
            }

            lastHeight += bottomPadding;
            if(lastHeight < minHeight) {
                lastHeight = minHeight;
            }

            measuredHeight = lastHeight;
            return lastHeight;
        }
    }

    /**
     * Saves the token list with only each token's surface, reading, stem, term, entities and
     * emphasis, plus the measured sizes; rects and segments are not written and come back through
     * the next layout.
     */
    final static class SavedState extends BaseSavedState {
        private final ArrayList<Token> words;
        private final int measuredWidth;
        private final int measuredHeight;

        private SavedState(Parcel parcel) {
            super(parcel);
            measuredHeight = parcel.readInt();
            measuredWidth = parcel.readInt();
            final int size = parcel.readInt();
            words = new ArrayList<Token>(size);
            for(int i = 0; i < size; ++i) {
                words.add(new Token(parcel.readBundle()));
            }
        }

        SavedState(Parcelable superState, ArrayList<Token> words, int measuredHeight, int measuredWidth) {
            super(superState);
            this.words = words;
            this.measuredHeight = measuredHeight;
            this.measuredWidth = measuredWidth;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(measuredHeight);
            out.writeInt(measuredWidth);

            // A null list is written as count 0, so it comes back as an empty list rather than
            // null.
            if(words == null) {
                out.writeInt(0);
            }
            else {
                out.writeInt(words.size());

                for(Token word : words) {
                    Bundle wordBundle = new Bundle();
                    wordBundle.putString("surf", word.surface);
                    wordBundle.putString("read", word.reading);
                    wordBundle.putString("stem", word.stem);
                    wordBundle.putString("term", word.term);
                    wordBundle.putIntArray("ent", word.entities);
                    wordBundle.putBoolean("emp", word.emphasis);
                    out.writeBundle(wordBundle);
                }
            }
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The restored tokens have no rects or segments, so measuredWordList is cleared and the next
        // measure lays them out again.
        wordList = savedState.words;
        measuredWidth = savedState.measuredWidth;
        measuredHeight = savedState.measuredHeight;
        measuredWordList = null;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, wordList, measuredHeight, measuredWidth);
    }

    private GestureDetector createGestureDetector(Context context) {
        return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes gestureDetector.onTouchEvent report it
                // as consumed, so onTouchEvent returns true and the view receives the rest of the
                // gesture, including the tap-up.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                try {
                    final float x = e.getX();
                    final float y = e.getY();

                    // selectedIndex is the loop variable itself, so it ends on the tapped token.
                    // It is -1 when nothing is hit or no word list is set yet.
                    for (selectedIndex = 0; wordList != null && selectedIndex < wordList.size(); ++selectedIndex) {
                        final Token word = wordList.get(selectedIndex);
                        boolean isInside = false;

                        for(RectF rect : word.rects) {
                            if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
                                isInside = true;
                                break;
                            }
                        }

                        if (isInside) {
                            // The first token in list order whose rect strictly contains the point
                            // wins, and its showPopup result is returned.
                            return showPopup(word);
                        }
                    }

                    selectedIndex = -1;
                    return false;
                }
                finally {
                    invalidate();
                }
            }
        });
    }

    /**
     * Builds the paints from the current field values, so it must run after readAttributes has
     * filled them.
     */
    private void initPaints() {
        kanjiPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        kanjiPaint.setTextSize(kanjiTextSize);
        kanjiPaint.setColor(kanjiColor);

        kanaPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        kanaPaint.setTextSize(kanaTextSize);
        kanaPaint.setColor(kanaColor);

        selectedPaint = new Paint();
        selectedPaint.setColor(selectedColor);

        parsedWordPaint = new Paint();
        parsedWordPaint.setColor(parsedWordColor);
    }

    /**
     * Missing attributes fall back to the defaults shown, for example opaque black text, grey kana
     * and a furiganaSkip of 2 pixels.
     */
    private void readAttributes(AttributeSet attrs, Context context) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleables.kanjiViews, 0, 0);
        try {
            kanjiTextSize = attributes.getDimension(AppResources.Styleables.kanjiViews_kanjiSize, 0);
            kanaTextSize = attributes.getDimension(AppResources.Styleables.kanjiViews_kanaSize, 0);
            kanjiColor = attributes.getInt(AppResources.Styleables.kanjiViews_kanjiColor, 0xFF000000);
            kanaColor = attributes.getInt(AppResources.Styleables.kanjiViews_kanaColor, 0xFF444444);
            selectedColor = attributes.getInt(AppResources.Styleables.kanjiViews_selectedColor, 0x331166FF);
            parsedWordColor = attributes.getInt(AppResources.Styleables.kanjiViews_parsedWordColor, 0xA0FF6C62);
            spaceSize = attributes.getDimension(AppResources.Styleables.kanjiViews_spaceSize, 0);
            lineSkip = attributes.getDimension(AppResources.Styleables.kanjiViews_lineSkip, 0);
            furiganaSkip = attributes.getDimension(AppResources.Styleables.kanjiViews_furiganaSkip, 2);
            bottomPadding = attributes.getDimension(AppResources.Styleables.kanjiViews_bottomPadding, 0);
        }
        finally {
            attributes.recycle();
        }

        initPaints();
    }

    /**
     * Returns false only when no listener is set; for a real token the listener gets the union of
     * its rects, so word.rects must not be empty, which a tap hit and moveSelection both ensure.
     */
    private boolean showPopup(Token word) {
        final PopupListener listener = popupListener;
        if(listener == null) {
            return false;
        }

        if(word == null || word.emphasis) {
            listener.showPopup(null, null);
        }
        else {
            final ListIterator<RectF> iterator = word.rects.listIterator();
            RectF bounds = new RectF(iterator.next());
            while(iterator.hasNext()) {
                bounds.union(iterator.next());
            }

            listener.showPopup(bounds, word);
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, taps and selection are left to the default View handling.
        if(popupListener == null) {
            return super.onTouchEvent(event);
        }

        if(gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Any event the detector does not consume clears the selection and sends the listener a
        // null popup.
        selectedIndex = -1;
        invalidate();
        showPopup(null);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = measureHeight(width);
        setMeasuredDimension(widthMeasureSpec, height);
    }

    /**
     * Steps by delta from the start index, skipping emphasized tokens and tokens without rects
     * (newlines, or tokens not laid out yet). At either end of the list, or without a list,
     * nothing changes.
     */
    public void moveSelection(int from, int delta) {
        // Tracing from 3 with delta -1: if token 2 is emphasized and token 1 has rects, token 1
        // gets the popup and becomes selected.
        int index = from + delta;

        while(wordList != null && index < wordList.size() && index >= 0) {
            if(wordList.get(index).emphasis || wordList.get(index).rects.isEmpty()) {
                index += delta;
            }
            else {
                showPopup(wordList.get(index));
                invalidate();
                selectedIndex = index;
                break;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if(wordList == null || wordList.isEmpty()) {
            return;
        }

        for(int index = 0; index < wordList.size(); ++index) {
            Token word = wordList.get(index);

            // Emphasized tokens get no background; the selected token uses selectedPaint and every
            // other token parsedWordPaint, as rounded rects of radius 5.
            if(!word.emphasis) {
                final Paint backgroundPaint = selectedIndex == index ? selectedPaint : parsedWordPaint;
                if(!word.emphasis) {
                    for(RectF rect : word.rects) {
                        canvas.drawRoundRect(rect, 5, 5, backgroundPaint);
                    }
                }
            }

            final Paint kanjiPaint = this.kanjiPaint;
            boolean isHighlighted = word.highlighted;
            // Entity ids are turned into decimal strings to match highlightedIds, so the
            // collection must hold ids written that way.
            if(!isHighlighted && highlightedIds != null) {
                for(int id : word.entities) {
                    if(highlightedIds.contains(Integer.toString(id))) {
                        isHighlighted = true;
                        break;
                    }
                }
            }

            if(isHighlighted) {
                // Bold applies to this token's text only; the typeface is reset to DEFAULT before
                // the next token, and kana are never bold.
                kanjiPaint.setTypeface(Typeface.DEFAULT_BOLD);
            }

            Token.drawSegments(word.textParts, kanjiPaint, canvas);
            kanjiPaint.setTypeface(Typeface.DEFAULT);
            Token.drawSegments(word.kanaParts, kanaPaint, canvas);
        }
    }

    public void setWordList(ArrayList<Token> wordList, Object token) {
        // Only results for the current async token are accepted.
        synchronized (this) {
            // A null token is always ignored, and a token that is not the same object as the one
            // last given to setAsyncToken is dropped.
            if(token == null || token != asyncToken || !token.equals(asyncToken)) {
                return;
            }
        }

        setWordList(wordList);
    }

    public void setWordList(ArrayList<Token> wordList) {
        synchronized (this) {
            // Clears the selection and marks the cache stale with -1; when a width is already
            // known from an earlier measure, layout runs right away so rects exist before the next
            // measure pass.
            selectedIndex = -1;
            this.wordList = wordList;
            this.measuredHeight = -1;
            if (measuredWidth > 1) {
                measureHeight(measuredWidth);
            }

            requestLayout();
            invalidate();
        }
    }

    public void setAsyncToken(Object token) {
        synchronized (this) {
            asyncToken = token;
        }
    }

    public void setPopupListener(PopupListener listener) {
        popupListener = listener;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setHighlightedId(String highlighted) {
        highlightedIds = Arrays.asList(highlighted);
    }

    public void setHighlightedIds(Collection<String> highlighted) {
        highlightedIds = highlighted;
    }

    /**
     * Values one layout pass works with, built per measureHeight call from the view's paints and
     * sizes; lineSpacing carries furiganaSkip.
     */
    public final static class LayoutMetrics {
        public final Paint textPaint;
        public final Paint kanaPaint;
        public final float lineSpacing;
        public final int maxWidth;
        public final float lineSkip;
        public final float spaceSize;
        public LayoutMetrics(Paint textPaint, Paint kanaPaint, float lineSpacing, int maxWidth, float lineSkip, float spaceSize) {
            this.textPaint = textPaint;
            this.kanaPaint = kanaPaint;
            this.lineSpacing = lineSpacing;
            this.maxWidth = maxWidth;
            this.lineSkip = lineSkip;
            this.spaceSize = spaceSize;
        }

        /**
         * Text size plus kana size plus the kana gap, truncated: 40, 20 and 2 give 62.
         */
        public final int lineHeight() {
            return (int) (textPaint.getTextSize() + kanaPaint.getTextSize() + lineSpacing);
        }
    }
}
