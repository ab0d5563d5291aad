/*
 * Holds one chat exchange's text, timestamp, layout parameters and images, plus two lists of
 * attached files, one for the user side and one for the provider side. Provider files are found,
 * removed or fetched by id. The id means imageId for PhotoChatFile and audioId for AudioChatFile,
 * chosen by an isPhoto flag. setUpUserFiles then draws both lists into the layouts it is given.
 */
package com.galtevex.weyiandroid.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.utils.AudioChatFile;
import com.galtevex.weyiandroid.utils.ChatFile;
import com.galtevex.weyiandroid.utils.PhotoChatFile;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

public class ChatBubble {
    public String userMessage;
    public String providerMessage;
    public String currentTime;
    public ViewGroup.LayoutParams layoutParams;
    public ViewGroup.LayoutParams providerPictureParams;
    public TextBlock block;
    public String mode;
    public int BlockId;
    public Bitmap providerImage;
    public Bitmap userImage;
    public ArrayList<ChatFile> userFiles;
    public ArrayList<ChatFile> providerFiles;
    /**
     * Starts with an empty provider message and empty file lists, so the count methods return 0
     * rather than failing.
     */
    public ChatBubble(String message) {
        userMessage = message;
        providerMessage = "";
        providerPictureParams = null;
        userFiles = new ArrayList<ChatFile>();
        providerFiles = new ArrayList<ChatFile>();
    }
    /**
     * The isPhoto flag picks which class and which id field to match. The exact getClass
     * comparison means subclasses of either file type never match.
     */
    public boolean containsProviderFile(int identifier, boolean isPhoto){
        if(isPhoto){
            for(ChatFile file: providerFiles){
                if(file.getClass() == PhotoChatFile.class){
                    PhotoChatFile photo = (PhotoChatFile) file;
                    if(photo.imageId == identifier){
                        return true;
                    }

                }
            }
            return false;
        }else{
            for(ChatFile file: providerFiles){
                if(file.getClass() == AudioChatFile.class){
                    AudioChatFile audio = (AudioChatFile) file;
                    if(audio.audioId == identifier){
                        return true;
                    }

                }
            }
            return false;
        }
    }
    /**
     * Removes only the first match. Returning straight after remove keeps the for-each loop from
     * using its iterator again, which would throw ConcurrentModificationException.
     */
    public void removeProviderFile(int identifier, boolean isPhoto){
        if(isPhoto){
            for(ChatFile file: providerFiles){
                if(file.getClass() == PhotoChatFile.class){
                    PhotoChatFile photo = (PhotoChatFile) file;
                    if(photo.imageId == identifier){
                        providerFiles.remove(file);
                        return;
                    }
                }
            }
        }else{
            for(ChatFile file: providerFiles){
                if(file.getClass() == AudioChatFile.class){
                    AudioChatFile audio = (AudioChatFile) file;
                    if(audio.audioId == identifier){
                        providerFiles.remove(file);
                        return;
                    }
                }
            }
        }
    }
    /**
     * Photos stay in the list when fetched, but a fetched audio file is also removed, so a second
     * call for the same audio id returns null.
     */
    public ChatFile getProviderFile(int identifier, boolean isPhoto){
        if(isPhoto){
            for(ChatFile file: providerFiles){
                if(file.getClass() == PhotoChatFile.class){
                    PhotoChatFile photo = (PhotoChatFile) file;
                    if(photo.imageId == identifier){
                        return file;
                    }
                }
            }
            return null;
        }else{
            for(ChatFile file: providerFiles){
                if(file.getClass() == AudioChatFile.class){
                    AudioChatFile audio = (AudioChatFile) file;
                    if(audio.audioId == identifier){
                        // Audio files are taken out of the list when fetched
                        providerFiles.remove(file);
                        // Returning straight after remove avoids the iterator failure described
                        // for removeProviderFile.
                        return file;
                    }
                }
            }
            return null;
        }
    }
    /**
     * Renders both lists in list order, user files into userFileLayout and provider files into
     * providerFileLayout. Files are dispatched by getType, so a file whose type is neither audio
     * nor photo is skipped.
     */
    public void setUpUserFiles(ViewGroup userFileLayout, ViewGroup providerFileLayout, Context context){
        for(int z = 0; z< userFiles.size(); z++){
            ChatFile file = userFiles.get(z);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(file.getType().equals("audio")) {
                AudioChatFile newAudio = (AudioChatFile) file;
                newAudio.addFileToLayout(userFileLayout, context);
            }
            if(file.getType().equals("photo")){
                PhotoChatFile newpicture = (PhotoChatFile)file;
                newpicture.addFileToLayout(userFileLayout,context);
            }
        }
        for(int z = 0; z< providerFiles.size(); z++){
            ChatFile file = providerFiles.get(z);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(file.getType().equals("audio")) {
                AudioChatFile newAudio = (AudioChatFile) file;
                newAudio.addFileToLayout(providerFileLayout, context);
            }
            if(file.getType().equals("photo")){
                PhotoChatFile newPicture = (PhotoChatFile)file;
                newPicture.addFileToLayout(providerFileLayout, context);
            }
        }
    }
    public void addUserFile(ChatFile file){
        userFiles.add(file);
    }
    public int getUserFileCount(){
        return userFiles.size();
    }

    public void addProviderFile(ChatFile file){
        providerFiles.add(file);
    }
    public int getProviderFileCount(){
        return providerFiles.size();
    }
    /**
     * Picks the message the same way as AudioConferenceManager's logger, but uses its own tag and
     * sends no analytics hit.
     */
    private void logExceptions(Exception exception, String description, boolean debugonly, boolean fatal) {
        if (description == null || description.equalsIgnoreCase("") || description.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage(), 'e', "Weyi-ChatBubble.....", true);
        } else {
            if (!debugonly) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + description, 'e', "Weyi-ChatBubble.....", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage() + "\n(CONT): " + description, 'e', "Weyi-ChatBubble.....", true);
            }
        }
    }
}
