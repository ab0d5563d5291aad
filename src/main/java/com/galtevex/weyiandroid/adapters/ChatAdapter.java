/*
 * Feeds ChatBubble messages into a chat list. Each row shows the user and provider texts, a time
 * line, both avatars and two flow layouts of attached files. The adapter keeps its own messageList
 * beside ArrayAdapter's storage, and count and lookup read only that list. Each bind builds
 * per-row gesture detectors: touching a bubble copies its text into the shared m_str field. A long
 * press then copies m_str to the clipboard, and a double tap passes it to whichever chat screen
 * was given to the constructor. Rows report themselves disabled, so the list itself handles no row
 * clicks.
 */
package com.galtevex.weyiandroid.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevex.weyiandroid.DPTTextChatActivity;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.TextChatActivity;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.ChatBubble;
import com.galtevex.weyiandroid.utils.FlowLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<ChatBubble> implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
    private TextView userText;
    private TextView providerText;
    private CircleImageView userImageView;
    private CircleImageView providerImageView;
    /**
     * Flag read through getPicture; every getView call sets it to true via setPicture.
     */
    private boolean growPicture;
    private LinearLayout layout;
    private GestureDetectorCompat mDetector;
    private Context m_context;
    private TextChatActivity textFragment;
    private DPTTextChatActivity dptTextFragment;
    private ChatBubble m_bubble;
    private final int PICTURE_HEIGHT = 53;
    private final int PICTURE_LMARGIN = 15;
    private final int PICTURE_RMARGIN = 23;
    private final int PICTURE_TMARGIN = 38;
    private final int PICTURE_BMARGIN = 0;
    /**
     * The minimum and maximum avatar heights are exposed through getMinPictureHeight and
     * getMaxPictureHeight.
     */
    private final int MIN_PICTURE_HEIGHT = 53;
    private final int MAX_PICTURE_HEIGHT = 69;

    /**
     * The adapter's own copy of the bubbles: add appends here and to the ArrayAdapter, while
     * getCount and getItem read only this list, so bubbles inserted any other way are not counted.
     */
    private List<ChatBubble> messageList = new ArrayList<ChatBubble>();
    /**
     * Text of the bubble touched most recently, shared by all rows; the gesture callbacks read it,
     * so they act on whichever bubble received the last touch.
     */
    private String m_str = "";

    /**
     * Only one of the two chat screens is set per adapter and the other stays null; the double-tap
     * handlers call whichever one is non-null.
     */
    public ChatAdapter(Context context, int textViewResourceId, DPTTextChatActivity fragment) {
        super(context, textViewResourceId);
        this.m_context = context;
        this.dptTextFragment = fragment;
    }

    /**
     * Passing a TextChatActivity also turns on the localized hints set in getView.
     */
    public ChatAdapter(Context context, int textViewResourceId, TextChatActivity fragment) {
        super(context, textViewResourceId);
        this.m_context = context;
        this.textFragment = fragment;
    }

    @Override
    public void add(ChatBubble object) {
        messageList.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.messageList.size();
    }

    @Override
    public ChatBubble getItem(int index) {
        return this.messageList.get(index);
    }

    /**
     * Linear scan that returns the first bubble whose block has the given textBlockId, or null
     * when none matches; every bubble's block must be non-null.
     */
    public ChatBubble getItemFromId(int id) {
        for(ChatBubble bubble:messageList){
            if(bubble.block.textBlockId == id)
                return bubble;
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when there is one. All children are looked up again below, so
        // the fields userText, providerText, layout and the image views always point at the last
        // bound row.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.chat_bubble_layout, parent, false);
        }

        layout = (LinearLayout) row.findViewById(R.id.user_bubble_layout);
        final ChatBubble bubble = getItem(position);
        userText = (TextView) row.findViewById(R.id.user_bubble_text);

        userText.setText(bubble.userMessage);
        // Hints come from the UI string table and show only while the bubble text is empty, and
        // only for the TextChatActivity variant.
        if(textFragment != null) {
            userText.setHint(WeyiUIElementHandler.getInstance().stringForKey("Chat_2"));
        }

        providerText = (TextView) row.findViewById(R.id.provider_bubble_text);
        providerText.setText(bubble.providerMessage);
        if(textFragment != null) {
            providerText.setHint(WeyiUIElementHandler.getInstance().stringForKey("Chat_1"));
        }
        // A fresh detector is built on every bind; its long-press callback shows a toast and
        // copies m_str to the clipboard.
        final GestureDetectorCompat currentDetectorProvider = new GestureDetectorCompat(m_context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press copies the text.
                Toast.makeText(m_context, "Text has been copied to clipboard.", Toast.LENGTH_LONG).show();
                // API levels below 11 offer only the older text ClipboardManager; newer levels get
                // a labelled ClipData set as the primary clip.
                if(Build.VERSION.SDK_INT<11) { //If we target (versionSDK<11)
                    android.text.ClipboardManager clipboard =
                            (android.text.ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(m_str);
                } else {
                    ClipboardManager clipboard =
                            (ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", m_str); //(label, text)
                    clipboard.setPrimaryClip(clip);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

        });
        // A double tap hands the touched text to the chat screen; returning false leaves the event
        // unconsumed by the detector.
        currentDetectorProvider.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {

                if(textFragment != null) {
                    textFragment.showText(m_str);
                }
                if(dptTextFragment != null) {
                    dptTextFragment.showText(m_str);
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        });

        // Same as the provider detector, but for the user bubble, with the same clipboard and
        // double-tap behaviour.
        final GestureDetectorCompat currentDetectorUser = new GestureDetectorCompat(m_context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press copies the text.
                Toast.makeText(m_context, "Text has been copied to clipboard.", Toast.LENGTH_LONG).show();
                if(Build.VERSION.SDK_INT<11) { //If we target (versionSDK<11)
                    android.text.ClipboardManager clipboard =
                            (android.text.ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(m_str);
                } else {
                    ClipboardManager clipboard =
                            (ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", m_str); //(label, text)
                    clipboard.setPrimaryClip(clip);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        });
        currentDetectorUser.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {

                if(textFragment != null) {
                    textFragment.showText(m_str);
                }
                if(dptTextFragment != null) {
                    dptTextFragment.showText(m_str);
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        });
        // Sets m_str before forwarding the event, so the detector callbacks fired during this
        // gesture read this bubble's provider text; empty text skips detection. Returning true
        // claims the whole touch sequence, and the detector needs to see it from DOWN through UP
        // to recognise a long press or a double tap.
        providerText.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {

                if(bubble.providerMessage!=null){
                m_str = bubble.providerMessage;}
                else{
                    m_str = "";
                }
                if(!m_str.equalsIgnoreCase(""))
                    currentDetectorProvider.onTouchEvent(event);
                return true;
            }
        });
        // Works like the provider listener, but a null user message stores null in m_str, so the
        // check below guards against both null and empty text.
        userText.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {

                if(bubble.userMessage!=null){
                m_str = bubble.userMessage;}
                else{
                    m_str=null;
                }
                if(m_str != null && !m_str.equalsIgnoreCase(""))
                    currentDetectorUser.onTouchEvent(event);

                return true;
            }
        });

        TextView timeData = (TextView) row.findViewById(R.id.time_bubble_text);
        // The bubble's mode string fills the time label.
        timeData.setText(bubble.mode);
        providerImageView = (CircleImageView) row.findViewById(R.id.provider_img);
        userImageView = (CircleImageView) row.findViewById(R.id.userPicture);
        // Images are set only when present, so a recycled row whose bubble has no image keeps the
        // previous row's bitmap.
        if (bubble.userImage != null) {
            userImageView.setImageBitmap(bubble.userImage);
        }
        if (bubble.providerImage != null) {
            providerImageView.setImageBitmap(bubble.providerImage);
        }

        FlowLayout storage = (FlowLayout) row.findViewById(R.id.files_layout);
        // Both file layouts are cleared first so a recycled row drops the attachments of the
        // bubble it showed before; setUpUserFiles then fills them for this bubble.
        storage.removeAllViews();

        FlowLayout providerStorage = (FlowLayout)row.findViewById(R.id.provider_files_layout);
        providerStorage.removeAllViews();

        bubble.setUpUserFiles(storage, providerStorage, getContext());

        // Resets growPicture to true on every bind.
        setPicture(true);

            return row;

    }

    public void setPicture(boolean b) {
        growPicture = b;
    }

    public int getMinPictureHeight(){
        return MIN_PICTURE_HEIGHT;
    }

    public int getMaxPictureHeight(){
        return MAX_PICTURE_HEIGHT;
    }

    public boolean getPicture() {
        return growPicture;
    }

    /**
     * Returns null when the bytes are not a decodable image; a null array throws when its length
     * is read.
     */
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float v, float v1) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {

        textFragment.showText(m_str);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    /**
     * Returning false here and in areAllItemsEnabled makes every row non-selectable, so taps reach
     * only the bubble touch listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
