/*
 * Shows the image named by the "Uri" intent extra in a CropView and returns to the caller when the
 * user saves. onResume hides the toolbar's left button and wires the rotate, crop and save image
 * buttons. Save finishes with RESULT_OK and an intent that carries no data, while the left toolbar
 * button finishes with RESULT_CANCELED. The system back key is ignored.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.CropView;

public class CropImageActivityAlternate extends CustomActionBarActivity{

	private Context mContext;
	private Tracker mTracker;
	private DataController dataController;

	private int toolbarHeight;
	private ImageButton rotate_btn;
	private ImageButton crop_btn;
	private CropView cropView;
	private ImageButton save_btn;
	/**
	 * Parsed from the "Uri" string extra; if the intent has no extras, it keeps its earlier value
	 * (null the first time), and that value still goes to setImageURI.
	 */
	private  Uri imageUri;

	private String screenType = "Activity~";
	private String screenName = "CropImage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// The new handler receives the default handler that was installed before it, together with
		// the tracker and application context.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
				mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		mContext = getApplicationContext();
		dataController = new DataController(mContext,this);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_crop_image;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set screen name.
		mTracker.setScreenName(screenType+screenName);

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The string table is loaded only when empty, from the file named after the system
		// language code plus ".json".
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dataController.getSystemLanguageCode()+".json");
		}

		setToolbar();
		setView();
		setToolbarListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The back key does nothing, so the only shown ways out are the save button and the left
	 * toolbar button's cancel action.
	 */
	@Override
	public void onBackPressed(){}

	private void setToolbar(){
		toolbarHeight = getToolbarHeight();

		// Hides the left toolbar button, although setToolbarListeners still attaches a cancel
		// action to it on every resume.
		hideLeftToolbarBtn();
	}

	private void setView() {
		Bundle extras =  getIntent().getExtras();
		if	(extras != null)
			imageUri = Uri.parse(extras.getString("Uri"));

		cropView = (CropView) findViewById(R.id.cropimage_cropview);

		cropView.setImageURI(imageUri);

		rotate_btn = (ImageButton) findViewById(R.id.cropimage_rotate_btn);
		// These listeners are set again on each resume, and each replaces the earlier one, because
		// a view holds a single click listener.
		rotate_btn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onRotateClick();
					}
				});

		save_btn = (ImageButton) findViewById(R.id.cropimage_save_btn);
		save_btn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSaveClick();
					}
				});

		crop_btn = (ImageButton) findViewById(R.id.cropimage_crop_btn);
		crop_btn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCropClick();
					}
				});
	}

	private void setToolbarListeners(){
		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Cancelling returns RESULT_CANCELED with an empty intent.
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
	}

	private void onSaveClick() {
		// The result intent carries no data, so the caller learns only that the user chose to
		// save.
		Intent intent = new Intent();

		//send back to the calling activity
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void onCropClick() {

	}

	private void onRotateClick() {
	}
}
