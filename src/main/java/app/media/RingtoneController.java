/*
 * Plays the default ringtone with looping vibration for an incoming call and undoes it afterwards.
 * startRinging sets the static ringing flag, solos the ring stream, saves the audio mode and
 * switches to ringtone mode. stopRinging clears the flag, then enters communication mode if
 * answered or restores the saved mode otherwise. MediaDataPlayer reads the flag to suppress call
 * playback and to leave the audio mode alone while ringing.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class RingtoneController {
    public static boolean ringing;
    /**
     * Off 0 ms, on 200, off 500, on 500, off 200; repeat index 0 loops the pattern until cancel().
     */
    private static final long[] vibratePattern = {0, 200, 500, 500, 200};
    private int previousMode;
    private Context context;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private Ringtone ringtone;

    public RingtoneController(Context ctx) {
        context = ctx;
        audioManager = (AudioManager) this.context
                .getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) this.context
                .getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final void startRinging() {
        // A second call while ringing is ignored, so previousMode keeps the mode from before the
        // first call.
        if (ringing)
            return;
        ringing = true;
        audioManager.setStreamSolo(AudioManager.STREAM_RING, true);
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        previousMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        if (ringtone != null)
            ringtone.play();
        if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))
            vibrator.vibrate(vibratePattern, 0);
        audioManager.setSpeakerphoneOn(true);
    }

    public final void stopRinging(boolean isAnswered) {
        audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
        if (isAnswered)
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        else {
            audioManager.setMode(previousMode);
        }
        ringing = false;
        // Speakerphone, forced on for the ringtone, stays on only when the call screen has it
        // enabled.
        if (!CallFrameGUIActivity.speakerOn)
            audioManager.setSpeakerphoneOn(false);
        vibrator.cancel();
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
