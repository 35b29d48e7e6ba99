/*
 * Wraps a single TextToSpeech engine in a singleton: init creates it once, getInstance hands it
 * out, and say queues messages. Each message gets an id built from the calling package and a
 * counter. Its callback is kept in a map under that id until the engine reports the message done
 * or failed; start reports leave it in place. Until the engine's init listener reports success,
 * every say fails at once through onError.
 */
package in.mpower.getactive.mapp.android.events.runriot.texttospeech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's text-to-speech voice (run announcements): one TextToSpeech engine, set up when the
 * application starts; each message reports its start, end or failure to its callback.
 */
public class Speech {

    private static Speech instance;

    private final TextToSpeech tts;
    private final String callingPackage;
    /**
     * Concurrent because the engine's progress reports can arrive on a different thread from the
     * one calling say.
     */
    private final Map<String, TextToSpeechCallback> callbacks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();
    /**
     * Volatile because the init listener writes it while say reads it from other threads.
     */
    private volatile boolean ready = false;

    private Speech(Context context, String callingPackage) {
        this.callingPackage = callingPackage;
        tts = new TextToSpeech(context.getApplicationContext(), status -> ready = status == TextToSpeech.SUCCESS);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Looked up, not removed, because onDone or onError still follows for this id.
                TextToSpeechCallback cb = callbacks.get(utteranceId);
                if (cb != null) {
                    cb.onStart();
                }
            }

            @Override
            public void onDone(String utteranceId) {
                // Removed so that each callback ends with at most one onCompleted or onError.
                TextToSpeechCallback cb = callbacks.remove(utteranceId);
                if (cb != null) {
                    cb.onCompleted();
                }
            }

            @Override
            public void onError(String utteranceId) {
                TextToSpeechCallback cb = callbacks.remove(utteranceId);
                if (cb != null) {
                    cb.onError();
                }
            }
        });
    }

    /**
     * Later calls are ignored, including ones that pass a different package.
     */
    public static synchronized void init(Context context, String callingPackage) {
        if (instance == null) {
            instance = new Speech(context, callingPackage);
        }
    }

    /**
     * Throws IllegalStateException before init.
     */
    public static synchronized Speech getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Speech.init was not called");
        }
        return instance;
    }

    /**
     * Queues the message after anything still being spoken. Reports onError at once when the
     * engine is not available.
     */
    public void say(String message, TextToSpeechCallback callback) {
        // Ids such as the package followed by :1, then :2, are unique within the instance.
        String id = callingPackage + ":" + nextId.incrementAndGet();
        if (callback != null) {
            // Registered before speaking, so a start report that arrives at once finds it.
            callbacks.put(id, callback);
        }
        // When the engine is not ready or speak returns an error, the callback is removed and
        // onError is reported on the caller's thread.
        if (!ready || tts.speak(message, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
            callbacks.remove(id);
            if (callback != null) {
                callback.onError();
            }
        }
    }
}
