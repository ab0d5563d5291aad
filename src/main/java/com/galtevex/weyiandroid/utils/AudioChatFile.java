/*
 * Keeps one chat voice clip as a temporary file in the app cache and drives its recording,
 * encoding, playback and button state. A clip is made either by startRecording followed by
 * stopRecording, or by the Base64 constructor writing the decoded bytes; both paths end by setting
 * recorded. getString reads the file back into Base64. onPlay and stopPlaying create and release a
 * MediaPlayer and report each start and stop to the listener. The player, recorded and isPlayed
 * fields together decide what updateButton shows on the button that addFileToLayout made last.
 */
package com.galtevex.weyiandroid.utils;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AudiofileListener;
import com.galtevex.weyiandroid.libs.SoundMeter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A voice clip in a chat bubble. It is recorded here (through SoundMeter) or built from
 * downloaded Base64 data; without either it is a placeholder for a pending download. Its button
 * plays and stops the clip; one clip plays at a time, tracked through the AudiofileListener.
 * A clip not yet listened to (isPlayed false) shows a coloured button.
 */
public class AudioChatFile extends ChatFile {

    /**
     * Orange fill for a clip that has not been played yet; updateButton swaps it for the default
     * button background once isPlayed turns true.
     */
    private static final int UNPLAYED_COLOR = Color.parseColor("#FFB74D");

    public int audioId;
    /**
     * Set true the first time playback starts and never cleared in this class; it drives the
     * button colour.
     */
    public boolean isPlayed;

    private AudiofileListener listener;
    private File audioFile;
    private SoundMeter recorder;
    /**
     * Non-null exactly while this clip plays, which is how onPlay tells a tap that starts playback
     * from one that stops it.
     */
    private MediaPlayer player;
    private boolean recording;
    /**
     * True once audioFile holds a complete clip; playback, encoding and the enabled button all
     * depend on it.
     */
    private boolean recorded;
    private long recordStart;
    private long duration;
    private ImageButton button;

    public AudioChatFile(String name, Context context, AudiofileListener listener) {
        super(name, context);
        this.listener = listener;
    }

    public AudioChatFile(String name, Context context, String base64AudioData, AudiofileListener listener) {
        this(name, context, listener);
        try {
            audioFile = createAudioFile();
            FileOutputStream out = new FileOutputStream(audioFile);
            try {
                out.write(Base64.decode(base64AudioData, Base64.DEFAULT));
            } finally {
                // The finally closes the stream even when the write fails.
                out.close();
            }
            // Reached only when decoding and writing both succeed; bad Base64 throws
            // IllegalArgumentException, so recorded stays false and the bubble keeps a disabled
            // placeholder button.
            recorded = true;
        } catch (IOException | IllegalArgumentException e) {
            logExceptions(e, "Could not store the downloaded audio " + name, true);
        }
    }

    @Override
    public String getType() {
        return "audio";
    }

    public boolean isRecorded() {
        return recorded;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording() {
        try {
            // Each recording gets a new, uniquely named cache file.
            audioFile = createAudioFile();
            // One SoundMeter is kept and reused across recordings of this clip.
            if (recorder == null) {
                recorder = new SoundMeter(context);
            }
            recorder.start(audioFile.getAbsolutePath());
            // Set only after start returns, so a failed start leaves recording false and a later
            // stopRecording returns early.
            recording = true;
            recordStart = System.currentTimeMillis();
        } catch (IOException | RuntimeException e) {
            logExceptions(e, "Could not start recording " + name, true);
        }
    }

    /** A recorder that fails to stop (e.g. stopped right after starting) leaves no clip. */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        // Measured before stopping, e.g. a start at 1000 ms and a stop at 4500 ms give 3500.
        duration = System.currentTimeMillis() - recordStart;
        try {
            recorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            // A failed stop zeroes the length and leaves recorded as it was.
            duration = 0;
            logExceptions(e, "Recording " + name + " stopped too early", true);
        }
    }

    /** Milliseconds: the recording time, or the clip length once it has been played. */
    public long getDuration() {
        return duration;
    }

    /** The clip as Base64, "" when there is none. */
    public String getString() {
        // A placeholder or an unfinished recording is sent as an empty string.
        if (!recorded) {
            return "";
        }
        try {
            RandomAccessFile file = new RandomAccessFile(audioFile, "r");
            try {
                // The whole file is read into a single array sized from its length.
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                return Base64.encodeToString(bytes, Base64.DEFAULT);
            } finally {
                file.close();
            }
        } catch (IOException e) {
            logExceptions(e, null, false);
            return "";
        }
    }

    /** Stops the clip if it plays, otherwise stops any other clip and plays this one. */
    public void onPlay() {
        // A tap on the clip that is playing only stops it.
        if (player != null) {
            stopPlaying();
            return;
        }
        if (!recorded) {
            return;
        }
        AudioChatFile current = listener.currentAudio();
        // Stopping the other clip first means the listener sees its stop before this clip's start.
        if (listener.audioIsPlaying() && current != null && current != this) {
            current.stopPlaying();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(audioFile.getAbsolutePath());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            logExceptions(e, "Could not play " + name, true);
            // On a failed prepare the player is released and cleared, so the next tap tries to
            // play again instead of counting as a stop.
            player.release();
            player = null;
            return;
        }
        // Replaces the recording time with the length the player reports, in milliseconds.
        duration = player.getDuration();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A natural end goes through stopPlaying, so the listener and the button update
                // just as they do for a manual stop.
                stopPlaying();
            }
        });
        player.start();
        isPlayed = true;
        listener.audioStartToPlay(this);
        updateButton();
    }

    private void stopPlaying() {
        if (player == null) {
            return;
        }
        // A second call finds player null and returns, so the listener hears one stop per
        // playback.
        player.release();
        player = null;
        listener.audioStopToPlay(this);
        updateButton();
    }

    @Override
    public void addFileToLayout(ViewGroup layout, Context context) {
        int size = fileViewSize(context);
        // Each call builds a new button and keeps only that one, so later updates reach only the
        // newest view.
        button = new ImageButton(context);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(size, size);
        lp.setMargins(4, 4, 4, 4);
        button.setLayoutParams(lp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay();
            }
        });
        updateButton();
        layout.addView(button);
    }

    private void updateButton() {
        // Null until addFileToLayout has run, so state changes before then only change fields.
        if (button == null) {
            return;
        }
        button.setImageResource(player != null ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // A clip that is still missing cannot be tapped.
        button.setEnabled(recorded);
        if (!isPlayed) {
            button.setBackgroundColor(UNPLAYED_COLOR);
        } else {
            button.setBackgroundResource(android.R.drawable.btn_default);
        }
    }

    private File createAudioFile() throws IOException {
        // The fixed prefix keeps the name above the three-character minimum createTempFile
        // requires, even for an empty name, and the random middle part keeps the files apart.
        return File.createTempFile("weyiaudio" + name + "_", ".mp4", context.getCacheDir());
    }

    /**
     * A blank description logs the exception message alone; withInnerException adds the message
     * before the description.
     */
    private void logExceptions(Exception ex, String addedErrInfo, boolean withInnerException) {
        // Only null, "" and a single space count as blank; any other whitespace is logged as a
        // description.
        if (addedErrInfo == null || addedErrInfo.equalsIgnoreCase("") || addedErrInfo.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage(), 'e', "Weyi-AudioChatFile..", true);
        } else if (!withInnerException) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + addedErrInfo, 'e', "Weyi-AudioChatFile..", true);
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + addedErrInfo, 'e', "Weyi-AudioChatFile..", true);
        }
    }
}
