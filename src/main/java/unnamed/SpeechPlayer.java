/*
 * Speaks text through one shared TextToSpeech engine. The engine is created lazily; on the first
 * call the speaking happens in its init callback, and later calls speak at once. Each
 * initialisation refreshes defaultLocale from the activity's lookup source. Calling while speech
 * is playing stops it instead of speaking. An unavailable language shows an install prompt and
 * shuts the engine down, so the next call creates a new one.
 */
package unnamed;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.brivorio.activities.BrivorioActivity;

import java.util.Locale;

public final class SpeechPlayer {
    /**
     * Shared by all callers; null means the next speak must create an engine.
     */
    static TextToSpeech tts;
    /**
     * Used when a caller passes no locale; it is null until the first successful lookup.
     */
    private static Locale defaultLocale;

    /**
     * Stops and releases the engine, then clears it so a later speak builds a new one.
     */
    public static void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tts = null;
    }

    /**
     * Creates an engine and refreshes defaultLocale without speaking anything.
     */
    public static void speak(BrivorioActivity activity) {
        initTts(activity, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private static void initTts(final BrivorioActivity activity, final Runnable onReady) {
        try {
            // If the lookup fails, defaultLocale keeps its earlier value.
            defaultLocale = activity.getDataFragment().getLookupSource().getLocale();
        } catch (DataFragmentProvider.DataFragmentException e) {
        }

        // The field is assigned before onInit runs, so the callback's speakNow sees this engine.
        tts = new TextToSpeech(activity.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    onReady.run();
                } else {
                    // On init failure the engine is dropped, so the next speak tries again.
                    tts = null;
                }
            }
        });
    }

    public static void speak(BrivorioActivity activity, String text) {
        // Passes defaultLocale, which may still be null before the first initialisation. In that
        // case the init callback re-reads it.
        speak(activity, text, defaultLocale);
    }

    public static void speak(final BrivorioActivity activity, final String text, final Locale requestedLocale) {
        if (tts == null) {
            initTts(activity, new Runnable() {
                @Override
                public void run() {
                    // Read after initTts has set defaultLocale.
                    final Locale locale = requestedLocale == null ? defaultLocale : requestedLocale;
                    // Null or empty text creates the engine but speaks nothing; the ready-engine
                    // path below passes text without this check.
                    if (text != null && !text.isEmpty())
                        speakNow(activity, text, tts, locale);
                }
            });
        } else
            speakNow(activity, text, tts, requestedLocale == null ? defaultLocale : requestedLocale);
    }

    static void speakNow(final BrivorioActivity activity, final String text, final TextToSpeech tts, Locale locale) {
        // Acts as a toggle: while speech is playing, a call only stops it.
        if (tts.isSpeaking()) {
            tts.stop();
            return;
        }
        final int result = tts.setLanguage(locale);
        if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            // QUEUE_FLUSH drops any queued utterance before speaking this one.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            // Offers to install voice data through ACTION_INSTALL_TTS_DATA, or to cancel.
            activity.showChoice(R.string.language_not_available, R.string.language_not_available_message, activity.createButton(R.string.install_language, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    activity.startActivity(intent);
                }
            }), activity.createButton(R.string.cancel, new Runnable() {
                @Override
                public void run() {
                }
            }));
            // Clears the shared engine, so the next speak after installing data re-initialises it.
            shutdown();
        }
    }
}
