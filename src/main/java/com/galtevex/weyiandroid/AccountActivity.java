/*
 * Shows the account settings screen: profile photo, name, email, phone and a region flag read from
 * the saved Provider preferences, with rows that open the screens for editing them. onCreate sets
 * up the tracker, preferences and profile helper. onResume loads the localized strings, registers
 * a local broadcast receiver, builds the views and fills them from preferences; onPause
 * unregisters the receiver. Tapping the photo offers camera or gallery. onActivityResult decodes
 * the chosen image, stores it with its file extension in the Provider, saves it, shows it and
 * passes it to WeyiProfile.updateProviderProfileImageBase64.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.handlers.WeyiVariablePersistanceHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.ImageUtility;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * The activity itself is the click listener for the rows and the toolbar back button; onClick
 * switches on the view id.
 */
public class AccountActivity extends CustomActionBarActivity implements View.OnClickListener {

	Intent intent;
	
	private Context mContext;
	private WeyiProfile profile;
	private DataController dCTRL;
	/**
	 * The last Provider read from preferences. setAccount sets it, and onActivityResult reloads it
	 * if it is still null before writing the photo into it.
	 */
	private Provider provider;
	private WeyiPreference pref;
	
	private Tracker mTracker;
	private String screenType = "Activity~";
	private String screenName = "Account";
	private int toolbarHeight;
	
	private RelativeLayout rel_account_profile;
	private RelativeLayout rel_account_reset;
	private RelativeLayout rel_account_name;
	private RelativeLayout rel_account_region;
	private RelativeLayout rel_account_phone;
	private RelativeLayout rel_account_language;
	private RelativeLayout rel_account_service;
	private RelativeLayout rel_account_email;
	private CircleImageView rel_account_image;
	private TextView rel_account_name_label;
	private TextView rel_account_phone_label;
	private TextView rel_account_email_label;
	private ImageView rel_account_region_imageView;
	private TextView rel_account_profile_instruction;
	private TextView rel_account_name_instruction;
	private TextView rel_account_region_instruction;
	private TextView rel_account_phone_instruction;
	private TextView rel_account_email_instruction;
	private TextView rel_account_language_instruction;
	private TextView rel_account_service_instruction;
	private TextView rel_account_reset_instruction;
	
	private Uri mProfileImageUri;
	/**
	 * Index in the image path just past its last '.', used to cut out the file extension.
	 */
	private int extensionIndex;
	
