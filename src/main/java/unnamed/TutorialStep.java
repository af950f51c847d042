/*
 * Holds the content and buttons of one tutorial dialog step. Content comes either as string
 * resource ids, leaving title and message null, or as literal strings with both ids set to 0. All
 * three buttons stay null until a caller or subclass assigns them.
 */
package unnamed;

import com.brivorio.activities.BrivorioActivity;

public class TutorialStep {
    public final int titleRes;
    public final int messageRes;

    public final String title;
    public final String message;

    public BrivorioActivity.DialogButton primaryAction = null;
    public BrivorioActivity.DialogButton secondaryAction = null;
    public BrivorioActivity.DialogButton dismissAction = null;

    public TutorialStep(int titleRes,
                        int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;

        title = null;
        message = null;
    }

    public TutorialStep(String message, String title) {
        titleRes = 0;
        messageRes = 0;

        this.message = message;
        this.title = title;
    }
}
