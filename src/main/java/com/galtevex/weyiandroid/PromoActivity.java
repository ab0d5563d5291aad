/*
 * Runs the promo-code step of client registration: the user types or receives a code, it is posted
 * through WeyiBusiness, and the outcome arrives as local broadcasts handled by four receivers. A
 * successful post optionally shows the server's message, then asks WeyiLogin to complete
 * registration; the completion broadcast opens MainPageActivityLite, and either failure broadcast
 * offers a retry dialog. Receivers live from onCreate to onDestroy, while views, labels and
 * toolbar listeners are rebuilt on every onResume. The left toolbar button cancels registration
 * and returns to StartActivity.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoActivity extends CustomActionBarActivity implements
		View.OnClickListener, AlertDialogFragment.OnFragmentInteractionListener {

	private Button m_promo_next_button;
    private EditText m_promo_edit_text;
	private WeyiBusiness m_business;
    /**
     * Holds the activity itself so the anonymous listeners and receivers below can pass it as a
     * context or owner, where a bare this would refer to the anonymous class.
     */
    private PromoActivity m_self;
	/**
	 * Shared by the promo-post failure and the registration-completion failure dialogs, so while
	 * either is visible the other is not added.
	 */
	private AlertDialogFragment failAlert = null;
	private AlertDialogFragment cancelAlert = null;
    /**
     * Promo code taken from the launching intent's "Promo" extra; null when absent or once findId
     * has copied it into the field.
     */
    private String m_string;
    private TextView m_promo_text;
    
    private Tracker mTracker;
    /**
     * Joined into the analytics screen name, giving "Activity~Home" in onResume.
     */
    private String screenType = "Activity~", screenName = "Home";
    private DataController dataController;
    private int toolbarHeight;
    
	/**
	 * Handles a successful promo post. The action is checked again although the filter admits only
	 * this one.
	 */
	private BroadcastReceiver m_service_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.galtevex.weyiandroid.provider.promopost")){
                AlertDialogFragment.CustomClick m_ClickListener;

	               	// A null or empty server message skips the dialog and completes registration
	               	// at once; any text is first shown to the user.
	               	if(m_business.getReturnMsgFromPromoCode() != null && m_business.getReturnMsgFromPromoCode().length() > 0){
	       					
	                	m_ClickListener = new AlertDialogFragment.CustomClick() {
	                        @Override
	                        public void onCancelButtonPressed() {
                                // Registration completes from the cancel callback of the
                                // one-button dialog, while the OK callback does nothing.
                                WeyiLogin cls = new WeyiLogin(getApplicationContext(), m_self);
		                		cls.clientRegistrationComplete();
	                        }

	                        @Override
	                        public void onOkButtonPressed() {
	                        	
	                        }
	                	};
	                	
                		addpopAlert(
                				WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.notify)), 
                				m_business.getReturnMsgFromPromoCode(), 
                				m_ClickListener);
	                	
	               	}else{
                		WeyiLogin cls = new WeyiLogin(getApplicationContext(), m_self);
                		cls.clientRegistrationComplete();
	               	}
				}
		      
		    }
		};
		
		/**
		 * Handles a failed promo post by showing the server's message with "no" and "retry"
		 * buttons.
		 */
		private BroadcastReceiver m_service_fail_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.galtevex.weyiandroid.provider.promopostFailed")){
					addFailAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
							m_business.getReturnMsgFromPromoCode(), 
		                    new AlertDialogFragment.CustomClick() {
		                        @Override
		                        public void onCancelButtonPressed() {
		                            if(failAlert != null && failAlert.isVisible()){
		                                failAlert.dismissAllowingStateLoss();
		                            }
		                        }

		                        @Override
		                        public void onOkButtonPressed() {
		                            if(failAlert != null && failAlert.isVisible()){
		                                failAlert.dismissAllowingStateLoss();
		                            }
		                            // Retry builds a fresh WeyiBusiness and posts whatever the
		                            // field holds at that moment, with no empty-length check.
		                            m_business = new WeyiBusiness(getApplicationContext(), m_self);
		            				JSONObject jsonobj = new JSONObject();
		            				try {
		            					jsonobj.put("Content",  m_promo_edit_text.getText());
		            					m_business.postPromoCode(jsonobj);
		            				} catch (JSONException e) {
		        						logExceptions(e, null, false, false);
		        					}
		                        }
		                    });
				}
			}
		};

             
		/**
		 * Registration finished: the main page opens and this screen is finished so back does not
		 * return to it.
		 */
		private BroadcastReceiver m_register_complete_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.galtevex.weyiandroid.provider.registerComplete")){
					Intent i = new Intent (getApplicationContext(), MainPageActivityLite.class);			
	                startActivity(i);
	                finish();
				}
			}
		};
		
		/**
		 * Registration completion failed; the dialog shows a fixed network-issue text rather than
		 * a server message.
		 */
		private BroadcastReceiver m_register_complete_failed_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.galtevex.weyiandroid.provider.registerCompleteFailed")){
					addFailAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
							WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_issue_alert_1)),
		                    new AlertDialogFragment.CustomClick() {
		                        @Override
		                        public void onCancelButtonPressed() {
		                            if(failAlert != null && failAlert.isVisible()){
		                                failAlert.dismissAllowingStateLoss();
		                            }
		                        }

		                        @Override
		                        public void onOkButtonPressed() {
		                            if(failAlert != null && failAlert.isVisible()){
		                                failAlert.dismissAllowingStateLoss();
		                            }
		                            // Retry repeats only the completion call, not the promo post.
		                            WeyiLogin cls = new WeyiLogin(getApplicationContext(), m_self);
			               			cls.clientRegistrationComplete();
		                        }
		                    });
					}
			}
	 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();     

        // Wraps the current default handler, passing it in so it can be kept alongside the
        // tracker.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
        
        
        m_self = this;

        dataController = new DataController(getApplicationContext(), this);

        // Receivers are registered before any post can be made, so no broadcast caused by this
        // screen arrives unheard.
        registerBroadcast();
        
        Intent intent = getIntent();
        if(intent != null && intent.getExtras() != null){
           // Only stored here; the views do not exist until findId runs in onResume.
           m_string = intent.getExtras().getString("Promo");
        }
    }

    @Override
    public void onResume(){
    	super.onResume();
    	 
    	 // Set screen name.
        mTracker.setScreenName(screenType + screenName);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        // Strings are loaded only when the handler holds no JSON yet; a language code of "en"
        // would load "en.json" from the application context.
        if(WeyiUIElementHandler.getInstance().isJSONEmpty()){
        	WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
	        WeyiUIElementHandler.getInstance().loadFromFileName(getApplicationContext(), dataController.getSystemLanguageCode() + ".json");
	    } 
        
    	// Views, labels and listeners are set up again on every resume. Receivers are registered
    	// in onCreate and unregistered in onDestroy, so broadcasts sent while paused still reach
    	// this screen.
    	findId();
    	setToolbar();
    	setToolbarListeners();
    }
	
	/**
	 * Click handling lives in the anonymous listeners set in findId and setToolbarListeners, so
	 * this override stays empty.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	private void findId(){
	
		m_promo_edit_text = (EditText)findViewById(R.id.promo_edit_text);
		
        m_promo_text = (TextView)findViewById(R.id.promo_text_label);
        
		m_promo_next_button = (Button)findViewById(R.id.finish_button);

		//language
		m_promo_edit_text.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.promo_info)));

        // The label and the field's hint use the same localized string.
        m_promo_text.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.promo_info)));
        
		// The extra is applied once and then cleared, so later resumes keep what the user typed.
		if(m_string != null){
            m_promo_edit_text.setText(m_string);
            m_string = null;
		}

		m_promo_next_button.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.finish)));

		// A new listener replaces the old one on each resume, so clicks are not handled twice.
		m_promo_next_button.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// Each click replaces m_business, and the receivers read the return message from
				// whichever instance is current.
				m_business = new WeyiBusiness(getApplicationContext(), m_self);
				JSONObject jsonobj = new JSONObject();
				try {
					jsonobj.put("Content", m_promo_edit_text.getText());
					
					// An empty field sends nothing and shows no feedback; the toolbar's right
					// button has no such check.
					if(m_promo_edit_text.getText().length() > 0) {
						m_business.postPromoCode(jsonobj);
					}
				} catch (JSONException e) {
					logExceptions(e, null, false, false);
				}
			}
		});
    }
	
	/**
	 * Receivers are deliberately left registered here, as the comment in onResume explains.
	 */
	@Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Unregistering before super.onDestroy stops any broadcast from reaching a receiver whose
        // activity is already torn down.
        unregisterBroadcast();
        super.onDestroy();
    }

    // ----- Broadcast Methods -----

    private void registerBroadcast()
    {
    	// Each receiver gets its own filter with one action; onDestroy must unregister every one
    	// of them.
    	LocalBroadcastManager.getInstance(this).registerReceiver(
                m_service_receiver,
                new IntentFilter("com.galtevex.weyiandroid.provider.promopost")
                );
    	
    	LocalBroadcastManager.getInstance(this).registerReceiver(
                m_service_fail_receiver,
                new IntentFilter("com.galtevex.weyiandroid.provider.promopostFailed")
                );
    	
    	LocalBroadcastManager.getInstance(this).registerReceiver(
                m_register_complete_receiver,
                new IntentFilter("com.galtevex.weyiandroid.provider.registerComplete")
                );
    	
    	LocalBroadcastManager.getInstance(this).registerReceiver(
                m_register_complete_failed_receiver,
                new IntentFilter("com.galtevex.weyiandroid.provider.registerCompleteFailed")
                );
    }

    private void unregisterBroadcast()
    {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(m_service_receiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(m_service_fail_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_register_complete_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_register_complete_failed_receiver);
    }
    
    /**
     * Last success dialog added, kept so a second broadcast does not stack another on top while it
     * is visible.
     */
    private AlertDialogFragment popupForPost = null;

    private void addpopAlert(String title, String text, AlertDialogFragment.CustomClick ClickListener) {

    	// Only visibility is checked: a dialog that was dismissed or not yet shown lets a new one
    	// be added.
    	if(popupForPost != null && popupForPost.isVisible()){
    		return;
    	}
    	
        String[] buttons = {WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_yes))};
        // The single button's entry pairs with its one text by index, as the two-button alerts
        // pair two entries with two texts.
        boolean[] resultButton = {false};

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        args.putStringArray("BUTTON TEXT", buttons);
        args.putBooleanArray("BUTTON RESPONSE", resultButton);

        AlertDialogFragment FRAGMENT = new AlertDialogFragment();
        FRAGMENT.setArguments(args);
        FRAGMENT.m_ClickListener = ClickListener;
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // All three alert kinds are added under the same tag, so the tag does not tell them apart;
        // the fields do.
        trans.add(FRAGMENT, "Alert Dialog");
        // Alerts can be raised from broadcasts while the activity is paused, after its state may
        // be saved, where a plain commit would throw.
        trans.commitAllowingStateLoss();
        
        popupForPost = FRAGMENT;
    }
    
    private void addFailAlert(String title, String text, AlertDialogFragment.CustomClick ClickListener) {

        if(failAlert != null && failAlert.isVisible()){
            return;
        }

        // Index 0 is the "no" text and index 1 the "retry" text; which callback each triggers is
        // decided inside AlertDialogFragment.
        String[] buttons = {WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.retry))};
        boolean[] leftOut = {false, false};

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        args.putStringArray("BUTTON TEXT", buttons);
        args.putBooleanArray("BUTTON RESPONSE", leftOut);

        AlertDialogFragment FRAGMENT = new AlertDialogFragment();
        FRAGMENT.setArguments(args);
        FRAGMENT.m_ClickListener = ClickListener;
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.add(FRAGMENT, "Alert Dialog");
        trans.commitAllowingStateLoss();

        failAlert = FRAGMENT;
    }
    
    private void setToolbar() {

		// The height is read each time the toolbar is set up and handed to setMainTitle.
		toolbarHeight = getToolbarHeight();
		
		// set left text button
		setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.translation_certificate_5)), R.id.actionbar_lft_text_btn);

		// set right text button
		setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.finish)), R.id.actionbar_rt_text_btn);
		
		// set main title
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.promo)), toolbarHeight);
	}
	
	private void setToolbarListeners() {
		
		// The left button asks for confirmation; leaving happens only from the dialog's OK
		// callback.
		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			    AlertDialogFragment.CustomClick ClickListener = new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onCancelButtonPressed(){

                    }

                    @Override
                    public void onOkButtonPressed() {
                        // Registration is cancelled before StartActivity opens, and finish removes
                        // this screen from the back stack.
                        WeyiLogin login = new WeyiLogin(getApplicationContext(), m_self);
		    			login.cancelRegistration();
		    			
		        		Intent i = new Intent (m_self, StartActivity.class);			
		           		startActivity(i);
		           		finish();
                    }
			    };
			    
			
			    addCancelAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
			    		WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_7)),
			    		ClickListener);
			}
		 });
		 
		 // The right button posts the field as is, even when empty, unlike the in-layout finish
		 // button.
		 findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {	
             @Override
            public void onClick(View arg0) {
                 m_business = new WeyiBusiness(getApplicationContext(), m_self);
                 JSONObject jsonobj = new JSONObject();
                 try {
                     jsonobj.put("Content",  m_promo_edit_text.getText());
                     m_business.postPromoCode(jsonobj);
                 } catch (JSONException e) {
                     logExceptions(e, null, false, false);
                 }
             }
         });
	}
    
	private void addCancelAlert(String title, String text, AlertDialogFragment.CustomClick ClickListener) {

	        // Same visibility guard as the other alerts, so repeated taps show one confirmation
	        // while it is on screen.
	        if(cancelAlert != null && cancelAlert.isVisible()){
	            return;
	        }

	        // Button order is "no" then "yes", matching the cancel and OK callbacks built in
	        // setToolbarListeners.
	        String[] buttons = {
                    WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)),
                    WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_yes))
            };
	        boolean[] leftOut = {false, false};

	        Bundle args = new Bundle();
	        args.putString("TITLE", title);
	        args.putString("TEXT", text);
	        args.putStringArray("BUTTON TEXT", buttons);
	        args.putBooleanArray("BUTTON RESPONSE", leftOut);

	        AlertDialogFragment FRAGMENT = new AlertDialogFragment();
	        FRAGMENT.setArguments(args);
	        FRAGMENT.m_ClickListener = ClickListener;
	        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
	        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        trans.add(FRAGMENT, "Alert Dialog");
	        trans.commitAllowingStateLoss();

	        cancelAlert = FRAGMENT;
	    }
    
	/**
	 * Sends one error line to the logging handler and one exception hit to analytics. Every call
	 * in this class passes null info and false flags, so only the first branch and non-fatal hits
	 * occur.
	 */
	private void logExceptions(Exception e, String info, boolean specific, boolean fatal) {
		
		// Null, an empty string or a single space all count as missing info, giving "description:
		// message".
		if(info == null || info.equalsIgnoreCase("") || info.equalsIgnoreCase(" ")){
			WeyiLoggingHandler.getInstance().sendLogToHandler(
					SystemUtils.getDescription(Thread.currentThread()
							.getName(), e) + ": " + e.getMessage(),
							'e', "Weyi-PromoActivity..", true);
		} else if(specific == false) {
			// With info and specific false the exception message is dropped, e.g. info "x" gives
			// "description: x".
			WeyiLoggingHandler.getInstance().sendLogToHandler(
					SystemUtils.getDescription(Thread.currentThread()
							.getName(), e) + ": " +	info,
							'e', "Weyi-PromoActivity..", true);
		} else {
			// With specific true both appear, e.g. "description: message" then a new line "(CONT):
			// x".
			WeyiLoggingHandler.getInstance().sendLogToHandler(
					SystemUtils.getDescription(Thread.currentThread()
							.getName(), e) + ": " + e.getMessage() + "\n" + "(CONT): " + info,
							'e', "Weyi-PromoActivity..", true);
		}
		
		// The analytics hit carries only the description, never the message or info text.
		mTracker.send(new HitBuilders.ExceptionBuilder()
		.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
		.setFatal(fatal)
		.build());	
	}
	
	@Override
	protected int getLayoutResource() {
		// Layout for this screen; the ids that findId looks up must exist in it.
		return R.layout.activity_promo_code;
	}
	
	/**
	 * Required by AlertDialogFragment.OnFragmentInteractionListener; this screen reacts through
	 * the CustomClick callbacks instead.
	 */
	@Override
	public void onAlertButtonPressed(boolean state) {
		
	}
}
