/*
 * Callbacks through which DPTTextManager reports a loaded block, each finished media download,
 * network loss and recovery, draft timeouts, the final submission, deny and escalate results, and
 * reason list fetches.
 */
package com.galtevex.weyiandroid.libs;

public interface DPTTextManagerListener {
	void startDPTRequestSuccess(DPTTextBlock block);
	void startDPTRequestFailed();
	void mediaFinishDownload(DPTTextBlock block);
	void DPTNetworkReconnect();
	void DPTNetworkError();
	void DPTTimeOut(DPTTextBlock block);
	void DPTsubmittedSuccess(DPTTextBlock block);
	void DPTsubmittedFailed(DPTTextBlock block);
	void DPTDenyReasonRetrieved();
	void DPTDenyReasonRetrieveFailed();
	void DPTCancelReasonRetrieved();
	void DPTCancelReasonRetrieveFailed();
	void DPTDenied(DPTTextBlock block);
	void DPTDeniedFailed(DPTTextBlock block);
	void DPTCancelled(DPTTextBlock block);
	void DPTCancelledFailed(DPTTextBlock block);
}
