/*
 * Bridges the platform AudioManager to an AudioFocusListener by passing this same instance as the
 * change callback both when requesting and when abandoning focus, so the system can match the two
 * calls.
 */
package util.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Relays audio focus losses to the listener; focus gains are ignored.
 */
public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener
{
    AudioManager audioManager;
    AudioFocusListener listener;

    public AudioFocusManager(Context context, AudioFocusListener listener)
    {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public final boolean requestFocus(int streamType)
    {
        // Requests indefinite focus; any result other than granted, such as a failure, returns
        // false.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public final boolean abandonFocus()
    {
        // False means the system did not report the abandon request as granted.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public final void onAudioFocusChange(int focusChange)
    {
        // With no listener every change is dropped, so a null listener is tolerated.
        if (listener == null) return;
        switch (focusChange)
        {
            // All three kinds of loss, including duck-able ones, are reported as one plain loss.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost();
                break;
        }
    }
}
