/*
 * Runs one text task against the server: startService loads the block for a task id, parses the
 * client text and its image and audio references into a DPTTextBlock held in currentblock, and
 * starts a background download for each media item. While response_content is edited,
 * startQueryTimer posts the draft every two seconds and skips unchanged text, and submitAnswer
 * stops the timer and posts the final text with Done set. denyRequest, cancelRequest and the two
 * reason fetchers are separate one-shot requests. Each outcome reaches the caller only through
 * m_listener, which every callback null-checks first.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.tasks.WeyiAPIRequestTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPTTextManager {
	
	/**
	 * Receives every result; it is set by the caller after construction, and while it is null all
	 * notifications are dropped.
	 */
	public DPTTextManagerListener m_listener;
	private Context m_context;
	private Activity m_activity;
	/**
	 * Used by startService to build the block URL and sent as DPTProviderId by denyRequest and
	 * cancelRequest; startService overwrites it.
	 */
	public int taskId;
	/**
	 * Timer that drives startQueryAnswer; it is null whenever no polling runs, and stopQueryTimer
	 * and submitAnswer set it back to null.
	 */
	public Timer m_timer;
	/**
	 * Block last loaded by startService, read by the media download callbacks, the polling timer
	 * thread and the submit, deny and cancel callbacks; it is null from the start of startService
	 * until a successful parse.
	 */
	public DPTTextBlock currentblock;
	/**
	 * Last draft text posted by startQueryAnswer; it starts empty, so an empty draft never counts
	 * as a change.
	 */
	private String previousString = "";
	
	/**
	 * Filled once by retrieveDenyReasons and retrieveCancelReasons; while non-null, those methods
	 * do not fetch again.
	 */
	public JSONArray denyReasonList;
	public JSONArray cancelReasonList;
	
	/**
	 * The context and activity are handed to every WeyiAPIRequestTask this manager creates.
	 */
	public DPTTextManager(Context context, Activity activity, int taskId) {
		m_context = context;
		m_activity = activity;
		this.taskId = taskId;
	}
	/**
	 * Resets currentblock to null before the GET, so code that reads it before the response sees
	 * no block rather than the previous one.
	 */
	public void startService(final int taskId) {
		
		this.taskId = taskId;
		currentblock = null;
		String content = "Provider/DPT/BlockData/" + Integer.toString(taskId);
		WeyiAPIRequestTask requestTask = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
			
			@Override
			public void onResponseAPICommunication(int responseCode, String responseString) {
				
				// A non-200 code or a null body calls no listener method, and onError only logs.
				if(responseCode == 200 && responseString != null){
					JSONObject jsonObjectOfResponseString = (JSONObject) new JSONBuilder(m_context).parseStringToJSON(responseString);
					DPTTextBlock dptTextBlock = new DPTTextBlock();
					// A response without TextBlockId counts as a failed start; a JSONException
					// inside the try prints its trace and drops the block with no listener call.
					if(!jsonObjectOfResponseString.isNull("TextBlockId")) {
						try {
							dptTextBlock.dpttextBlockId = jsonObjectOfResponseString.getInt("TextBlockId");
							if(!jsonObjectOfResponseString.isNull("FromClient")) {
								JSONObject fromClient = jsonObjectOfResponseString.getJSONObject("FromClient");
								if(!fromClient.isNull("TypedContent")) {
									JSONObject typedContentJSONObject = fromClient.getJSONObject("TypedContent");
									// Once TypedContent is present, Content is required; getString
									// throws if it is missing, which abandons the whole block.
									dptTextBlock.content = typedContentJSONObject.getString("Content");
								}
								if(!fromClient.isNull("ImageList")) {
									JSONArray ImageJSONArray = fromClient.getJSONArray("ImageList");
									for(int i = 0 ; i < ImageJSONArray.length(); i++) {
										JSONObject imageObj = ImageJSONArray.getJSONObject(i);
										ImageObject image = new ImageObject();
										// Each media entry starts unfinished, and its download
										// callback later fills the object and sets finishDownload.
										image.finishDownload = false;
										image.needUpdate = true;
										image.ImageId = imageObj.getInt("TextImageId");
										image.deviceVersionId = imageObj.getInt("DeviceImageSendId");
										// The download starts before this entry is added and
										// before currentblock is assigned, and its callback finds
										// the entry through currentblock, so it marks nothing
										// unless the reply arrives after this parse has finished.
										getImage(dptTextBlock, image.ImageId);
										
										// Lists are created on first use, so a block without
										// images keeps user_image_list null and readers must check
										// for null.
										if(dptTextBlock.user_image_list == null) {
											dptTextBlock.user_image_list = new ArrayList<ImageObject>();
										}
										dptTextBlock.user_image_list.add(image);
									}
								}
								if(!fromClient.isNull("AudioList")) {
									JSONArray AudioJSONArray = fromClient.getJSONArray("AudioList");
									for(int i = 0; i < AudioJSONArray.length(); i++){
										JSONObject audioObj = AudioJSONArray.getJSONObject(i);
										AudioObject audio = new AudioObject();
										audio.finishDownload = false;
										audio.needUpdate = true;
										audio.AudioId = audioObj.getInt("TextAudioId");
										audio.deviceVersionId = audioObj.getInt("DeviceAudioSendId");
										getAudio(dptTextBlock, audio.AudioId);

										if(dptTextBlock.user_audio_list == null){
											dptTextBlock.user_audio_list = new ArrayList<AudioObject>();
										}
										dptTextBlock.user_audio_list.add(audio);
									}
								}
							}
							// Assigned before the listener call, so the listener and the pending
							// media callbacks see the new block.
							currentblock = dptTextBlock;
							if(!jsonObjectOfResponseString.isNull("FromProvider")){
								
							}
							if(m_listener != null){
								// At this point no media has finished; mediaFinishDownload follows
								// as each item arrives.
								m_listener.startDPTRequestSuccess(dptTextBlock);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else if(m_listener != null){
						m_listener.startDPTRequestFailed();
					}
				}
				
			}
			
			@Override
			public void onProgressIncrement(int progressIncrement) {
				
			}
			
			@Override
			public void onError(String errorString) {
				WeyiLoggingHandler.getInstance().sendLogToHandler("receiveServiceList onError Return: " + errorString, 'e', "Weyi-WeyiConnection.", true);
			}
		}, APIRequestMethod.GET, content, false);
		requestTask.execute();
	}
	/**
	 * Fetches one audio item on a new thread whose only job is to build and start the request
	 * task. A non-200 reply reports DPTNetworkError and calls getAudio again one second later,
	 * repeating until a 200 arrives; a 200 reply reports DPTNetworkReconnect before the body is
	 * used.
	 */
	private void getAudio(final DPTTextBlock block,final int AudioId){
		Thread audioThread = new Thread(new Runnable(){
			public void run(){
				String content = "Provider/Text/Audio/" + String.valueOf(AudioId);
				WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

					@Override
					public void onResponseAPICommunication(int responseCode, String responseString) {
						if(responseCode != 200){
							if(m_listener != null){
								m_listener.DPTNetworkError();
							}
							// retry the download after a second
							new Handler().postDelayed(new Runnable(){
								public void run(){
									getAudio(block,AudioId);
								}
							}, 1000);
						}else{
							if(m_listener != null){
								m_listener.DPTNetworkReconnect();
							}
							JSONObject responseObj = (JSONObject) new JSONBuilder(m_context).parseStringToJSON(responseString);
							if(!responseObj.isNull("TextAudioId")){
								try{
									// Matches by id inside currentblock, not inside the block
									// argument, and skips entries already marked finished, so two
									// entries with the same id are filled by two separate replies.
									if(currentblock != null && currentblock.user_audio_list != null){
										for(AudioObject audio : currentblock.user_audio_list){
											if(audio.AudioId == AudioId && !audio.finishDownload){
												audio.audioObject = responseObj.getJSONObject("AudioObject");
												audio.finishDownload = true;
												audio.needUpdate = true;
												if(m_listener != null){
													m_listener.DPTNetworkReconnect();
													m_listener.mediaFinishDownload(currentblock);
												}
												break;
											}
										}
									}
								}catch(JSONException exception){
									// A missing AudioObject leaves the entry unfinished and is
									// only logged.
									Log.i("WEYIException", exception.getLocalizedMessage());
								}
							}
						}
					}

					@Override
					public void onProgressIncrement(int progressIncrement) {
						
					}

					@Override
					public void onError(String errorString) {
						if(m_listener != null){
							m_listener.DPTNetworkError();
						}
					}
					
				}, APIRequestMethod.GET, content, false);
				// executeOnExecutor exists from API 11 on, and the thread pool lets this request
				// run alongside other AsyncTasks instead of waiting behind them on the serial
				// default executor.
				if (android.os.Build.VERSION.SDK_INT >= 11){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					task.execute();
				}
				
			}
		});
		audioThread.start();
	}
	
	/**
	 * Follows the same download-and-retry flow as getAudio, with one more retry case: a 200 reply
	 * whose body does not parse to a JSONObject is reported as DPTNetworkError and tried again
	 * after one second.
	 */
	private void getImage(final DPTTextBlock block, final int ImageId) {
		Thread imageThread = new Thread(new Runnable(){
			public void run(){
				String content = "Provider/Text/Image/" + String.valueOf(ImageId) + "?Thumb=N";
				WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

					@Override
					public void onResponseAPICommunication(int responseCode, String responseString) {
						if(responseCode != 200){
							if(m_listener != null){
								m_listener.DPTNetworkError();
							}
							// retry the download after a second
							new Handler().postDelayed(new Runnable(){
								public void run(){
									getImage(block, ImageId);
								}
							}, 1000);
						}else{
							if(m_listener != null){
								m_listener.DPTNetworkReconnect();
							}
							JSONBuilder builder = new JSONBuilder(m_context);
							Object obj = builder.parseStringToJSON(responseString);
							// The class comparison is exact, so a JSONArray or any other parse
							// result takes this retry branch.
							if(obj.getClass() != JSONObject.class){
								if(m_listener != null){
									m_listener.DPTNetworkError();
								}
								new Handler().postDelayed(new Runnable(){
									public void run(){
										getImage(block, ImageId);
									}
								}, 1000);
								return;
							}
							JSONObject responseObj = (JSONObject) builder.parseStringToJSON(responseString);
							if(!responseObj.isNull("TextImageId")){
								try{
									// Matches the entry by id in currentblock in the same way as
									// the audio path; DPTNetworkReconnect was already sent above,
									// so only mediaFinishDownload follows.
									if(currentblock != null && currentblock.user_image_list != null){
										for(ImageObject image : currentblock.user_image_list){
											if(image.ImageId == ImageId && !image.finishDownload){
												image.imageObject = responseObj.getJSONObject("ImageObject");
												image.finishDownload = true;
												image.needUpdate = true;
												if(m_listener != null){
													m_listener.mediaFinishDownload(currentblock);
												}
												break;
											}
										}
									}
								}catch(JSONException exception){
									Log.i("WEYIException", exception.getLocalizedMessage());
								}
								
							}
						}
					}

					@Override
					public void onProgressIncrement(int progressIncrement) {
						
					}

					// Errors reported here start no retry and reach no listener.
					@Override
					public void onError(String errorString) {
						
						
					}
					
				}, APIRequestMethod.GET, content, false);
				if (android.os.Build.VERSION.SDK_INT >= 11){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					task.execute();
				}
				
			}
		});
		imageThread.start();
	}
	/**
	 * Does nothing when no timer is running; cancel stops later runs, and clearing the field lets
	 * startQueryTimer create a fresh timer.
	 */
	public void stopQueryTimer(){
		if(m_timer != null){
			m_timer.purge();
			m_timer.cancel();
			m_timer = null;
		}
	}
	/**
	 * Posts the draft at once and then every 2000 ms on the Timer's own thread. currentblock must
	 * already be set, and stopQueryTimer must run before the next call, because only the timer
	 * held in m_timer can be stopped.
	 */
	public void startQueryTimer() {
		m_timer = new Timer();
		m_timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run(){
				startQueryAnswer();
			}
		}, 0, 2000);
	}
	/**
	 * Runs on the timer thread and dereferences currentblock, which must be non-null by then.
	 */
	public void startQueryAnswer(){
		// only send the response when it changed since the last send
		if(previousString.equalsIgnoreCase(currentblock.response_content)){
			return;
		}
		if(currentblock.response_content == null){
			return;
		}else{
			// Recorded before the POST is sent, so a failed post is not repeated until the text
			// changes again.
			previousString = currentblock.response_content;
		}
		String content = "Provider/DPT/BlockData/" + Integer.toString(currentblock.dpttextBlockId);
		JSONObject dataStructure = new JSONObject();
		try {
			// Done false marks an intermediate draft; submitAnswer sends the same shape with Done
			// true.
			dataStructure.put("Done", false);
			JSONObject answerObject = new JSONObject();
			answerObject.put("DeviceTextSendId", 1);
			answerObject.put("Content", currentblock.response_content);
			dataStructure.put("TypedContent", answerObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

			@Override
			public void onResponseAPICommunication(int responseCode, String responseString) {
				// Three outcomes: a non-200 code with a body is a timeout for this block, 200 is a
				// reconnect, and a non-200 code without a body is a network error.
				if(responseCode != 200 && responseString != null){
					if(m_listener != null){
						m_listener.DPTTimeOut(currentblock);
					}
				}else if(responseCode == 200){
					if(m_listener != null){
						m_listener.DPTNetworkReconnect();
					}
				}else{
					if(m_listener != null){
						m_listener.DPTNetworkError();
					}
				}
				
			}

			@Override
			public void onProgressIncrement(int progressIncrement) {
				
			}

			@Override
			public void onError(String errorString) {
				
			}
			
		}, APIRequestMethod.POST, content, false);
		task.setData(dataStructure);
		// Runs on the default executor, unlike submitAnswer and the deny and cancel requests.
		task.execute();
	}
	
	/**
	 * Stops polling first so that no Done false draft can be posted after the final Done true
	 * answer; currentblock must be non-null. Results map as in startQueryAnswer, except that 200
	 * reports DPTsubmittedSuccess and a failure without a body or onError reports
	 * DPTsubmittedFailed.
	 */
	public void submitAnswer() {
		if(m_timer != null){
			m_timer.purge();
			m_timer.cancel();
			m_timer = null;
		}
		String content = "Provider/DPT/BlockData/" + Integer.toString(currentblock.dpttextBlockId);
		JSONObject dataStructure = new JSONObject();
		try {
			dataStructure.put("Done", true);
			JSONObject answerObject = new JSONObject();
			answerObject.put("DeviceTextSendId", 1);
			answerObject.put("Content", currentblock.response_content);
			dataStructure.put("TypedContent", answerObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

			@Override
			public void onResponseAPICommunication(int responseCode, String responseString) {
				if(responseCode == 200){
					if(m_listener != null){
						m_listener.DPTsubmittedSuccess(currentblock);
					}
				}else if(responseCode != 200 && responseString != null){
					if(m_listener != null){
						m_listener.DPTTimeOut(currentblock);
					}
				}else{
					if(m_listener != null){
						m_listener.DPTsubmittedFailed(currentblock);
					}
				}
			}

			@Override
			public void onProgressIncrement(int progressIncrement) {
				
			}

			@Override
			public void onError(String errorString) {
				if(m_listener != null){
					m_listener.DPTsubmittedFailed(currentblock);
				}
			}
			
		}, APIRequestMethod.POST, content, false);
		task.setData(dataStructure);
		if(android.os.Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			task.execute();
		}
		
	}
	/**
	 * Posts taskId, the reason code and an empty note to the escalate endpoint, and reports the
	 * outcome through DPTDenied and DPTDeniedFailed, the same callbacks denyRequest uses.
	 */
	public void cancelRequest(int reasonCodeId){
		JSONObject data = new JSONObject();
		try{
			data.put("DPTProviderId", taskId);
			data.put("DPTActionReasonCodeId", reasonCodeId);
			data.put("Note", "");
		}catch(JSONException e){
			e.printStackTrace();
		}
		WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

			@Override
			public void onResponseAPICommunication(int responseCode, String responseString) {
				if(responseCode == 200){
					if(m_listener != null){
						m_listener.DPTDenied(currentblock);;
					}
				}else{
					if(m_listener != null){
						m_listener.DPTDeniedFailed(currentblock);
					}
				}
			}

			@Override
			public void onProgressIncrement(int progressIncrement) {
				
			}

			@Override
			public void onError(String errorString) {
				if(m_listener != null){
					m_listener.DPTDeniedFailed(currentblock);
				}
			}
			
		}, APIRequestMethod.POST, "Provider/DPT/Escalate", false);
		task.setData(data);
		if(android.os.Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			task.execute();
		}
	}
	/**
	 * Sends the same body as cancelRequest to the deny endpoint; any non-200 code, with or without
	 * a body, reports DPTDeniedFailed.
	 */
	public void denyRequest(int reasonCodeId){
		JSONObject data = new JSONObject();
		try{
			data.put("DPTProviderId", taskId);
			data.put("DPTActionReasonCodeId", reasonCodeId);
			data.put("Note", "");
		}catch(JSONException e){
			e.printStackTrace();
		}
		WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

			@Override
			public void onResponseAPICommunication(int responseCode, String responseString) {
				if(responseCode == 200){
					if(m_listener != null){
						m_listener.DPTDenied(currentblock);;
					}
				}else{
					if(m_listener != null){
						m_listener.DPTDeniedFailed(currentblock);
					}
				}
			}

			@Override
			public void onProgressIncrement(int progressIncrement) {
				
			}

			@Override
			public void onError(String errorString) {
				if(m_listener != null){
					m_listener.DPTDeniedFailed(currentblock);
				}
			}
			
		}, APIRequestMethod.POST, "Provider/DPT/Deny", false);
		task.setData(data);
		if(android.os.Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			task.execute();
		}
	}
	/**
	 * Fetches once and caches the result; later calls return at once without any listener call.
	 * DPTDenyReasonRetrieved fires on every outcome, so the listener can tell success from failure
	 * only by whether denyReasonList is non-null.
	 */
	public void retrieveDenyReasons(){
		if(denyReasonList != null){
			return;
		}
		WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

			@Override
			public void onResponseAPICommunication(int responseCode, String responseString) {
				if(responseCode == 200){
					// The cast expects the body to parse to an array; a null parse leaves the
					// cached list unchanged.
					JSONArray array = (JSONArray) new JSONBuilder(m_context).parseStringToJSON(responseString);
					if(array != null){
						denyReasonList = array;
					}
					if(m_listener != null){
						m_listener.DPTDenyReasonRetrieved();
					}
				}else{
					if(m_listener != null){
						m_listener.DPTDenyReasonRetrieved();
					}
				}
			}

			@Override
			public void onProgressIncrement(int progressIncrement) {
				
			}

			@Override
			public void onError(String errorString) {
				if(m_listener != null){
					m_listener.DPTDenyReasonRetrieved();
				}
			}
			
		}, APIRequestMethod.GET, "Provider/DPT/DenyReason", false);
		if(android.os.Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			task.execute();
		}
	}
	/**
	 * Caches like retrieveDenyReasons, but a non-200 code or onError reports
	 * DPTCancelReasonRetrieveFailed.
	 */
	public void retrieveCancelReasons(){
		if(cancelReasonList != null){
			return;
		}
		WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener(){

			@Override
			public void onResponseAPICommunication(int responseCode, String responseString) {
				if(responseCode == 200){
					JSONArray array = (JSONArray) new JSONBuilder(m_context).parseStringToJSON(responseString);
					if(array != null){
						cancelReasonList = array;
					}
					if(m_listener != null){
						m_listener.DPTCancelReasonRetrieved();
					}
				}else{
					if(m_listener != null){
						m_listener.DPTCancelReasonRetrieveFailed();
					}
				}
			}

			@Override
			public void onProgressIncrement(int progressIncrement) {
				
			}

			@Override
			public void onError(String errorString) {
				if(m_listener != null){
					m_listener.DPTCancelReasonRetrieveFailed();
				}
			}
			
		}, APIRequestMethod.GET, "Provider/DPT/EscalateReason", false);
		if(android.os.Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			task.execute();
		}
	}
}
