/*
 * Holds fixed resource ids as plain int constants in three groups: attribute ids, view ids, and
 * styleable attribute arrays with index constants that name positions in them. The arrays combine
 * platform attributes from android.R.attr with the Attr constants, so code reading a styled
 * attribute set picks each value by its index constant. Nothing is computed; every value is fixed
 * at compile time or at class initialization.
 */
package unnamed;

public final class SupportLibraryIds {
    /**
     * Attribute ids; the Styleable arrays embed these constants, so changing a value here changes
     * the matching array element on the next build.
     */
    public static final class Attr {
        public static final int alpha = 2130968615;
        public static final int font = 2130968806;
        public static final int fontProviderAuthority = 2130968808;
        public static final int fontProviderCerts = 2130968809;
        public static final int fontProviderFetchStrategy = 2130968810;
        public static final int fontProviderFetchTimeout = 2130968811;
        public static final int fontProviderPackage = 2130968812;
        public static final int fontProviderQuery = 2130968813;
        public static final int fontStyle = 2130968814;
        public static final int fontVariationSettings = 2130968815;
        public static final int fontWeight = 2130968816;
        public static final int ttcIndex = 2130969105;
    }
    /**
     * View id constants, unrelated to the Styleable arrays; two ids sharing a value would make a
     * lookup by id unable to tell them apart.
     */
    public static final class Id {
        public static final int action_container = 2131296274;
        public static final int action_divider = 2131296276;
        public static final int action_image = 2131296277;
        public static final int action_text = 2131296283;
        public static final int actions = 2131296284;
        public static final int async = 2131296314;
        public static final int blocking = 2131296318;
        public static final int chronometer = 2131296338;
        public static final int forever = 2131296491;
        public static final int icon = 2131296505;
        public static final int icon_group = 2131296506;
        public static final int info = 2131296523;
        public static final int italic = 2131296541;
        public static final int line1 = 2131296554;
        public static final int line3 = 2131296555;
        public static final int normal = 2131296579;
        public static final int notification_background = 2131296580;
        public static final int notification_main_column = 2131296581;
        public static final int notification_main_column_container = 2131296582;
        public static final int right_icon = 2131296611;
        public static final int right_side = 2131296612;
        public static final int tag_transition_group = 2131296674;
        public static final int tag_unhandled_key_event_manager = 2131296675;
        public static final int tag_unhandled_key_listeners = 2131296676;
        public static final int text = 2131296681;
        public static final int text2 = 2131296682;
        public static final int time = 2131296693;
        public static final int title = 2131296694;
    }
    /**
     * Each array lists attribute ids in a fixed order, and each Name_attr constant is that
     * attribute's index in its array; reordering an array without renumbering its constants would
     * make every lookup read the wrong attribute.
     */
    public static final class Styleable {
        /**
         * ColorStateListItem_alpha = 2 selects Attr.alpha, the third element, while
         * ColorStateListItem_android_alpha = 1 selects the platform alpha, so both spellings of
         * alpha can be read.
         */
        public static final int[] ColorStateListItem = new int[]{android.R.attr.color, android.R.attr.alpha, Attr.alpha};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        /**
         * Only the six font provider attributes, indexed 0 to 5 by the FontFamily_ constants
         * further down.
         */
        public static final int[] FontFamily = new int[]{Attr.fontProviderAuthority, Attr.fontProviderCerts, Attr.fontProviderFetchStrategy, Attr.fontProviderFetchTimeout, Attr.fontProviderPackage, Attr.fontProviderQuery};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * Platform attributes take indices 0 to 4 and the Attr ones 5 to 9; the platform order
         * here is font, fontWeight, fontStyle, ttcIndex, fontVariationSettings, which is why
         * FontFamilyFont_android_fontWeight is 1 and fontStyle is 2.
         */
        public static final int[] FontFamilyFont = new int[]{android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, Attr.font, Attr.fontStyle, Attr.fontVariationSettings, Attr.fontWeight, Attr.ttcIndex};
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Twelve platform gradient attributes; the GradientColor_android_ constants follow this
         * order, e.g. centerColor is 7 because it is the eighth element.
         */
        public static final int[] GradientColor = new int[]{android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        /**
         * Two entries, color at 0 and offset at 1, as the constants above it say.
         */
        public static final int[] GradientColorItem = new int[]{android.R.attr.color, android.R.attr.offset};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
    }
}
