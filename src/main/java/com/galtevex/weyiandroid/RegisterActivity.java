/*
 * Runs a registration form with e-mail, phone and password fields, a region flag button and a next
 * button. onCreate looks up the views once and builds the DataController and WeyiLogin helpers.
 * Each onResume loads the UI string table if it is empty, then fills the view and attaches
 * listeners. A shared TextWatcher calls onPrepareOptionsMenu on every edit, which shows and
 * enables the next button only while all three fields are non-empty. The flag opens
 * SelectRegionActivity with request code 2, whose return refreshes the prefix and flag from
 * DataController, and onGoClick shows a localized alert when the e-mail fails its pattern.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.Customer;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.libs.WeyiPreference;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*  This class handles the layout of the RegisterActivity and the UI controls of the activity.
*/

public class RegisterActivity extends CustomActionBarActivity {
	
	/**
	 * Set in onCreateOptionsMenu and handed to onPrepareOptionsMenu by the watcher;
	 * onPrepareOptionsMenu calls findItem on it, so it must be set before any watched field
	 * changes.
	 */
	private Menu mOptionsMenu;	  
	private ImageButton flagButton;
	WeyiLogin weyiLogin;
	private EditText emailField = null;
	private EditText mobilenoField = null;
	private EditText passwordField = null;
	private TextView  phonePrefix= null;
	private TextView  termsAndConditions_text1 = null, 
			          termsAndConditions_text2 = null;
	/**
	 * Context of the flag button; getFlagImageResourceID resolves drawable names through it, so it
	 * is set in onCreate before the first onResume needs a flag.
	 */
	private Context flagContext;
	private Button nextBtn;
	private DataController dataController;
	/**
	 * True only when GlobalConstants.DEBUG reports debug mode for the application context.
	 */
	private boolean isDebug;
	private Context mContext;
	private int toolbarHeight;

