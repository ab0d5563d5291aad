package com.galtevex.weyiandroid.libs;

import com.twilio.video.AudioTrack;
import com.twilio.video.CameraCapturer;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoTrack;

public interface VideoConferenceDelegate {


    /***
     * Twilio Video --- Listener interface
     ***/
    /**
     * Callback when connection is established to Twilio Video server
     *
     */
    public void onConnected(Room room);

    /**
     * Callback when failure while establishing connection to Twilio Video server
     *
     */
    public void onConnectFailure(Room room, TwilioException e);

    /**
     * Callback when call is disconnected by Twilio Video server
     * Delegate view to proceed accordingly
     *
     */
    public void onDisconnected(Room room, TwilioException e);


    /**
     * Callback when kicking succeeded
     *
     */
    public void onKickedSuccessful();

    /**
     * Callback when kicking failed
     *
     */
    public void onKickedFailed();

    /**
     * Callback when new participants connected to video room
     *
     */
    public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

    /**
     * Callback when participants disconnected from video room
     *
     */
    public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

    /**
     * Callback when local video track is added
     *
     */
    public void onLocalVideoTrackAdded(LocalAudioTrack localAudioTrack, LocalVideoTrack localVideoTrack, CameraCapturer cameraCapturer);

    /***
     * Video Track Callbacks
     ***/


    /**
     * Callback when video track is added
     *
     */
    public void onVideoTrackAdded(VideoTrack videoTrack, String partIdentity);

    /**
     * Callback when video track is removed
     *
     */
    public void onVideoTrackRemoved(VideoTrack videoTrack, String partIdentity);

    /**
     * Callback when video track is enabled
     *
     */
    public void onVideoTrackEnabled(VideoTrack videoTrack, String partIdentity);

    /**
     * Callback when video track is disabled
     *
     */
    public void onVideoTrackDisabled(VideoTrack videoTrack, String partIdentity);


    /***
     * Audio Track Callbacks
     ***/

    /**
     * Callback when audio track is added
     *
     */
    public void onAudioTrackAdded(AudioTrack audioTrack, String partIdentity);

    /**
     * Callback when audio track is removed
     *
     */
    public void onAudioTrackRemoved(AudioTrack audioTrack, String partIdentity);

    /**
     * Callback when audio track is enabled
     *
     */
    public void onAudioTrackEnabled(AudioTrack audioTrack, String partIdentity);

    /**
     * Callback when audio track is disabled
     *
     */
    public void onAudioTrackDisabled(AudioTrack audioTrack, String partIdentity);
}
