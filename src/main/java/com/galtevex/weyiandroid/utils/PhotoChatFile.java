/*
 * Each time the bubble lays out its files, chooses between a gallery-icon placeholder and a
 * centre-cropped thumbnail of the stored bitmap. setImage only stores the bitmap; a view that was
 * already added keeps what it showed until addFileToLayout runs again. Tapping a thumbnail hands
 * the full bitmap to showImage on whichever screen reference is set, trying the text chat first.
 */
package com.galtevex.weyiandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtevex.weyiandroid.DPTTextChatActivity;
import com.galtevex.weyiandroid.TextChatActivity;

/**
 * An image in a chat bubble. Without an image (download pending) it shows a placeholder; with
 * one, a thumbnail that opens the full image in the screen that made it (one of the two is set).
 */
public class PhotoChatFile extends ChatFile {

    public int imageId;

    private Bitmap fullImage;
    private TextChatActivity textFragment;
    private DPTTextChatActivity dptFragment;

    public PhotoChatFile(String name, Context context, TextChatActivity textFragment, DPTTextChatActivity dptFragment) {
        super(name, context);
        this.textFragment = textFragment;
        this.dptFragment = dptFragment;
    }

    @Override
    public String getType() {
        return "photo";
    }

    public void setImage(Bitmap image) {
        fullImage = image;
    }

    public Bitmap getfullImage() {
        return fullImage;
    }

    @Override
    public void addFileToLayout(ViewGroup layout, Context context) {
        int size = fileViewSize(context);
        ImageView thumb = new ImageView(context);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(size, size);
        lp.setMargins(4, 4, 4, 4);
        thumb.setLayoutParams(lp);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (fullImage == null) {
            // The placeholder gets no click listener, so tapping it does nothing.
            thumb.setImageResource(android.R.drawable.ic_menu_gallery);
        } else {
            // extractThumbnail crops the centre to size by size pixels, e.g. 60dp at density 2
            // gives 120.
            thumb.setImageBitmap(ThumbnailUtils.extractThumbnail(fullImage, size, size));
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bitmap is read at click time, so a later setImage changes which image
                    // opens.
                    if (textFragment != null) {
                        textFragment.showImage(fullImage);
                    } else if (dptFragment != null) {
                        dptFragment.showImage(fullImage);
                    }
                }
            });
        }
        layout.addView(thumb);
    }
}
