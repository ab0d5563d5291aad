/*
 * Collects a service provider's display name and profile photo during registration. The data is
 * saved through WeyiPreference and then pushed to the server through WeyiProfile. onResume loads
 * the localized UI strings, builds the toolbar and the form, and registers for the local
 * broadcasts that report the outcome of the name and image uploads. The camera, gallery and
 * cancel-confirmation screens all return to onActivityResult, told apart by request codes 0, 1 and
 * 2. Once both uploads report success, the flow moves on to LanguageSkillActivity. Pressing back
 * or Cancel asks for confirmation before the registration is abandoned.
 */
package com.galtevex.weyiandroid;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.handlers.WeyiVariablePersistanceHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.ImageUtility;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.Utilities;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;

public class ProfileActivity extends CustomActionBarActivity {


	/**
	 * The two update flags start false and only the broadcast receiver changes them. isDebug is
	 * only ever switched on, in onCreate, and gates the debug logging in onActivityResult.
	 */
	private boolean isDebug, profileNameUpdated = false, profileImageUpdated = false;
	private Button next_btn;
	private Context mContext;
	private CircleImageView profileImage;
	private EditText profileName;
	/**
	 * extensionIndex is the start of the file extension inside the last picked image path.
	 * toolbarHeight is cached by setToolbar for the later right-button calls.
	 */
	private int extensionIndex, toolbarHeight;
	private Menu mOptionsMenu;
	private Provider provider;
	private Uri mProfileImageUri;
	private Utilities util;
	private View view;
	private WeyiProfile profile;
	private WeyiLogin cancelRegistration;
	private WeyiPreference pref;
	private DataController dataController;
	private Tracker mTracker;

	/**
	 * Joined in onResume, these give the analytics screen name "Activity~ProfileActivity".
	 */
	private String screenType = "Activity~", screenName = "ProfileActivity";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Added to pass caught exceptions into Google Analytics
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
		// The previous default handler is passed into the new one, so each creation wraps whatever
		// handler was installed before it.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		// The application context is used for intents and helpers. The AlertDialog.Builder in
		// onAvatarClick uses the activity itself.
		mContext =  getApplicationContext();	

		dataController = new DataController(mContext, this);

		
		if(GlobalConstants.DEBUG(mContext))
			isDebug = true;