	//Initialize Broadcast manager
	/************************************************************************************/
	private BroadcastReceiver m_image_receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// On the providerProfileImage action, re-reads preferences through setAccount, which
			// refreshes every field and not only the photo.
			if(intent.getAction().equals("com.galtevex.weyiandroid.provider.providerProfileImage")){
				setAccount();
			}
		}
		
	};
	/************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//User Analytics link application w/ tracker
		/**************************************************************************************************************************/
		//Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
		/**************************************************************************************************************************/

		mContext = getApplicationContext();
		dCTRL = new DataController(mContext,this);
		pref = new WeyiPreference(mContext);
		profile = new WeyiProfile(mContext, this);
		
		// Asks WeyiProfile for the provider's base64 profile image with the flag true; the return
		// value is not used here.
		profile.getProviderProfileImageBase64(true);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_account;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName(screenType+screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Loads the localized string table from "<language code>.json" only if it is still empty,
		// ahead of setToolbar and setView, which read their text from it.
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()){
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");
		}
		
		//Register Broadcast manager
		/**********************************************************************************************************/
		LocalBroadcastManager.getInstance(this).registerReceiver(m_image_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.providerProfileImage"));
		/**********************************************************************************************************/
		
		setToolbar();
		// findId must bind the views before setView and setAccount write to them, and before
		// setListner attaches handlers to them.
		findId();
		setView();
		setAccount();
		setListner();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_image_receiver);
	}

	private void setToolbar(){
		toolbarHeight = getToolbarHeight();
		setLeftImageBtn(R.drawable.ic_action_back_small);
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_1)), toolbarHeight);
	}

	private void findId(){
		rel_account_profile = (RelativeLayout) findViewById(R.id.rel_account_profile);
		rel_account_name = (RelativeLayout) findViewById(R.id.rel_account_name);
		rel_account_region = (RelativeLayout) findViewById(R.id.rel_account_region);
		rel_account_phone = (RelativeLayout) findViewById(R.id.rel_account_phone);
		rel_account_email = (RelativeLayout) findViewById(R.id.rel_account_email);
		rel_account_language = (RelativeLayout) findViewById(R.id.rel_account_language_skill);
		rel_account_service = (RelativeLayout) findViewById(R.id.rel_account_service);
		rel_account_reset = (RelativeLayout) findViewById(R.id.rel_account_reset_password);

		rel_account_image = (CircleImageView) findViewById(R.id.account_profile_image);
		rel_account_name_label = (TextView) findViewById(R.id.account_name_tv);
		rel_account_phone_label = (TextView) findViewById(R.id.account_phone_tv);
		rel_account_region_imageView = (ImageView) findViewById(R.id.account_region_flag_iv);
		rel_account_email_label = (TextView) findViewById(R.id.account_email_tv);
		rel_account_profile_instruction = (TextView)findViewById(R.id.account_profile_image_tv);
		rel_account_name_instruction = (TextView)findViewById(R.id.account_name_title_tv);
		rel_account_region_instruction = (TextView)findViewById(R.id.account_region_title_tv);
		rel_account_phone_instruction = (TextView)findViewById(R.id.account_phone_title_tv);
		rel_account_email_instruction = (TextView)findViewById(R.id.account_email_title_tv);
		rel_account_language_instruction = (TextView)findViewById(R.id.account_language_title);
		rel_account_service_instruction = (TextView)findViewById(R.id.account_service_title);
		rel_account_reset_instruction = (TextView)findViewById(R.id.account_reset_password_title);
	}

	private void setView(){
		rel_account_profile_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_2)));
		rel_account_name_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_3)));
		rel_account_region_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_4)));
		rel_account_phone_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_5)));
		rel_account_email_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_16)));
		rel_account_language_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_6)));
		rel_account_service_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_7)));
		rel_account_reset_instruction.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_8)));
	}

	/**
	 * Fills the views from the Provider stored in WeyiPreference. The photo and flag are set only
	 * when present, and the name and phone only when non-empty, so otherwise the view keeps
	 * whatever it already shows. The email is always set.
	 */
	private void setAccount(){
		try{
			provider = pref.getPreferences();
		}catch(Exception e){
			logExceptions(e, null, false, false);
		}

		if(provider.m_photo != null){
			rel_account_image.setImageBitmap(provider.m_photo);
		}

		if(!provider.m_name.equalsIgnoreCase("")){
			rel_account_name_label.setText(provider.m_name);
		}

		rel_account_email_label.setText(provider.m_email);

		if(!provider.m_tel.equalsIgnoreCase("")){
			// The number is reformatted by formatUSPhoneNumber only when the region id is 222; for
			// any other region it is shown as stored.
			if(dCTRL.getRegionId() == 222){
				rel_account_phone_label.setText(formatUSPhoneNumber(provider.m_tel));
			}else{
				rel_account_phone_label.setText(provider.m_tel);
			}
		}

		if(provider.m_country != null){
			// A resource id of 0 means no drawable was found, and the flag image is then left
			// unchanged.
			int imageRes = getFlagImageResourceID(provider.m_country);
			if(imageRes != 0){
				rel_account_region_imageView.setImageResource(imageRes);
			}
		}
	}
	
	/**
	 * Maps a country code to a drawable id by name, e.g. "US" looks up "us". Falls back to the
	 * "zzzz" drawable when no drawable matches, and returns 0 only if that one is missing as well.
	 */
	private int getFlagImageResourceID(String country){
		// Locale.ROOT keeps the lowercasing independent of the device locale.
		country = country.toLowerCase(Locale.ROOT).toString();
		// "do" is a Java keyword and cannot be a resource name, so that code uses the drawable
		// "doalt".
		if(country.equalsIgnoreCase("do")){
			country = "doalt";
		}
		
		int resID = getResources().getIdentifier(country, "drawable", getPackageName());
		
		if(resID == 0){
			resID = getResources().getIdentifier("zzzz", "drawable", getPackageName());
		}
		
		return resID;
	}
	
	/**
	 * Expects at least six characters, normally ten digits: "5551234567" becomes "(555) 123-4567",
	 * and every character after the sixth goes after the dash.
	 */
	private String formatUSPhoneNumber(String phoneNumber){
		return "("+phoneNumber.substring(0,3)+") "+phoneNumber.substring(3,6)+"-"+phoneNumber.substring(6);
	}

	private void setListner(){
		// Darkens the photo on ACTION_DOWN, then clears the tint and opens the picker dialog on
		// ACTION_UP. Returning true consumes every touch event, so no click listener fires on this
		// view.
		rel_account_image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					rel_account_image.setColorFilter(getResources().getColor(R.color.black_translucent), PorterDuff.Mode.SRC_ATOP);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					rel_account_image.clearColorFilter();
					onProfilePhotoClick(v);
				}
				return true;
			}
		});
		rel_account_name.setOnClickListener(this);
		rel_account_region.setOnClickListener(this);
		rel_account_phone.setOnClickListener(this);
		rel_account_email.setOnClickListener(this);
		rel_account_language.setOnClickListener(this);
		rel_account_service.setOnClickListener(this);
		rel_account_reset.setOnClickListener(this);
		// The back button is routed through this activity's onClick in the same way as the rows.
		findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(this);
	}

	/**
	 * Offers two choices whose indexes become the request codes: 0 captures a new photo with the
	 * camera and 1 picks an existing image. onActivityResult branches on the same 0 and 1.
	 */
	public void onProfilePhotoClick(View v){

		CharSequence[] options = {WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.certificate_5)),
				WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.certificate_4))};

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_5)));
		builder.setItems(options, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent takePictureIntent;
				switch(which){
				case 0:
					//Create new location for captured image
					mProfileImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
					WeyiVariablePersistanceHandler.getInstance().setBackupProfileImageUri(mProfileImageUri);
					
					takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, WeyiVariablePersistanceHandler.getInstance().mBackupProfileImageUri);
					startActivityForResult(takePictureIntent,0);
					break;
				case 1:
					
					Intent pickPictureIntent = new Intent(Intent.ACTION_PICK);
					pickPictureIntent.setType("image/*");
					startActivityForResult(pickPictureIntent, 1);
					break;
				}

			}
		});
		// Cancel only dismisses the dialog.
		builder.setNegativeButton(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)), null);
		builder.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent data) 
	{
		super.onActivityResult(requestCode, resultcode, data);    
		ImageUtility imgUtl = new ImageUtility(mContext);

		if(requestCode == 0){

			if (resultcode == RESULT_OK) {

				// The capture URI comes back from the singleton where the dialog stored it; the
				// result Intent is not read in this branch.
				mProfileImageUri = WeyiVariablePersistanceHandler.getInstance().getBackupProfileImageUri();
				
				String imagePath = imgUtl.findImagePath(mProfileImageUri);
				// The +1 skips the dot, as in the gallery branch: WeyiProfile adds it ("1." + ext).
				extensionIndex = imagePath.lastIndexOf(".") + 1;

				// provider is normally set by setAccount on resume. If it is still null, it is
				// loaded here before the photo is written into it.
				if(provider == null){
					try{
						provider = pref.getPreferences();
					}catch(Exception e){
						logExceptions(e, null, false, false);
					}
				}
				// Stores the extension, e.g. "/a/b.png" gives index 5 and "png". With no '.' in
				// the path, lastIndexOf gives -1, the index becomes 0 and the whole path is
				// stored.
				provider.setM_photoExt(imagePath.substring(extensionIndex));

				Bitmap bitmap = null;
				try {
					// The camera branch passes true to decodeUri and the gallery branch passes
					// false. If decoding throws FileNotFoundException, the error is logged and a
					// null bitmap is stored and shown.
					bitmap = imgUtl.decodeUri(mProfileImageUri, true);
				} catch (FileNotFoundException e) {

					logExceptions(e, null, false, false);
				}

				provider.setM_photo(bitmap);
				try{
					// A failed save is only logged, and the view update and WeyiProfile call below
					// still run.
					pref.save(provider);
				}catch(Exception e){
					logExceptions(e, null, false, false);
				}

				if (rel_account_image != null)
					rel_account_image.setImageBitmap(bitmap);

				// Hands the updated Provider, photo included, to WeyiProfile after saving it
				// locally.
				profile.updateProviderProfileImageBase64(provider);
			}
		}
		else if (requestCode == 1){

			if (resultcode == RESULT_OK) {  

				// The gallery result carries the picked image's URI in data. Its path is used only
				// for the extension, and the URI itself is what gets decoded.
				String imagePath = imgUtl.findImagePath(data.getData());

				Uri selectedImageUri = data.getData();
				extensionIndex = imagePath.lastIndexOf(".") + 1; 

				if(provider == null){
					try{
						provider = pref.getPreferences();
					}catch(Exception e){
						logExceptions(e, null, false, false);
					}
				}
				provider.setM_photoExt(imagePath.substring(extensionIndex));

				Bitmap photo = null;
				try {
					// Decoded with false, unlike the camera branch. The remaining steps match that
					// branch: photo, save, view update, then the WeyiProfile update.
					photo = imgUtl.decodeUri(selectedImageUri, false);
				} catch (FileNotFoundException e) {
					logExceptions(e, null, false, false);
				}

				provider.setM_photo(photo);
				try{
					pref.save(provider);
				}catch(Exception e){
					logExceptions(e, null, false, false);
				}

				if (rel_account_image != null)
					rel_account_image.setImageBitmap(photo);

				profile.updateProviderProfileImageBase64(provider);
			}
		}	
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		// Ids without a case here do nothing when clicked.
		switch(view.getId()){
		case R.id.actionbar_lft_image_btn:
			// The toolbar back button starts MainPageActivityLite explicitly and then finishes
			// this activity.
			startActivity(new Intent(getApplicationContext(), MainPageActivityLite.class));
			finish();
			break;
		case R.id.rel_account_name:
			startActivity(new Intent(getApplicationContext(), ResetNameActivity.class));
			break;
		case R.id.rel_account_reset_password:
			startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
			break;
		case R.id.rel_account_service:
			startActivity(new Intent(getApplicationContext(), ServiceSettingActivity.class));
			break;
		case R.id.rel_account_language_skill:
			intent = new Intent(mContext, LanguageSkillActivity.class);
			// Only this row passes an extra: "Setting" set to true.
			intent.putExtra("Setting", true);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Writes e to WeyiLoggingHandler under the "Weyi-AccountActivity" tag at level 'e', then
	 * reports it to the tracker as fatal or non-fatal according to isFatal. Every call in this
	 * class passes a null message, so e.getMessage() is what gets logged.
	 */
	private void logExceptions(Exception e, String message, boolean isCont, boolean isFatal){
		if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")){
			if(!isCont){
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e)+": "+message, 'e', "Weyi-AccountActivity", true);
			}else{
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e)+": "+e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-AccountActivity", true);
			}
		}else{
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e)+": "+e.getMessage(), 'e', "Weyi-AccountActivity", true);
		}
		
		mTracker.send(new HitBuilders.ExceptionBuilder()
	     .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
	     .setFatal(isFatal)
	     .build());
	}
}