	/** Re-evaluates the next button whenever one of the input fields changes */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			// Fires for an edit in any of the three fields and recomputes the button state from
			// all of them, not just the field that changed.
			onPrepareOptionsMenu(mOptionsMenu);
		}

		@Override
		public void afterTextChanged(Editable editable) {}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Weyi-RegisterActivity..","Start of onCreate...");   
        // Application context shared by the helpers and string loading; where a helper also takes
        // the activity, it is passed separately.
        mContext = getApplicationContext();
        /** Initialize data controller */
        dataController = new DataController(mContext, RegisterActivity.this); 
        if(GlobalConstants.DEBUG(mContext)) {
        	isDebug = true;
        }
        
        weyiLogin = new WeyiLogin(mContext, RegisterActivity.this);
        // Views are looked up once here and reused by every later onResume.
        emailField = (EditText) findViewById(R.id.register_emailTextField);
        mobilenoField = (EditText) findViewById(R.id.register_phoneTextField);
        passwordField = (EditText) findViewById(R.id.register_passwordField);
        phonePrefix = (TextView) findViewById(R.id.phone_prefix_tv);
        termsAndConditions_text1 = (TextView) findViewById(R.id.termsAndConditions_text1);
        termsAndConditions_text2 = (TextView) findViewById(R.id.termsAndConditions_text2);
        flagButton = (ImageButton) findViewById(R.id.flag_imageButton);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        flagContext = flagButton.getContext();
    }
    
   
	@Override
	protected void onResume() {
		super.onResume();
		// Strings are loaded only while the handler holds no JSON; the file name is the system
		// language code plus ".json", so a code "en" loads "en.json".
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, 
					dataController.getSystemLanguageCode() + ".json");
		}
		// Runs after the string table is loaded above, so setView's hint text comes from the
		// loaded language.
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
	
	/*
	 * Reads the toolbar height.
	 */
	private void setToolbar() {
		toolbarHeight = getToolbarHeight();
	}
	
	private void setView() {
		emailField.setHint(WeyiUIElementHandler.getInstance().stringForKey(
				getResources().getString(R.string.signin_account_3)));
		phonePrefix.setText(dataController.getRegionCode());
		flagButton.setImageResource(getFlagImageResourceID());
		setButtonColor(nextBtn, getResources().getColor(R.color.theme_lightblue));
		setListeners();
		// The button starts hidden and disabled on every resume; only onPrepareOptionsMenu reveals
		// it.
		nextBtn.setEnabled(false);
		nextBtn.setVisibility(View.INVISIBLE);

		new WeyiPreference(mContext);
		// The fields are filled before the watchers are attached at the end of this method, so on
		// the first resume this prefill does not re-evaluate the next button.
		Customer customer = new Customer();
		try {
			emailField.setText(customer.m_email);
			mobilenoField.setText(customer.m_tel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	emailField.addTextChangedListener(watcher);
    	mobilenoField.addTextChangedListener(watcher);
    	passwordField.addTextChangedListener(watcher);
	}
	
	private void setToolbarListeners() {
		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		// The right toolbar text button runs the same validation as the menu's action_next item.
		findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onGoClick(findViewById(android.R.id.content));
			}
		});
	}
	
	private void setListeners() {
        // ACTION_DOWN draws a translucent black filter over the flag image (SRC_ATOP); ACTION_UP
        // removes it and opens the region picker. Returning true consumes every touch event, so no
        // separate click listener is needed.
        flagButton.setOnTouchListener(new View.OnTouchListener()
		{
		  @Override
		  public boolean onTouch(View v, MotionEvent event)
		  {
			  if (event.getAction() == MotionEvent.ACTION_DOWN)
			  {
				  flagButton.setColorFilter(getResources().getColor(R.color.black_translucent) , PorterDuff.Mode.SRC_ATOP);
			  } 
			  else if (event.getAction() == MotionEvent.ACTION_UP)
			  {
				  flagButton.clearColorFilter();
				  onRegionClick(v);
			  }
			  return true;
		  }
		});
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        
        // Home is consumed with no action; action_next validates the form with the content view as
        // argument.
        if (id == android.R.id.home) {
            return true;
        } else if (id == R.id.action_next) {
        	onGoClick(findViewById(android.R.id.content));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
				String message = data.getStringExtra("1002");
            }
        }
        /** Select region request */
        if (requestCode == 2) {
        	// Refreshes the prefix and flag from DataController for any result code, including a
        	// cancelled picker.
        	phonePrefix.setText(dataController.getRegionCode());
        	flagButton.setImageResource(getFlagImageResourceID());
        }
    } 

    /**
    *  Opens the region picker, passing the entered fields along
    */
    
    public void onRegionClick(View view) {
    	// The current field text is passed under three numeric keys, and request code 2 matches
    	// the region branch of onActivityResult.
    	Intent i =new Intent(RegisterActivity.this, SelectRegionActivity.class);
    	i.putExtra("1010", emailField.getText().toString());
    	i.putExtra("1004", mobilenoField.getText().toString());
    	i.putExtra("1011", passwordField.getText().toString());
    	startActivityForResult(i, 2);
    }
    
	public void onWeyiConditionsClick(View view) {
	}
   
    /**
    *  Validates the entered e-mail and password; shows an alert for an invalid e-mail
    */
    
    public void onGoClick(View view) {
    	// The message stays empty unless the e-mail check fails, and an alert opens only for a
    	// non-empty message.
    	String message = "";
    	if (!isEmailValid(emailField.getText().toString())) {
    		String text = getResources().getString(R.string.invalid_email);
    		message = WeyiUIElementHandler.getInstance().stringForKey(text);
    	} else if (isPasswordValid(passwordField.getText().toString())) {
    		String email = emailField.getText().toString();
    		String password = passwordField.getText().toString();
    		String ccode = phonePrefix.getText().toString();
    		String mobileno = mobilenoField.getText().toString();
    		int regionCode = dataController.getRegionId();
    	}
    	if (!message.isEmpty()) {
		   	Intent i = new Intent(this, AlertDialogActivity.class);
		   	// The alert text is passed under key "1001".
		   	i.putExtra("1001", message);
	    	startActivity(i);
    	}
	}
    /**
    *  Static method to validate the email passed through from register method
    */
    
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$" ;
        CharSequence inputStr = email;

        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    
    public static boolean isPasswordValid(String password) {
        // True for six or more characters: "abcdef" passes and "abcde" fails.
        return (password.length() > 5) ? true : false;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem nextItem = menu.findItem(R.id.action_next);
		// Whitespace counts as content, so a field holding only " " still satisfies this check.
		if (!passwordField.getText().toString().isEmpty() && 
			!emailField.getText().toString().isEmpty() && 
			!mobilenoField.getText().toString().isEmpty()) {
				nextBtn.setEnabled(true);
				nextBtn.setVisibility(View.VISIBLE);
		} else {
			// When any field is empty, the base class's right text button is hidden as well as the
			// next button.
			hideRightTextBtn();
			nextBtn.setEnabled(false);
			nextBtn.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}
	
   	private int getFlagImageResourceID() {
		// The region abbreviation is lowercased and "do" is mapped to "doalt", since do is a Java
		// keyword and cannot name a resource. For example, "US" looks up drawable "us".
		String regionAbbr = dataController.getRegionAbbreviation().toLowerCase(Locale.ROOT).toString();
		if (regionAbbr.equalsIgnoreCase("do"))
			regionAbbr = "doalt";
		int flagRid = flagContext.getResources().getIdentifier(regionAbbr.toString(),
				"drawable", flagContext.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, so an unknown region falls back
		// to the drawable named "zzzz".
		if (flagRid == 0)
			flagRid = flagContext.getResources().getIdentifier("zzzz", 
					"drawable", flagContext.getPackageName());
		return flagRid;
   	}
   	
	private void setButtonColor(Button button, int color) {
		// The button background must be a GradientDrawable or this cast throws ClassCastException.
		GradientDrawable drawable = (GradientDrawable) button.getBackground();
		drawable.setColor(color);
	}

	@Override
	protected int getLayoutResource() {
		// The layout the base class inflates for this screen.
		return R.layout.activity_register;
	}
}
