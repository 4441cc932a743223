/*
 * Singleton holding one SoundPool for notification sounds; the pool exists only after init, and
 * each call to init builds a new one.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * 提示音：init 把 raw 资源里的声音载入 SoundPool
 */
public class SoundUtils {
    private static SoundUtils instance;

    private SoundPool soundPool;

    public static synchronized SoundUtils get() {
        if (instance == null) {
            instance = new SoundUtils();
        }
        return instance;
    }

    public void init(Context context, int[] rawIds) {
        // One stream per sound lets every loaded sound play at once; an empty rawIds array makes
        // setMaxStreams throw.
        soundPool = new SoundPool.Builder().setMaxStreams(rawIds.length)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                .build();
        for (int rawId : rawIds) {
            soundPool.load(context, rawId, 1);
        }
    }
}
