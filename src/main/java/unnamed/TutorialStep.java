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
                        int msg) {
        this.titleRes = titleRes;
        this.messageRes = msg;

        title = null;
        message = null;
    }

    public TutorialStep(String msg, String mheader) {
        titleRes = 0;
        messageRes = 0;

        this.message = msg;
        this.title = mheader;
    }
}
