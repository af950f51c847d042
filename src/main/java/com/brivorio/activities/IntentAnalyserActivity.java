package com.brivorio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * An utility activity that receives Intents and forwards them to the right activities.
 */
public class IntentAnalyserActivity extends Activity {

    /**
     * Forwards shared or selected text. URLs open in BrowserActivity on KITKAT and later.
     * Everything else goes to openUrl, including unrecognized intents whose data stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String data = null;
        if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
            // Styled text comes as a CharSequence; read-only text comes in the same extra
            // (EXTRA_PROCESS_TEXT_READONLY is only a flag).
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text != null)
                data = text.toString();
        } else if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(intent.getType())) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null)
                data = text.toString();
        }

        if (data != null && BrowserActivity.isUrl(data) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent browserIntent = new Intent(this, BrowserActivity.class);
            // An address without a scheme gets http://, which the browser needs to load it.
            browserIntent.setData(Uri.parse(Uri.parse(data).getScheme() == null ? "http://" + data : data));
            startActivity(browserIntent);
        } else {
            ((BaseApplication) getApplication()).openUrl(this, data);
        }

        // Always finishes after forwarding, so this activity shows no screen of its own.
        finish();
    }

}
