/*
 * Contract for audio playback: signals start and stop for an AudioChatFile and reports the playing
 * state and the current file.
 */
package com.galtevex.weyiandroid.libs;

import com.galtevex.weyiandroid.utils.AudioChatFile;

public interface AudiofileListener {
    void audioStartToPlay(AudioChatFile currentFile);
    boolean audioIsPlaying();
    void audioStopToPlay(AudioChatFile currentFile);
    AudioChatFile currentAudio();
}
