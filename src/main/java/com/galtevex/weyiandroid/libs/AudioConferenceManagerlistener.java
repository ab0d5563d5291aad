/*
 * Callbacks that AudioConferenceManager invokes, mostly in success and failure pairs, each
 * receiving the manager that raised it.
 */
package com.galtevex.weyiandroid.libs;

public interface AudioConferenceManagerlistener {
    void AudioConferenceStarted(AudioConferenceManager audioConference);
    /**
     * Receives the newly stored IndividualCall, the same object later used to end or merge the
     * call.
     */
    void AudioConferenceIndividualCallStarted(AudioConferenceManager audioConference, AudioConferenceManager.IndividualCall call);
    void AudioConferenceIndividualCallFailed(AudioConferenceManager audioConference);
    void AudioConferenceIndividualCallStartFailed(AudioConferenceManager audioConference);
    void AudioConferenceIndividualCallEnded(AudioConferenceManager audioConference);
    void AudioConferenceIndividualCallEndFailed(AudioConferenceManager audioConference);
    void AudioConferenceIndividualCallMerged(AudioConferenceManager audioConference);
    void AudioConferenceIndividualCallMergeFailed(AudioConferenceManager audioConference);
    void AudioConferenceUpdate(AudioConferenceManager audioConference);
    void AudioConferenceUpdateError(AudioConferenceManager audioConference);
    void AudioConferenceParticipantKicked(AudioConferenceManager audioConference);
    void AudioConferenceParticipantKickedFail(AudioConferenceManager audioConference);
}
