/*
 * Keeps one text session in sync with a server by polling. updateEvent posts the current block's
 * typed text, pending image and audio lists and the last received id to the BlockData endpoint.
 * Each response delivered through onResponseAPICommunication schedules the next poll one second
 * later. handlerForRecv applies incoming data to the matching block in blockList and fires
 * delegate callbacks, while provider images and audio are fetched on separate threads and merged
 * through updateImage and updateAudio. finishABlock sets pauseForUpdate so polling waits while the
 * close request is in flight, then switches to the block id the server returns; endTextSession
 * stops the loop at its next run.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.tasks.WeyiAPIRequestTask;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextSession {
    /**
     * Always this; inner listener classes pass it to delegate callbacks.
     */
    public TextSession m_session;
    public TextSessionInterface m_delegate;
    /**
     * Server session id, sent as TextSessionId in every request.
     */
    public int m_sessionId;
    private Context m_context;
    private Activity m_activity;
    public int currentBlockId;
    /**
     * Block whose text is currently sent; replaced only by startNewBlock after the server accepts
     * a close.
     */
    public TextBlock currentBlock;
    /**
     * Every block of the session in creation order, searched by getBlockFromId; cleared by
     * endTextSession.
     */
    public ArrayList<TextBlock> blockList;
    private String m_serviceUrl;
    /**
     * These counters are reset to zero for each new block. TextSendId rises by one each time
     * changed text is sent, so the server sees an increasing revision number per block.
     */
    private int TextSendId;
    private int ImageSendId;
    private int AudioSendId;
    /**
     * Highest TextBlockRecvdId accepted from the server. It is echoed back on each poll and used
     * to skip repeated or older received data.
     */
    private int TextBlockRecvdId;
    /**
     * Starts null, and equalsIgnoreCase(null) is false, so the first poll always sends the
     * content. Because the comparison ignores case, a change in case alone is not resent.
     */
    private String lastUpdateContent;
    private Timer m_timer;
    /**
     * True while a block-close request is outstanding; updateEvent then only re-checks every 3000
     * ms instead of posting.
     */
    private boolean pauseForUpdate;
    /**
     * Set by endTextSession; updateEvent returns at once, so no further polls are scheduled.
     */
    private boolean finish = false;
    private Tracker mTracker;
    
    /**
     * The application context must be an AnalyticsApplication, or the cast throws. It installs a
     * WeyiExceptionHandler that wraps whatever default handler was set before, so each new session
     * adds another wrapper.
     */
    public TextSession(Context context, Activity activity, TextSessionInterface delegate) {
        AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
        mTracker = application.getDefaultTracker();
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
        m_context = context;
        m_activity = activity;
        m_delegate = delegate;
        m_session = this;
        TextBlockRecvdId = 0;
        pauseForUpdate = false;
        blockList = new ArrayList<TextBlock>();
        finish = false;
    }
    
    /**
     * Sets the URL, ids and first block used by every later request. Calling updateEvent or
     * finishABlock before this leaves currentBlock null. It reports SessionStarted, then
     * TextBlockClosed with the first block as the block now ready for typing, and sends the first
     * poll at once.
     */
    public void initializeTextSession(final String s_url, final int s_tsid, final int tbid) {
        m_serviceUrl = s_url;
        m_sessionId = s_tsid;
        currentBlockId = tbid;
        currentBlock = new TextBlock(tbid, s_tsid);
        blockList.add(currentBlock);
        TextSendId = 0;
        ImageSendId = 0;
        AudioSendId = 0;
        m_delegate.SessionStarted(m_session);
        m_delegate.TextBlockClosed(m_session, currentBlock);
        m_timer = new Timer();
        updateEvent();
    }
    
    /**
     * The previous block stays in blockList, so late downloads and received data can still find it
     * by id.
     */
    private void startNewBlock(int newBlockId) {
        currentBlockId = newBlockId;
        currentBlock = new TextBlock(newBlockId, m_sessionId);
        blockList.add(currentBlock);
        TextSendId = 0;
        ImageSendId = 0;
        AudioSendId = 0;
        m_delegate.TextBlockClosed(m_session, currentBlock);
    }
    
    private void updateEvent() {
    	if(finish == true)
    		return;
        // While a close is pending, nothing is sent. The check repeats every 3000 ms until
        // finishABlock's response clears the flag.
        if(pauseForUpdate == true) {
            new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	updateEvent();
                    }
                }, 3000);
            return;
        }
        // Passing true sets RetrieveTextBlockRecvd in the body.
        JSONObject jsonObj = packUpInfo(true);
        // A JSON build failure returns without scheduling another call, so the loop ends here.
        if(jsonObj == null)
            return;
        
        
        String url = m_serviceUrl + "Provider/Text/BlockData";
        
        WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
                @Override
                public void onResponseAPICommunication(int httpErrorCode, String responseString) {
                    // Success and failure statuses both reschedule after 1000 ms; only a 200 with
                    // a body that parses as an object is applied.
                    switch(httpErrorCode) {
                        case 200:
                            JSONBuilder jsonBuilder = new JSONBuilder(m_context);
                            JSONObject newObj = (JSONObject)jsonBuilder.parseStringToJSON(responseString);
                            if(newObj != null) {
                                handlerForRecv(newObj);
                            }
                            new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    	updateEvent();
                                    }
                                }, 1000);
                            break;
                        default:
                            new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    	updateEvent();
                                    }
                                }, 1000);
                            break;
                    }
                }
                @Override
                public void onError(String error) {
                	WeyiLoggingHandler.getInstance().sendLogToHandler("updateEvent onError: " + error, 'e', "Weyi-TextSession....", true);
                }
                @Override
                public void onProgressIncrement(int incValue) {
                }
            }, APIRequestMethod.POST, url, true);

        task.setData(jsonObj);
        task.execute();
    }
    
    /**
     * Builds the BlockData request body. Example: content "Hi" with lastUpdateContent null gives
     * TextSendId 1 and TypedContent {DeviceTextSendId:1, Content:"Hi"}. A second call with the
     * same text sends an empty TypedContent. Null audio or image arrays are left out of the body.
     */
    private JSONObject packUpInfo(boolean needUpdateRecvd) {
        JSONArray audioUpdateArray = currentBlock.getAudioListNeedUpdate();
        JSONArray imageUpdateArray = currentBlock.getImageListNeedUpdate();
        JSONObject jsonObj = new JSONObject();
        if(!currentBlock.m_content.equalsIgnoreCase(lastUpdateContent)) {
            TextSendId++;
            // lastUpdateContent is updated before the put calls, so if they fail this text counts
            // as sent and is not resent until it changes.
            lastUpdateContent = currentBlock.m_content;
            JSONObject typedContent = new JSONObject();
            try {
                typedContent.put("DeviceTextSendId", TextSendId);
                typedContent.put("Content", currentBlock.m_content);
                jsonObj.put("TypedContent", typedContent);
            } catch(JSONException e) {
                logExceptions(e, null, false, false);
                return null;
            }
        } else {
            // The key is still sent, as an empty object, when the text is unchanged; a failure
            // here is only logged.
            JSONObject typedContent = new JSONObject();
            try {
                jsonObj.put("TypedContent", typedContent);
            } catch(JSONException e) {
                logExceptions(e, null, false, false);
            }
        }
        if(audioUpdateArray != null) {
            try {
                jsonObj.put("AudioList", audioUpdateArray);
            } catch(JSONException e) {
                logExceptions(e, null, false, false);
                return null;
            }
        }
        if(imageUpdateArray != null) {
            try {
                jsonObj.put("ImageList", imageUpdateArray);
            } catch(JSONException e) {
                logExceptions(e, null, false, false);
                return null;
            }
        }
        try {
            // These fields are sent on every request; Done carries currentBlock.doneOrNot.
            jsonObj.put("TextBlockRecvdId", TextBlockRecvdId);
            jsonObj.put("RetrieveTextBlockRecvd", needUpdateRecvd);
            jsonObj.put("TextSessionId", m_sessionId);
            jsonObj.put("TextBlockId", currentBlockId);
            jsonObj.put("Done", currentBlock.doneOrNot);
        } catch(JSONException e) {
            logExceptions(e, null, false, false);
            jsonObj = null;
        }
        return jsonObj;
    }
    
    /**
     * Linear search that returns the first block with a matching id, or null if none matches,
     * including after endTextSession.
     */
    public TextBlock getBlockFromId(int id) {
        for(TextBlock iter : blockList) {
            if(iter.textBlockId == id)
                return iter;
        }
        return null;
    }
    
    private void handlerForRecv(JSONObject jsonObj) {
        // A response for a block other than the current one is ignored. If TextBlockId cannot be
        // read as an int, textBlockId stays 0 and is compared as 0.
        if(jsonObj.isNull("TextBlockId") == false) {
            int textBlockId = 0;
            try {
                textBlockId = (int)jsonObj.getInt("TextBlockId");
            } catch(JSONException e) {
                logExceptions(e, null, false, false);
            }
            if(textBlockId != currentBlockId)
                return;
        }
        
        if(jsonObj.isNull("RecvdInfo") == false) {
            try {
                // NewerBlockCount is forwarded even when no RecvdData follows.
                if(jsonObj.getJSONObject("RecvdInfo").isNull("NewerBlockCount") == false) {
                    try {
                        m_delegate.newerCountUpdate(m_session, jsonObj.getJSONObject("RecvdInfo").getInt("NewerBlockCount"));
                    } catch(JSONException e) {
                        logExceptions(e, null, false, false);
                    }
                } if(jsonObj.getJSONObject("RecvdInfo").isNull("RecvdData")) {
                    return;
                }
                JSONObject recvdObj = jsonObj.getJSONObject("RecvdInfo").getJSONObject("RecvdData");
                // Only handle data newer than what was already received
                if(TextBlockRecvdId < recvdObj.getInt("TextBlockRecvdId")) {
                    // Example: stored id 4 and incoming 5 means the stored id becomes 5 and the
                    // data is applied; a later 5 is skipped. The id is stored before the block
                    // lookup, so data for an unknown block is dropped and not requested again.
                    TextBlockRecvdId = recvdObj.getInt("TextBlockRecvdId");
                    
                    if(recvdObj.isNull("TextBlockId")) {
                        return;
                    }
                    TextBlock newestBlock = null;
                    try {
                        // Received data may target any block still in blockList, not only the
                        // current one.
                        newestBlock = getBlockFromId(recvdObj.getInt("TextBlockId"));
                    } catch(JSONException e) {
                        logExceptions(e, null, false, false);
                        return;
                    }
                    if(newestBlock == null)
                        return;
                    if(recvdObj.isNull("TypedContent") == false) {
                        // Content and Mode must both be present; a missing key throws and skips
                        // the rest, including receiveNewUpdate.
                        newestBlock.p_content = recvdObj.getJSONObject("TypedContent").getString("Content");
                        newestBlock.mode = recvdObj.getJSONObject("TypedContent").getString("Mode");
                    }
                    if(recvdObj.isNull("ImageList") == false) {
                        JSONArray imageArray = recvdObj.getJSONArray("ImageList");
                        for(int i = 0; i < imageArray.length(); ++i) {
                            JSONObject obj = imageArray.getJSONObject(i);
                            int newImageId = obj.getInt("TextImageId");
                            // Each new provider image starts undownloaded at version 1. getImage
                            // runs only when addImage returns true, so TextBlock decides whether
                            // an id is accepted.
                            ImageObject imageObj = new ImageObject();
                            imageObj.finishDownload = false;
                            imageObj.ImageId = newImageId;
                            imageObj.needUpdate = false;
                            imageObj.deviceVersionId = 1;
                            if (newestBlock.addImage(TextBlock.TextSessionSide.Provider, imageObj)){
                            	getImage(newestBlock, newImageId);
                            }
                        }
                    }
                    if(recvdObj.isNull("AudioList") == false) {
                        JSONArray audioArray = recvdObj.getJSONArray("AudioList");
                        for(int i = 0; i < audioArray.length(); ++i) {
                            JSONObject obj = audioArray.getJSONObject(i);
                            int newAudioId = obj.getInt("TextAudioId");
                            // Same pattern as images, with TextAudioId and getAudio.
                            AudioObject audioObj = new AudioObject();
                            audioObj.finishDownload = false;
                            audioObj.AudioId = newAudioId;
                            audioObj.needUpdate = false;
                            audioObj.deviceVersionId = 1;
                            if(newestBlock.addAudio(TextBlock.TextSessionSide.Provider, audioObj)){
                                getAudio(newestBlock, newAudioId);
                            }
                        }
                    }
                    // Called once per accepted RecvdData after all lists are processed; downloads
                    // report later through finishDownload.
                    m_delegate.receiveNewUpdate(m_session, newestBlock);
                }
            } catch(JSONException e) {
                logExceptions(e, null, false, false);
                return;
            }
        }
    }

    /**
     * Only the block id is carried into the response, and updateImage looks the block up again. On
     * HONEYCOMB and later, THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of
     * on AsyncTask's serial default executor.
     */
    private void getImage(final TextBlock block, final int ImageId) {
        new Thread(new Runnable() {
                @Override
                public void run() {
                    final int blockId = block.textBlockId;
                    String url = m_serviceUrl + "Provider/Text/Image/" + String.valueOf(ImageId) + "?Thumb=N";
                    WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
                            @Override
                            public void onResponseAPICommunication(int httpErrorCode, String responseString) {
                                // Non-200 responses and bodies that do not parse are dropped
                                // without retry, so the image stays marked not downloaded.
                                switch(httpErrorCode ) {
                                    case 200:
                                        JSONObject jsonObj = null;
                                        JSONBuilder jsonBuilder = new JSONBuilder(m_context);
                                        jsonObj = (JSONObject)jsonBuilder.parseStringToJSON(responseString);
                                        if(jsonObj != null && jsonObj.isNull("TextImageId") == false) {
                                            try {
                                                updateImage(blockId,(int) jsonObj.getInt("TextImageId"), jsonObj.getJSONObject("ImageObject"));
                                            } catch(JSONException e ) {
                                             	logExceptions(e, null, false, false);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            @Override
                            public void onError(String error) {
                            	WeyiLoggingHandler.getInstance().sendLogToHandler("getImage onError: " + error, 'e', "Weyi-TextSession....", true);
                            }
                            @Override
                            public void onProgressIncrement(int incValue) {
                            }
                        }, APIRequestMethod.GET, url, true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                    	task.execute();
                    }
                }
                
            }).start();
    }
    
    /**
     * Returns quietly if the block is gone, for example after endTextSession, so no finishDownload
     * is sent.
     */
    private void updateImage(int blockId, int imageId, JSONObject imageObject) {
        TextBlock containBlock = getBlockFromId(blockId);
        if(containBlock == null)
            return;
        containBlock.updateImage(imageId, imageObject);
        m_delegate.finishDownload(m_session, containBlock);
    }
    
    /**
     * Mirrors getImage for the audio endpoint, with the result matched by block id in updateAudio.
     */
    private void getAudio(final TextBlock block, final int AudioId) {
        new Thread(new Runnable() {
                @Override
                public void run() {
                    final int blockId = block.textBlockId;
                    String url = m_serviceUrl + "Provider/Text/Audio/" + String.valueOf(AudioId);
                    WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
                            @Override
                            public void onResponseAPICommunication(int httpErrorCode, String responseString) {
                                switch(httpErrorCode) {
                                    case 200:
                                        JSONObject jsonObj = null;
                                        JSONBuilder jsonBuilder = new JSONBuilder(m_context);
                                        jsonObj = (JSONObject)jsonBuilder.parseStringToJSON(responseString);
                                        if(jsonObj != null && jsonObj.isNull("TextAudioId") == false) {
                                            try {
                                                updateAudio(blockId,(int)jsonObj.getInt("TextAudioId"), jsonObj.getJSONObject("AudioObject"));
                                            } catch(JSONException e ) {
                                            	logExceptions(e, null, false, false);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            @Override
                            public void onError(String error) {
                            	WeyiLoggingHandler.getInstance().sendLogToHandler("getAudio onError: " + error, 'e', "Weyi-TextSession....", true);
                            }
                            @Override
                            public void onProgressIncrement(int incValue) {
                            }
                        }, APIRequestMethod.GET, url, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                    	task.execute();
                    }
                }
                
            }).start();
    }
    /**
     * Returns quietly if the block is no longer in blockList; otherwise it merges the audio and
     * reports finishDownload.
     */
    private void updateAudio(int blockId, int audioId, JSONObject audioObject) {
        TextBlock conatainBlock = getBlockFromId(blockId);
        if(conatainBlock == null)
            return;
        conatainBlock.updateAudio(audioId, audioObject);
        m_delegate.finishDownload(m_session, conatainBlock);
    }
    
    /**
     * Closes the current block. The pause is set before the request, so no poll sends data for
     * this block while the close is in flight.
     */
    public void finishABlock(){
        pauseForUpdate = true;
        currentBlock.finishThisBlock();
        // Passing false sends RetrieveTextBlockRecvd as false; the response is read only for the
        // new block's TextBlockId.
        JSONObject jsonObj = packUpInfo(false);
        if(jsonObj == null)
            return;
        
        String url = m_serviceUrl + "Provider/Text/BlockData";
        
        WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
                @Override
                public void onResponseAPICommunication(int httpErrorCode, String responseString) {
                    switch(httpErrorCode)
                    {
                        case 200:
                            // Each outcome of this request clears the pause, so polling resumes.
                            // On success, later polls target the new block.
                            pauseForUpdate = false;
                            JSONBuilder jsonBuilder = new JSONBuilder(m_context);
                            JSONObject retrieveJson = (JSONObject)jsonBuilder.parseStringToJSON(responseString);
                            if(retrieveJson != null && retrieveJson.isNull("TextBlockId") == false) {
                                try{
                                    startNewBlock((int)retrieveJson.getInt("TextBlockId"));
                                } catch(JSONException e) {
                                	logExceptions(e, null, false, false);
                                }
                            } else {
                                // A 200 response without TextBlockId is treated as a failed close,
                                // and the current block stays active.
                                m_delegate.TextBlockClosedFailed();
                            }
                            break;
                        default:
                            pauseForUpdate = false;
                            m_delegate.TextBlockClosedFailed();
                            break;
                    }
                }
                @Override
                public void onError(String error) {
                	WeyiLoggingHandler.getInstance().sendLogToHandler("finishABlock onError: " + error, 'e', "Weyi-TextSession....", true);
                    pauseForUpdate = false;
                    m_delegate.TextBlockClosedFailed();
                }
                @Override
                public void onProgressIncrement(int incValue) {
                }
            }, APIRequestMethod.POST, url, true);
        task.setData(jsonObj);
        task.execute();
    }
    
    /**
     * Clearing blockList makes later received data and finished downloads find no block, so they
     * are dropped.
     */
    public void endTextSession() {
    	finish = true;
    	blockList.clear();
    }
    
	/**
	 * All calls here pass null, which takes the first branch and logs e.getMessage(). Non-blank
	 * extraInfo replaces the message, or is appended after it when appendExtra is true.
	 */
	private void logExceptions(Exception e, String extraInfo, boolean appendExtra, boolean fatal){
		if (extraInfo == null || extraInfo.equalsIgnoreCase("") || extraInfo.equalsIgnoreCase(" "))
		{
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-TextSession....", true);
		}
		else
		{
			if (appendExtra == false){
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + extraInfo, 'e', "Weyi-TextSession....", true);
			}else{
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + extraInfo, 'e', "Weyi-TextSession....", true);
			}
		}

        // Every call also sends an exception hit whose description omits the message and
        // extraInfo, with setFatal taken from fatal.
        mTracker.send(new HitBuilders.ExceptionBuilder()
        .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
        .setFatal(fatal)
        .build());
	}
}