		cancelRegistration = new WeyiLogin(mContext, this);
		pref = new WeyiPreference(mContext);
		profile = new WeyiProfile(mContext, this);
		util = new Utilities(mContext);
	}

    @Override
    protected void onResume() {
        super.onResume();

		// Each resume sends one screen-view hit.
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		//shared instance checks to see if it needs loading
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()){
			// The strings must be loaded before setToolbar and setView run, since both resolve
			// their labels through stringForKey. The file name is the language code plus ".json",
			// so a code of "en" would load "en.json".
			String language = dataController.getSystemLanguageCode();
			WeyiUIElementHandler.getInstance().setLanguage(language);
			String fileName = dataController.getSystemLanguageCode() + ".json";
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext,fileName);
		}

		// setView runs on every resume. Each time, it re-reads the provider from preferences and
		// re-fills the form.
		setToolbar();
		setView();
		setToolbarListeners();
		
		//receive profile update broadcast
		IntentFilter iF = new IntentFilter();
		iF.addAction("com.galtevex.weyiandroid.provider.profileNameUpdateCompleted");
		iF.addAction("com.galtevex.weyiandroid.provider.profileNameUpdateFailed");
		iF.addAction("com.galtevex.weyiandroid.provider.profileImageUpdateCompleted");
		iF.addAction("com.galtevex.weyiandroid.provider.profileImageUpdateFailed");
		// Registered here and unregistered in onPause, so upload results are only handled while
		// the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(profileUpdateReceiver , iF);
    }
    
    
    @Override
 	protected void onPause() {
 		super.onPause(); 
 		
 		//hide keyboard when leaving the activity
 		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
 		// profileName is assigned in setView, which onResume always runs before this method can be
 		// reached.
 		imm.hideSoftInputFromWindow(profileName.getWindowToken(), 0);
 		
 		LocalBroadcastManager.getInstance(this).unregisterReceiver(profileUpdateReceiver);
 	}
     
     @Override
     protected void onDestroy() {
         super.onDestroy();
     }
  	
     //cancel user registration confirm dialog
  	@Override
  	public void onBackPressed(){
      	
    	// super.onBackPressed is not called, so back never closes the screen directly. It opens
    	// the same confirmation as the toolbar Cancel button, with request code 2, and
    	// onActivityResult decides what happens.
    	Intent dialog = new Intent(mContext, ConfirmationDialogActivity.class); 
    	dialog.putExtra("1002", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_7)));
    	startActivityForResult(dialog, 2);	
  	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_profile_edit;
	}
	
	
	private void setToolbar()
	{
		
		toolbarHeight = getToolbarHeight();
	
		setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)), toolbarHeight);
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_1)), toolbarHeight);
	}


	private void setView()
	{			

		try {
			// If loading fails, the exception is only logged and provider keeps its previous
			// value. On a first resume that value is null, so the provider.m_name read below would
			// throw.
			provider = pref.getPreferences();
		} catch (Exception e) {
			logExceptions(e, null, false, false);
		}
		profileImage = (CircleImageView) findViewById(R.id.profile_avatar_btn);
		profileName = (EditText)findViewById(R.id.profile_name_tf);
		next_btn = (Button)findViewById(R.id.profile_next_btn);
		next_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.next_button_2)));
		
		//show the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard as soon as the form appears. The HIDE_IMPLICIT_ONLY flag
		// covers the toggle-off case.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		setAllListeners();
		
		// set form fields from saved preferences
		if (provider.m_name.equalsIgnoreCase("")) {
			profileName.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_2)));
			
		} else {
			// A saved name is shown again with the cursor placed after it. The no-argument
			// onPrepareOptionsMenu then shows and enables the Next controls, since the field is no
			// longer empty.
			profileName.setText(provider.m_name);
			profileName.setSelection(profileName.getText().length()); // move cursor to end
			onPrepareOptionsMenu();
		}
		//configure text watcher
		profileName.addTextChangedListener(watcher);

		// set the profile pic, else leave as default image
		if (provider.m_photo != util.StringToBitMap("")) {
			// The photo is only set when m_photo is a different object from the one StringToBitMap
			// returns here. Otherwise the layout's default avatar stays.
			profileImage.setImageBitmap(provider.m_photo);
		}
	}

	private void setToolbarListeners()
	{
		// Left toolbar button: same confirmation flow as onBackPressed.
		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				
		    	Intent dialog = new Intent(mContext, ConfirmationDialogActivity.class); 
		    	dialog.putExtra("1002", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_7)));
		    	startActivityForResult(dialog, 2);
				
			}
		});
		
		// Right toolbar button: runs the same validation, save and upload sequence as
		// onProfileDoneClick.
		findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){

				// validation checks
				if (profileName.getText().toString().length() == 0) {
					Intent alert = new Intent(mContext, AlertDialogActivity.class);
					alert.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_3)));
					startActivity(alert);
				} else if (provider.m_photo == util.StringToBitMap("")) {
					Intent alert = new Intent(mContext, AlertDialogActivity.class);
					alert.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_8)));
					startActivity(alert);
				} else {
					// save to local memory
					provider.setM_name(profileName.getText().toString());
					// A failed local save is logged and the server updates still go ahead.
					try {
						pref.save(provider);
					} catch (Exception e) {
						logExceptions(e, null, false, false);
					}
					
					// update image and name on server
					profile.updateProviderProfileImageBase64(provider);
					profile.updateProviderName(provider);
				}
			}
		});
	}
	
	
    private void setAllListeners()
    {
    	profileImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // While the finger is down the avatar is dimmed with a translucent black filter.
                // On release the filter is cleared and the photo chooser opens.
                if (event.getAction() == MotionEvent.ACTION_DOWN) { //when image is pressed
                    profileImage.setColorFilter(getResources().getColor(R.color.black_translucent), PorterDuff.Mode.SRC_ATOP);
                }
        		else if(event.getAction() == MotionEvent.ACTION_UP) { //when image is released
	                profileImage.clearColorFilter();
					onAvatarClick(view);
                }
                // Returning true consumes every touch event, so the view gets no separate click
                // handling.
                return true;
            }
        });
	}

	public void onAvatarClick(final View view) {
		final CharSequence[] AVATAR_OPTIONS = { WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.take_photo)), WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.gallery))};
		AlertDialog.Builder phoneOptionAlert = new AlertDialog.Builder(this);
		phoneOptionAlert.setTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_5)));
		// The option index doubles as the request code: 0 opens the camera and 1 opens the
		// gallery, matching the branches in onActivityResult.
		phoneOptionAlert.setItems(AVATAR_OPTIONS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichOption) {
				switch (whichOption) {
				case 0: // When "Take photo" chosen
					// create a media store entry for the camera to write into
					ContentValues values = new ContentValues();
					// An empty MediaStore row is inserted so the camera has a content URI to write
					// the full-size photo into.
					mProfileImageUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					// The URI is also kept in the WeyiVariablePersistanceHandler singleton, and
					// onActivityResult reads it back from there rather than from the field.
					WeyiVariablePersistanceHandler.getInstance().setBackupProfileImageUri(mProfileImageUri);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							WeyiVariablePersistanceHandler.getInstance().mBackupProfileImageUri);
					ProfileActivity.this.startActivityForResult(intent,
						0);
					break;
				case 1: // When "Gallary" chosen
					intent = new Intent(Intent.ACTION_PICK); //select a file
					intent.setType("image/*"); //set the type to image
					startActivityForResult(intent, 1);
					break;
				}
			}
		});
		phoneOptionAlert.setNegativeButton(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)), null);
		phoneOptionAlert.show();

	}
	
	/**
	 * Validation order: an empty name is reported before a missing photo, and only when both are
	 * present are the name and photo saved and uploaded.
	 */
	public void onProfileDoneClick(final View view) {

		// validation checks
		if (profileName.getText().toString().length() == 0) {
			Intent alert = new Intent(mContext, AlertDialogActivity.class);
			alert.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_3)));
			startActivity(alert);
		} else if (provider.m_photo == util.StringToBitMap("")) {
			Intent alert = new Intent(mContext, AlertDialogActivity.class);
			alert.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_8)));
			startActivity(alert);
		} else {
			// save to local memory
			provider.setM_name(profileName.getText().toString());
			try {
				pref.save(provider);
			} catch (Exception e) {
				logExceptions(e, null, false, false);
			}
			
			// update image and name on server
			profile.updateProviderProfileImageBase64(provider);
			profile.updateProviderName(provider);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the camera, 1 is the gallery and 2 is the cancel confirmation. Any
		// other result code on these leaves everything unchanged.
		ImageUtility utility = new ImageUtility(mContext);
		if (requestCode == 0) { // When a photo was taken with the camera
			if (resultCode == RESULT_OK) {
				// The URI is taken from the singleton, since the one passed to the camera was
				// stored there before launch.
				mProfileImageUri = WeyiVariablePersistanceHandler.getInstance().getBackupProfileImageUri();
				if (isDebug)
					WeyiLoggingHandler.getInstance().sendLogToHandler("Profile URI Path: " + mProfileImageUri, 'd', "Weyi-ProfileActivity", false);
				
				if (isDebug)
					WeyiLoggingHandler.getInstance().sendLogToHandler("Profile URI Last Path Segment: " + mProfileImageUri.getLastPathSegment(), 'd', "Weyi-ProfileActivity", false);
				
				String filePath = utility.findImagePath(mProfileImageUri);
				if (isDebug)
					WeyiLoggingHandler.getInstance().sendLogToHandler("Profile Image File Name: " + filePath, 'd', "Weyi-ProfileActivity", false);
				
				// As in the gallery branch, the dot is dropped: "/x/img.jpg" gives "jpg".
				extensionIndex = filePath.lastIndexOf(".") + 1;
				// provider is reloaded from preferences if it is null on return from the camera.
				if (provider == null) {
					if (isDebug)
						WeyiLoggingHandler.getInstance().sendLogToHandler("Customer object was nulled upon camera return!!!!!", 'd', "Weyi-ProfileActivity", false);
					
					try {
						provider = pref.getPreferences();
					} catch (Exception e) {
						logExceptions(e, null, false, false);
					}
				}
				// When the path has no dot, lastIndexOf gives -1 and the index becomes 0, so the
				// whole path is stored as the extension. For example, "/x/img" gives "/x/img".
				provider.setM_photoExt(filePath.substring(extensionIndex));

				if (isDebug)
					WeyiLoggingHandler.getInstance().sendLogToHandler("Profile Image File Name: " + filePath.substring(extensionIndex), 'd', "Weyi-ProfileActivity", false);

				
				Bitmap bitmap = null;;

				// If the file cannot be found, bitmap stays null, and that null is still stored in
				// the provider, saved and shown.
				try {
					bitmap = utility.decodeUri(mProfileImageUri, true);
				} catch (FileNotFoundException e) {
					logExceptions(e, null, false, false);
				}
				provider.setM_photo(bitmap);
				try {
					pref.save(provider);
				} catch (Exception e) {
					logExceptions(e, "Exception occurred while attempting to save client to preferences(photo capture)", true, false);
				}
				
				// show the image in the activity
				if (profileImage != null)
					profileImage.setImageBitmap(bitmap);
				
			}

		} else if (requestCode == 1) { // When "Gallary" chosen
			if (resultCode == RESULT_OK) {
				// In the gallery branch the picked image's URI comes straight from the returned
				// intent, rather than from a stored copy.
				String filePath = utility.findImagePath(data.getData());
				Uri fileUri = data.getData();
				// This is the same extension rule as in the camera branch.
				extensionIndex = filePath.lastIndexOf(".") + 1;
				if (provider == null) {
					try {
						provider = pref.getPreferences();
					} catch (Exception e) {
						logExceptions(e, null, false, false);
					}
				}
				provider.setM_photoExt(filePath.substring(extensionIndex));
				Bitmap bitmap = null;

				try {
					bitmap = utility.decodeUri(fileUri, false);
				} catch (FileNotFoundException e) {
					logExceptions(e, null, false, false);
				}

				provider.setM_photo(bitmap);
				
				try {
					pref.save(provider);
				} catch (Exception e) {
					logExceptions(e, "Exception occurred while attempting to save client to preferences(photo gallary)", true, false);
				}
				
				// show the image in the activity
				if (profileImage != null)
					profileImage.setImageBitmap(bitmap);
			} //else if: the user pressed cancel, do nothing
		
		} else if (requestCode == 2) { 
			if (resultCode == RESULT_OK) {
				
				//check if yes for cancel registration or not 
				String choice = data.getStringExtra("1002");
				if(choice.equals(getResources().getString(R.string.confirm_dialog_yes_text)))
				{
					// The registration is cancelled before StartActivity opens and this activity
					// finishes.
					cancelRegistration.cancelRegistration();
					
					Intent intent = new Intent(mContext, StartActivity.class);	
					startActivity(intent);	
				    finish();
				
				} //if "no", does nothing 
			}
		}
	}	
	
	/**
	 * This no-argument method is separate from the framework's onPrepareOptionsMenu(Menu) and is
	 * only called from setView and the text watcher. It keeps the toolbar Next button and the
	 * in-form Next button in step with whether the name field holds any text.
	 */
	public boolean onPrepareOptionsMenu() {  	
    	
        if(!profileName.getText().toString().isEmpty()){   
        	
        	setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.next_button_2)), toolbarHeight);
        	next_btn.setEnabled(true);
        	next_btn.setVisibility(View.VISIBLE);
        	// The button is turned light blue whenever it is shown.
        	setButtonColor(next_btn, getResources().getColor(R.color.theme_lightblue));

        }else{
        	
    		hideRightTextBtn(); 
    		next_btn.setEnabled(false);
    		next_btn.setVisibility(View.INVISIBLE);
        }
		return true;
	}
	
			
	private void setButtonColor(Button button, int newColor) 
	{
	    // Assumes the button's background is a GradientDrawable. Any other drawable makes this
	    // cast throw ClassCastException.
	    GradientDrawable drawable = (GradientDrawable)button.getBackground();
	    drawable.setColor(newColor);
	}
	
	
	// Listener for when user makes text changes
	private TextWatcher watcher = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable s) {
	      // nothing to do here
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	        int after) {
	      // nothing to do here
	    }
	    @Override
	    public void onTextChanged(final CharSequence s, final int start, int before,
	        final int count) {
	      // Called on every keystroke, so the Next controls appear as soon as the first character
	      // is typed and disappear when the field is cleared.
	      onPrepareOptionsMenu();
	    }
	};

	
	

		
    //receive service broadcast
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		// Each broadcast updates one flag. A failure also alerts the user and clears that
    		// flag, so a later success for the same upload can set it again.
    		if(intent.getAction().equals("com.galtevex.weyiandroid.provider.profileNameUpdateCompleted"))
    		{
    			profileNameUpdated = true;
    		}
    		if(intent.getAction().equals("com.galtevex.weyiandroid.provider.profileNameUpdateFailed")){
    			profileNameUpdated = false;
    			
    			// alert the user
        		Intent alert = new Intent(mContext, AlertDialogActivity.class);
        		alert.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.termsCon_1)));
                startActivity(alert);
    		}
    		if(intent.getAction().equals("com.galtevex.weyiandroid.provider.profileImageUpdateCompleted"))
    		{
    			profileImageUpdated = true;
    		}
    		if(intent.getAction().equals("com.galtevex.weyiandroid.provider.profileImageUpdateFailed")){
    			profileImageUpdated = false;
    			
    			// alert the user
        		Intent alert = new Intent(mContext, AlertDialogActivity.class);
        		alert.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.termsCon_1)));
                startActivity(alert);
    		}

    		
    		// Navigation only happens once both the name and image uploads have reported success,
    		// in whichever order their broadcasts arrive.
    		if(profileImageUpdated && profileNameUpdated){
    	    	Intent intentSkills = new Intent(mContext, LanguageSkillActivity.class);	
    			startActivity(intentSkills);	
    		}
    	}
    };
    
    private void logExceptions(Exception e, String logText, boolean caughtException, boolean fatal) {
    	// A log text that is null, empty or a single space is ignored. In that case the message is
    	// the thread and exception description, then ": ", then the exception message.
    	if ((logText != null) && !logText.equalsIgnoreCase("") && !logText.equalsIgnoreCase(" "))  {
    		// When caughtException is false the exception message is left out and only the log
    		// text follows the description. When it is true the message comes first, then
    		// "\n(CONT): " and the log text.
    		if (!caughtException) {
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + logText, 'e', "Weyi-ProfileActivity", true);
    		} else {
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + logText, 'e', "Weyi-ProfileActivity", true);
    		}
    	} else {
    		WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-ProfileActivity", true);
    	}

		// Report the exception to the analytics tracker
		mTracker.send(new HitBuilders.ExceptionBuilder()
		    .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
		    .setFatal(fatal)
		    .build()); 
    }

}
