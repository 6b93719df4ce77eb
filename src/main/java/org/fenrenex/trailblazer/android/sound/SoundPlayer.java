package org.fenrenex.trailblazer.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.settings.Settings;

/**
 * Tells the user that a place is near: a short sound and a vibration, as the settings allow.
 */
public class SoundPlayer {

    private static final long VIBRATION_MILLIS = 300;

    private final Settings settings;

    private final Vibrator vibrator;

    private final SoundPool soundPool;

    private final int poiSound;

    @SuppressWarnings("deprecation")
    public SoundPlayer(Context context, Settings settings) {
        this.settings = settings;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        // Loaded ahead, since loading runs in the background.
        this.poiSound = soundPool.load(context, R.raw.poi_found, 1);
    }

    @SuppressWarnings("deprecation")
    public void notifyPoi() {
        if (settings.isPoiSoundEnabled()) {
            soundPool.play(poiSound, 1f, 1f, 1, 0, 1f);
        }
        if (settings.isPoiVibroEnabled() && vibrator != null) {
            vibrator.vibrate(VIBRATION_MILLIS);
        }
    }
}
