/*
 * Holds one exchange block of a text session, keeping the client's text and media (m_ fields)
 * apart from the provider's (p_ fields). Client images and audio are added locally, then drained
 * into JSON arrays for sending, and the needUpdate flag makes sure each item is reported once.
 * Provider media arrive by id, with duplicates refused, and updateImage or updateAudio fill in
 * their content once it is downloaded. clientDone tracks the client side and doneOrNot tracks the
 * whole block.
 */
package com.galtevex.weyiandroid.libs;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextBlock {
    public String m_content;    // client side
    public String p_content;   // provider side
    public ArrayList<ImageObject> m_imageList;
    public ArrayList<AudioObject> m_audioList;
    public ArrayList<ImageObject> p_imageList;
    public ArrayList<AudioObject> p_audioList;
    public int textBlockId;
    public int SessionId;
    public String mode;
    public boolean doneOrNot = false;
    public boolean clientDone = false;

    public enum TextSessionSide{
        Client,
        Provider
    }

    /**
     * Starts with empty strings and empty lists rather than nulls, so content can be read and
     * lists iterated at once.
     */
    public TextBlock(int id, int sessionId){
        textBlockId = id;
        SessionId = sessionId;
        doneOrNot = false;
        clientDone = false;
        m_content="";
        p_content="";
        m_imageList = new ArrayList<ImageObject>();
        m_audioList = new ArrayList<AudioObject>();
        p_imageList = new ArrayList<ImageObject>();
        p_audioList = new ArrayList<AudioObject>();
    }

    /**
     * Collects only client images whose needUpdate is set, packs each one with DeviceImageSendId,
     * TextImageId and ImageObject, and clears the flag so the next call skips it. Returns null
     * rather than an empty array when nothing is pending or a JSONException occurs; after an
     * error, flags already cleared stay cleared.
     */
    public JSONArray getImageListNeedUpdate(){
        JSONArray imageList = new JSONArray();
        JSONObject imageObject;
        try {
            for (ImageObject obj : m_imageList) {
                if (obj.needUpdate == true) {
                    imageObject = new JSONObject();
                    imageObject.put("DeviceImageSendId", obj.deviceVersionId);
                    imageObject.put("TextImageId", obj.ImageId);
                    imageObject.put("ImageObject", obj.imageObject);
                    imageList.put(imageObject);
                    obj.needUpdate = false;
                }
            }
            if (imageList.length() == 0) {
                imageList = null;
            }
        }
        catch(JSONException e){
            logExceptions(e,null,false,false);
            imageList = null;
        }

        return imageList;
    }

    /**
     * Audio version of getImageListNeedUpdate, with keys DeviceAudioSendId, TextAudioId and
     * AudioObject and the same null result when nothing is pending or an error occurs.
     */
    public JSONArray getAudioListNeedUpdate(){
        JSONArray audioList = new JSONArray();
        JSONObject audioObject;
        try {
            for (AudioObject obj : m_audioList) {
                if (obj.needUpdate == true) {
                    audioObject = new JSONObject();
                    audioObject.put("DeviceAudioSendId", obj.deviceVersionId);
                    audioObject.put("TextAudioId", obj.AudioId);
                    audioObject.put("AudioObject", obj.audioObject);
                    audioList.put(audioObject);
                    obj.needUpdate = false;
                }
            }
            if (audioList.length() == 0) {
                audioList = null;
            }
        }catch(JSONException e) {
            logExceptions(e,null,false,false);
            audioList = null;
        }
        return audioList;
    }

    /**
     * Client images are appended with no check. A provider image is refused with false if one with
     * the same ImageId already exists, so a repeated delivery is ignored.
     */
    public boolean addImage(TextSessionSide side, ImageObject obj){
        if(side == TextSessionSide.Client){
            m_imageList.add(obj);
        }
        else{
            for(ImageObject item:p_imageList){
                if(item.ImageId == obj.ImageId){
                    return false;
                }
            }
            p_imageList.add(obj);
        }
        return true;
    }

    /**
     * Follows addImage: a duplicate provider AudioId returns false, and client audio is always
     * accepted.
     */
    public boolean addAudio(TextSessionSide side, AudioObject obj){
        if(side == TextSessionSide.Client){
            m_audioList.add(obj);
        }
        else{
            for(AudioObject item:p_audioList){
                if(item.AudioId == obj.AudioId)
                    return false;
            }
            p_audioList.add(obj);
        }
        return true;
    }

    public void setM_content(String content){
        this.m_content = content;
    }

    public void setP_content(String content){
        this.p_content = content;
    }

    public void clientFinish(){clientDone = true;}

    public void finishThisBlock(){
        doneOrNot = true;
    }

    /**
     * Fills in the content of the first provider image with this id and marks it downloaded. An
     * unknown id changes nothing, and client images are never searched.
     */
    public void updateImage(int imageID, JSONObject obj){
        for(ImageObject item:p_imageList){
            if(item.ImageId == imageID){
                item.imageObject = obj;
                item.finishDownload = true;
                break;
            }
        }
    }

    /**
     * Does for provider audio what updateImage does for provider images.
     */
    public void updateAudio(int audioID, JSONObject obj){
        for(AudioObject item:p_audioList){
            if(item.AudioId == audioID){
                item.audioObject = obj;
                item.finishDownload = true;
                break;
            }
        }
    }

    /**
     * A null or blank cont logs the exception message, abandon false logs cont alone, and abandon
     * true logs both. Nothing is sent to analytics from here.
     */
    private void logExceptions(Exception e, String cont, boolean abandon, boolean crashed){
        if(cont == null || cont.equalsIgnoreCase("") || cont.equalsIgnoreCase(" "))
             WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + e.getMessage(),'e',"Weyi-TextBlock......",true);
        else if(!abandon)
             WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + cont,'e',"Weyi-TextBlock......",true);
        else
             WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + e.getMessage() + "\n(CONT): " + cont,'e',"Weyi-TextBlock......",true);
     }
}
