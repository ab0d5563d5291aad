/*
 * Declares the callbacks that a delegate of WeyiConnection implements to receive connection, call,
 * service-list, conference, text-session and provider-status events. It holds no state or logic,
 * and an implementer must define every method. Many callbacks pass the WeyiConnection concerned;
 * the rest carry lists of Service objects, a JSONObject, strings, ids, flags or status values, or
 * nothing.
 */
package com.galtevex.weyiandroid.libs;

import java.util.ArrayList;

import org.json.JSONObject;

public interface WeyiConnectionDelegate {
    public void receiveConfirmationFromInterviewee(WeyiConnection nt);

    public void receiveDeniedFromInterviewee(WeyiConnection nt);

    /**
     * All four list callbacks take ArrayList<Service>, so candidate, DPT and interview records
     * arrive as Service objects as well.
     */
    public void receiveServiceInfo(ArrayList<Service> serviceList);
    public void receiveCandidateInfo(ArrayList<Service> candidateinfoList);
    public void receiveDPTInfo(ArrayList<Service> dptinfoList);
    public void receiveInterviewInfo(ArrayList<Service> interviewlinfoList);
    public void receiveinvalidService(Service service);

    /**
     * Passes the JSONObject unparsed; the implementer reads whatever keys it needs.
     */
    public void urlsUpdates(JSONObject urlInfo);

    public void versionUpdate(String newVersion, String description);

    /**
     * The boolean lets this same callback also report that no update is needed.
     */
    public void tableneedUpdate(boolean needUpdate);

    public void tokenLost();


    public void callingToCandidate(WeyiConnection nt, Provider service_candidate);

    public void callFailed(WeyiConnection nt);

    public void callFinished(WeyiConnection nt);

    public void serviceKilledByServer(WeyiConnection nt);
    public void serviceCancelledByUser(WeyiConnection nt);
    /**
     * Unlike callFailed and callFinished, this one also carries a message string.
     */
    public void callIsCanceled(WeyiConnection nt, String msg);
    public void callDidConnected(WeyiConnection nt);
    public void receivecall(String msgs);

    public void prepareForVideoConference();
    public void VideoConferenceSessionParticipantsRetrieved(WeyiConnection nt);

     public void startRequest(WeyiConnection nt);

    public void receiveConfirmation(String msgs);

    public void receiveDeniedMsg(String msgs);

    public void startRequestFail();

    public void prepareForVideo();

    public void finishAll(WeyiConnection nt);

    public void pingconnected();
    public void urlConnectionError();

    public void startToListen(WeyiConnection nt);

    public void InviteThirdPartySuccess(WeyiConnection wc);

    public void InviteThirdPartyFailed(WeyiConnection wc);

    public void AudioConferenceinviteSuccess(WeyiConnection wc);

    public void AudioConferenceinviteFail(WeyiConnection wc);

    public void AudioConferencemergeSuccess(WeyiConnection wc);

    public void AudioConferencemergeFail(WeyiConnection wc);

    public void AudioConferenceEndSuccess(WeyiConnection wc);

    public void AudioConferenceEndFailed(WeyiConnection wc);

    public void AudioConferenceInfoUpdated(WeyiConnection wc);

    public void AudioConferenceInfoUpdateError(WeyiConnection wc);

    public void AudioConferenceParticipantKicked(WeyiConnection wc);

    public void AudioConferenceParticipantKickedFail(WeyiConnection wc);

    public void otherSideOffline();
    public void otherSideOnLine();

    /**
     * Members declared without public are still public and abstract, as every interface method is
     * in Java.
     */
    void ProviderVideoOptionChangeSuccess(int optionId, String messageFromServer);
    void ProviderVideoOptionChangeFail(String messageFromServer);
    void ProviderOnlineStatusChangeRequirementFail(String serverMessage);
    /**
     * ProviderOnlineStatus and ProviderOnlineStatusRequirement are types nested in WeyiConnection.
     */
    void ProviderOnlineStatusChangeSuccess(WeyiConnection.ProviderOnlineStatus newStatus);
    void ProviderOnlineStatusChangeFail(String serverMessage);
    /**
     * Receives the overall result as hasAllRequirements together with a
     * ProviderOnlineStatusRequirement value.
     */
    void ProviderOnlineStatusChangeRequirement(boolean hasAllRequirements, WeyiConnection.ProviderOnlineStatusRequirement check);
    void ProviderOnlineStatusChange(WeyiConnection.ProviderOnlineStatus status);

    /**
     * Both values are plain ints.
     */
    void TextSessionOpened(int sessionId, int responseCounter);

    void ProviderScriptRetrieved(WeyiConnection weyiConnection);
    void ProviderScriptRetrieveFailed(WeyiConnection weyiConnection, String errorMsg);
}
