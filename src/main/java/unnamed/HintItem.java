/*
 * A tutorial step that always uses the shared hints title, pairing a message resource with a
 * preference key; the two factory methods build the hints offered.
 */
package unnamed;

import com.brivorio.activities.BrivorioActivity;

public final class HintItem extends TutorialStep {
    public String prefKey;

    public int shownCount;

    public HintItem(BrivorioActivity activity, String prefKey, int messageId) {
        this(activity, prefKey, AppResources.Strings.hints_title, messageId);
    }

    private HintItem(BrivorioActivity activity, String prefKey, int titleId, int messageId) {
        super(titleId, messageId);
        this.prefKey = prefKey;
        shownCount = 0;

        // Every hint gets a got_it dismiss button whose action does nothing itself.
        dismissAction = activity.createButton(AppResources.Strings.got_it, new Runnable() {
            @Override
            public void run() {
            // Do nothing
            }
        });
    }

    public static HintItem createVerticalButtonHint(BrivorioActivity activity) {
        return new HintItem(activity, "hint_vertical_button", AppResources.Strings.hint_vertical_button);
    }

    public static HintItem createOcrHint(BrivorioActivity activity) {
        return new HintItem(activity, "hint_ocr", AppResources.Strings.hint_ocr);
    }
}
