package com.galtevex.weyiandroid.libs;

import java.util.ArrayList;

/**
 * One block of a DPT text request: the client's text and media, plus the provider's answer.
 * response_content and both lists stay null until something is set.
 */
public class DPTTextBlock {
    public int dpttextBlockId;
    public String content;
    public String response_content;
    public ArrayList<ImageObject> user_image_list;
    public ArrayList<AudioObject> user_audio_list;
}
