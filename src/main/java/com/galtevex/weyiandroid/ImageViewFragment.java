/*
 * Shows a bitmap full-screen inside a dialog. A tap on the image closes the dialog, and a long
 * press reveals a confirmation bar whose save button writes the bitmap to the device gallery
 * through CapturePhotoUtils. The caller must assign the public m_image field before the view is
 * created, or the fragment dismisses itself. onCreateDialog records the analytics screen view and
 * builds a title-less, black, full-size dialog. onDetach clears a child fragment manager field on
 * the support Fragment by reflection.
 */
package com.galtevex.weyiandroid;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.CapturePhotoUtils;
import com.galtevex.weyiandroid.utils.MyImageView;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

public class ImageViewFragment extends DialogFragment {

    private MyImageView m_imageView;
    private Button cancel_btn, save_btn;
    private TextView confirmation_tv;
    private LinearLayout ll_confirmation;
    /**
     * Assigned directly by the caller; the save button passes this same reference to
     * CapturePhotoUtils.
     */
    public Bitmap m_image;
    private Tracker mTracker;
    private String screenName = "ImageView";
    /**
     * Combined with screenName into the analytics screen name "DialogFragment~ImageView".
     */
    private String screenType = "DialogFragment~";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflated with attachToRoot false; the returned view becomes the fragment's view, and the
        // DialogFragment shows it in the dialog from onCreateDialog.
        RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.fragment_image_view, container, false);
        m_imageView = (MyImageView)v.findViewById(R.id.fragmentImageView);
        ll_confirmation = (LinearLayout)v.findViewById(R.id.imagecapture_confirmation_layout);

        cancel_btn = (Button)v.findViewById(R.id.imagecapture_cancel_btn);
        cancel_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)));
        save_btn = (Button)v.findViewById(R.id.imagecapture_save_btn);
        save_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.save_button)));

        // Restored by the system without the caller's bitmap, the dialog has nothing to show or
        // save. It stops being a dialog first: dismissing drops the dialog that onActivityCreated fills.
        if (m_image == null) { setShowsDialog(false); dismissAllowingStateLoss(); return v; }

        m_imageView.setImageBitmap(m_image);

        m_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        m_imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Only shows the save and cancel bar; nothing is written until save_btn is
                // pressed.
                ll_confirmation.setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so the view's click listener,
                // which dismisses, does not run when the finger lifts.
                return true;
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
                dismiss();
                // The bar is hidden after dismiss(), so it starts hidden again if the view is
                // shown once more.
                ll_confirmation.setVisibility(View.GONE);
            }
        });

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Saved to Gallery", Toast.LENGTH_SHORT).show();
                WeyiLoggingHandler.getInstance().sendLogToHandler("ImageViewFragment Long Touch", 'd', null, false);

                // Title and description get the same string; the dialog stays open and only the
                // bar is hidden, so the user can keep viewing the image.
                CapturePhotoUtils.insertImage(getActivity().getContentResolver(), m_image, "WEYI Image Capture", "WEYI Image Capture");
                ll_confirmation.setVisibility(View.GONE);

            }
        });



        return v;
    }

    /**
     * Analytics and the default exception handler are set up here, once per dialog creation, and
     * the handler chains onto whatever default was installed before.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        //Enable Google Analytics
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        //Catch extraneous errors not caught by try/catch
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        //Set ScreenName for Analytics
        mTracker.setScreenName(screenType+screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        RelativeLayout v = new RelativeLayout(getActivity());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // The no-title feature is requested before setContentView, which the platform requires for
        // requestWindowFeature to take effect.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(v);
        // Opaque black window background (alpha ff) behind the image; setLayout makes the window
        // fill the screen in both directions.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onDetach(){

        super.onDetach();

        try{

            // Two getSuperclass steps go from this class through DialogFragment to the support
            // Fragment, where the field is declared; changing this class's parent changes which
            // class gets searched.
            Field f = ImageViewFragment.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);

        }catch (NoSuchFieldException e){
            // A missing field or denied access is rethrown as an unchecked exception, so a support
            // library without this field makes every detach throw.
            throw new RuntimeException(e);
        }catch (IllegalAccessException e){
            throw new RuntimeException(e);
        }

    }

    //////////////////////////////////////////////////////////////////////////////////
    //Logging Functions
    //////////////////////////////////////////////////////////////////////////////////
    /**
     * logExceptions
     * @param e
     * @param message
     * @param contPrevException (true - continue logging onto previous Error
     *                          false - alert to new error)
     * @param isFatal - is this a fatal exception (true - yes
     *                  false - not)
     * Function which decides which action to take in response to an Exception thrown.
     */
    private void logExceptions(Exception e, String message, boolean contPrevException, boolean isFatal){
        // Blank means null, empty or a single space, and only the exception's message is logged
        // then; otherwise contPrevException chooses the message alone or the exception message
        // plus a "(CONT): " line.
        if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")){
            if (!contPrevException)
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + message, 'e', "Weyi-ImageViewFragmt", true);
            else
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-ImageViewFragmt", true);
        } else
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-ImageViewFragmt", true);

        // Requires mTracker, which is set only in onCreateDialog, so this works only after the
        // dialog has been created.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(isFatal)
                .build());
    }
}
