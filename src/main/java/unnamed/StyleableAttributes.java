package unnamed;

import com.brivorio.hanyou.R;

/** The styleable resources named by this class's callers: the ids are R's. */
public final class StyleableAttributes {
    public static final int[] kanjiViews = R.styleable.kanjiViews;
    public static final int kanjiViews_backgroundColor = R.styleable.kanjiViews_backgroundColor;
    public static final int kanjiViews_brushSizeInt = R.styleable.kanjiViews_brushSizeInt;
    public static final int kanjiViews_furiganaSkip = R.styleable.kanjiViews_furiganaSkip;
    public static final int kanjiViews_kanaColor = R.styleable.kanjiViews_kanaColor;
    public static final int kanjiViews_kanaSize = R.styleable.kanjiViews_kanaSize;
    public static final int kanjiViews_kanjiColor = R.styleable.kanjiViews_kanjiColor;
    public static final int kanjiViews_kanjiSize = R.styleable.kanjiViews_kanjiSize;
    public static final int kanjiViews_lineSkip = R.styleable.kanjiViews_lineSkip;
    public static final int kanjiViews_notStrokedColor = R.styleable.kanjiViews_notStrokedColor;
    public static final int kanjiViews_sameWordSpaceSize = R.styleable.kanjiViews_sameWordSpaceSize;
    public static final int kanjiViews_spaceSize = R.styleable.kanjiViews_spaceSize;
    public static final int kanjiViews_strokedColor = R.styleable.kanjiViews_strokedColor;
    public static final int kanjiViews_svg = R.styleable.kanjiViews_svg;
    public static final int kanjiViews_testSentence = R.styleable.kanjiViews_testSentence;
}
