package util.audio;

/**
 * Told by AudioFocusManager when another app takes the audio focus.
 */
public interface AudioFocusListener {
    void onFocusLost();
}
