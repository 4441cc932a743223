/*
 * Holds one Android TextToSpeech engine behind a lazily created shared instance. init must run
 * before speak, speakAdd or isSpeaking, because until then the engine field is null. The engine
 * starts asynchronously, and its listener then switches the language to Chinese and logs whether
 * that language can be used.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class TtsUtils {

    public static TtsUtils instance;

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static TtsUtils get() {
        if (instance == null) {
            instance = new TtsUtils();
        }
        return instance;
    }

    TextToSpeech textToSpeech;

    public void init(Context context) {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Only after SUCCESS is the language set; any other status is reported with a
                // short toast through the context given to init.
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.CHINESE);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "The Language is not supported!");
                    } else {
                        Log.i("TTS", "Language Supported.");
                    }
                    Log.i("TTS", "Initialization success.");
                } else {
                    Toast.makeText(context, "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void speak(String text) {
        Log.i("tts", "start speak");
        // QUEUE_FLUSH drops anything queued or playing and speaks this text at once; speakAdd
        // differs only in using QUEUE_ADD, which plays its text after what is already queued.
        int result = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        // ERROR means the request was not queued; every other result is logged as a successful
        // speak.
        if (result == TextToSpeech.ERROR) {
            Log.e("tts", "Error in converting Text to Speech!, speak: " + text);
        } else {
            Log.d("tts", "speak: " + text);
        }
    }

    public void speakAdd(String text) {
        Log.i("tts", "start speak");
        int result = textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        if (result == TextToSpeech.ERROR) {
            Log.e("tts", "Error in converting Text to Speech!, speak: " + text);
        } else {
            Log.d("tts", "speak: " + text);
        }
    }

    public boolean isSpeaking() {
        return textToSpeech.isSpeaking();
    }
}
