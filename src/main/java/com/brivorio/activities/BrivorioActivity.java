/*
 * Base activity that shows dialogs one at a time and reports to CallbackRegistry whether it can
 * take work. The show methods wrap their texts and buttons in a TutorialStep and hand it to
 * enqueueDialog. Steps wait in dialogQueue, and the dismiss listener set in showNextDialog pulls
 * the next one, so closing a dialog is what moves the queue on. The ready flag and the registry
 * entry follow the resumed state: they are set and registered in onResume, and cleared and
 * unregistered in onPause. Subclasses supply the content view and, through DataFragmentProvider,
 * the data fragment.
 */
package com.brivorio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.LinkedList;

import unnamed.AppResources;
import unnamed.CallbackRegistry;
import unnamed.DataFragmentProvider;
import unnamed.HintItem;
import unnamed.ReadinessListener;
import unnamed.TutorialStep;

/**
 * Base of every activity of the app: queued dialogs, one-time hints and the readiness the
 * CallbackRegistry asks for.
 */
public abstract class BrivorioActivity extends Activity implements ReadinessListener, DataFragmentProvider {

    /**
     * Told when a step the activity started (e.g. the databases screen) is finished.
     */
    public interface Callback {
        void onFinished();
    }

    /**
     * A dialog button: its label and the action run when it is pressed (null: only close).
     */
    public static class DialogButton {
        public final String label;
        public final Runnable action;

        public DialogButton(String label, Runnable action) {
            this.label = label;
            this.action = action;
        }
    }

    /**
     * Dialogs waiting for the one on screen to be closed.
     */
    private final LinkedList<TutorialStep> dialogQueue = new LinkedList<>();

    /**
     * Non-null while a queued dialog is on screen. enqueueDialog calls showNextDialog only when
     * this is null, so a second step waits instead of opening over the first.
     */
    private AlertDialog currentDialog;

    /**
     * True between onResume and onPause; isReady returns it.
     */
    private boolean ready;

    /**
     * @return the root view of this screen's content.
     */
    protected abstract View getContentView();

    public String getAppLabel() {
        return getString(getApplicationInfo().labelRes);
    }

    public DialogButton createButton(int labelRes, Runnable action) {
        return new DialogButton(getString(labelRes), action);
    }

    public void showMessage(int titleRes, int messageRes) {
        showTextMessage(getString(titleRes), getString(messageRes));
    }

    public void showTextMessage(String title, String message) {
        // A single OK button whose action is null, so pressing it only closes the dialog and moves
        // on to the next queued step.
        showTextWithNeutral(title, message, createButton(AppResources.Strings.ok, null), null, null);
    }

    public void showChoice(int titleRes, int messageRes, DialogButton positive, DialogButton negative) {
        showTextChoice(getString(titleRes), getString(messageRes), positive, negative);
    }

    public void showTextChoice(String title, String message, DialogButton positive, DialogButton negative) {
        showTextWithNeutral(title, message, positive, null, negative);
    }

    public void showTextWithNeutral(String title, String message, DialogButton positive, DialogButton neutral,
                                    DialogButton negative) {
        TutorialStep step = new TutorialStep(message, title);
        step.primaryAction = positive;
        step.secondaryAction = neutral;
        step.dismissAction = negative;
        enqueueDialog(step);
    }

    /**
     * Shows the dialog now, or after the ones queued before it have been closed.
     */
    public void enqueueDialog(TutorialStep step) {
        dialogQueue.add(step);
        // When a dialog is already showing, the step only waits in the queue; that dialog's
        // dismiss listener will reach it.
        if (currentDialog == null) {
            showNextDialog();
        }
    }

    /**
     * Shows a hint and remembers under its key that it was shown, so it is shown once.
     */
    public void showAndRemember(HintItem hint) {
        enqueueDialog(hint);
        // The key is written as soon as the hint is queued, not when it appears, so a hint still
        // waiting when the activity finishes is not offered again.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean(hint.prefKey, true).apply();
    }

    private void showNextDialog() {
        // Cleared before polling so that, if the queue is empty or the activity is finishing, the
        // next enqueueDialog call shows its step at once.
        currentDialog = null;
        TutorialStep step = dialogQueue.poll();
        // A step polled while the activity is finishing is dropped, not put back.
        if (step == null || isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A literal title or message wins over its resource id, and id 0 means none, which gives a
        // dialog without that part.
        builder.setTitle(step.title != null ? step.title : step.titleRes != 0 ? getString(step.titleRes) : null);
        builder.setMessage(step.message != null ? step.message : step.messageRes != 0 ? getString(step.messageRes) : null);
        // Each of the three buttons is added only when its DialogButton is non-null.
        if (step.primaryAction != null) {
            builder.setPositiveButton(step.primaryAction.label, new ButtonListener(step.primaryAction));
        }
        if (step.secondaryAction != null) {
            builder.setNeutralButton(step.secondaryAction.label, new ButtonListener(step.secondaryAction));
        }
        if (step.dismissAction != null) {
            builder.setNegativeButton(step.dismissAction.label, new ButtonListener(step.dismissAction));
        }
        // AlertDialog closes itself after any button click, and also on back or an outside touch,
        // so every way of closing runs this listener and shows the next step.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showNextDialog();
            }
        });
        currentDialog = builder.show();
    }

    private static final class ButtonListener implements DialogInterface.OnClickListener {
        private final DialogButton button;

        ButtonListener(DialogButton button) {
            this.button = button;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A null action means the button only closes the dialog.
            if (button.action != null) {
                button.action.run();
            }
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void post(Runnable action) {
        // Work posted through the registry runs on the UI thread.
        runOnUiThread(action);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ready = true;
        CallbackRegistry.register(this);
    }

    @Override
    protected void onPause() {
        // Marked not ready before unregistering and before super.onPause, so callers see the
        // activity as unavailable for the whole pause.
        ready = false;
        CallbackRegistry.unregister(this);
        super.onPause();
    }
}
