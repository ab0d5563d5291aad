/*
 * Shows a dialog where a provider either picks a video option to go online or picks an off-line
 * reason, optionally with a memo and an estimated number of minutes, and then sends that choice
 * through the connection. The caller fills the public m_requirement, m_connection and activityLite
 * fields before the dialog resumes. onResume reads the requirement, chooses which code list to
 * show, and wires the list, the spinner and the buttons. Row clicks and spinner selections only
 * update the pending fields offReasonCodeId, VideoOptionCodeId and EstimatedTimeMinutes, and the
 * save button turns those into one ProviderOnlineStatus request. Creation also reports a screen
 * view and installs an uncaught-exception handler.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.OffReasonAdapter;
import com.galtevex.weyiandroid.adapters.VideoOptionAdapter;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;

public class ProviderOnlineStatusRequirementDialogFragment extends DialogFragment {
	public OnFragmentInteractionListener m_listener;
	private Tracker mTracker;
	/**
	 * Joined with screenName, this gives the analytics screen name reported in onCreate,
	 * "DialogFragment~InvitationMethod".
	 */
	private String screenType = "DialogFragment~" ;
	private String screenName = "InvitationMethod";
	public WeyiConnection m_connection;
	/**
	 * Supplies the titles, both code lists, the preselected codes and the minute choices, and is
	 * read on every resume. When it is null no list is filled and no list or spinner listener is
	 * attached.
	 */
	public WeyiConnection.ProviderOnlineStatusRequirement m_requirement;
	private ListView m_question_listview;
	private ImageButton closeButton;
	private TextView m_popup_title_tv , m_codelist_title_tv;
	private EditText m_memo_et;
	private Spinner m_estimated_spinner;
	private View fragmentView;
	private TextView m_memo_title_tv,m_estimated_textview,estimated_spinner_min_tv;
	public boolean goOnline = false;
	private Button save_button;
	/**
	 * These are pending selections read by the save button, and -1 means nothing chosen.
	 * EstimatedTimeMinutes goes back to -1 whenever the chosen reason does not allow an estimate.
	 */
	private int offReasonCodeId = -1;
	private int VideoOptionCodeId = -1;
	private int EstimatedTimeMinutes = -1;
	private String offReasonDetail = "";
	public MainPageActivityLite activityLite;
	
	public interface OnFragmentInteractionListener {
		public void onInvitationOptionPhone();
		public void onInvitationOptionEmail();
		public void onInvitationOptionCancel();
	}
	
	public ProviderOnlineStatusRequirementDialogFragment() {
		
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// requestFeature only works before the dialog's content is set, which DialogFragment does
		// after this method, so the title bar is dropped right after the dialog is built.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

		// This wraps whatever default handler is current, so each creation of this fragment adds
		// one more layer around the previous handler.
		UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(
				mTracker, Thread.getDefaultUncaughtExceptionHandler(),
				getActivity().getApplicationContext());

		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Back press dismisses the dialog without sending any request.
		setCancelable(true);
		fragmentView = inflater.inflate(R.layout.fragment_provideronlinestatus_require, container, false);
		return fragmentView;	
	}
	 
    @Override
	public void onResume() {
    	super.onResume();
    	// Views are looked up and listeners attached on every resume rather than in onCreateView.
    	// Returning to the dialog therefore re-runs the whole setup, including reseeding the
    	// pending codes from the requirement's preselected ones.
    	if(fragmentView != null&& isAdded()){
    		
	    	closeButton = (ImageButton)fragmentView.findViewById(R.id.closeButton);
	    	
	    	save_button = (Button)fragmentView.findViewById(R.id.save_button);
	    	
	    	closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProviderOnlineStatusRequirementDialogFragment.this.dismissAllowingStateLoss();
				}
			});
	    	
	    	save_button.setText(WeyiUIElementHandler.getInstance().stringForKey( getResources().getString(R.string.save_button)));
	    	
	    	save_button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the request is built. The memo box and
					// spinner are still read afterwards through the view references held in
					// fields.
					ProviderOnlineStatusRequirementDialogFragment.this.dismissAllowingStateLoss();
				
					// With no preselected video option this dialog is in off-line mode. The
					// request carries status 2 and the chosen off-line reason. Without a requirement
					// (restored by the system) there is no connection either, so nothing is sent.
					if(m_requirement == null || m_requirement.selectedVideoOptionCodeId == -1){
						WeyiConnection.ProviderOnlineStatus onlineStatus = new WeyiConnection.ProviderOnlineStatus();
						onlineStatus.ProviderOnlineStatusCodeId = 2;
						onlineStatus.OffLineReasonCodeId = offReasonCodeId;
						// Memo text is sent only while the chosen reason shows the memo box.
						// Otherwise OffLineReasonDetail keeps whatever value the new object starts
						// with.
						if(m_memo_et.getVisibility() == View.VISIBLE){
							onlineStatus.OffLineReasonDetail = m_memo_et.getText().toString();
						}
						// This holds the spinner's current value, or the first entry of
						// EstimatedMinutes right after the reason was set up.
						if(m_estimated_spinner.getVisibility() == View.VISIBLE){
							onlineStatus.EstimateOffTime = EstimatedTimeMinutes;
						}
						// The progress circle on activityLite is started only when a request is
						// actually sent.
						if(m_connection != null){
							if(activityLite != null){
								activityLite.startProgressCircle();
							}
							m_connection.changeProviderOnlineStatus(onlineStatus);
						}
					}else{
						// In the online branch, status 1 carries the video option row last
						// clicked, or the preselected one if no row was clicked.
						WeyiConnection.ProviderOnlineStatus onlineStatus = new WeyiConnection.ProviderOnlineStatus();
						onlineStatus.VideoOptionCodeId = VideoOptionCodeId;
						onlineStatus.ProviderOnlineStatusCodeId = 1;
						if(m_connection != null){
							if(activityLite != null){
								activityLite.startProgressCircle();
							}
							m_connection.changeProviderOnlineStatus(onlineStatus);
						}
					}
				}
			});
	    	
	    	m_popup_title_tv = (TextView)fragmentView.findViewById(R.id.ModeTopButton);
	    	m_codelist_title_tv = (TextView)fragmentView.findViewById(R.id.codelist_tv);
	    	m_memo_title_tv = (TextView)fragmentView.findViewById(R.id.memo_textview);
	    	m_memo_title_tv.setText(WeyiUIElementHandler.getInstance().stringForKey( getResources().getString(R.string.ProviderOnlineOffReasonDetail_label)) + " : ");
	    	m_estimated_textview = (TextView)fragmentView.findViewById(R.id.estimated_textview);
	    	m_estimated_textview.setText(WeyiUIElementHandler.getInstance().stringForKey( getResources().getString(R.string.ProviderOnlineOffEstimateTime_label)) + " : ");
	    	m_memo_et = (EditText)fragmentView.findViewById(R.id.memo_edittext);
	    	m_memo_et.setHint(WeyiUIElementHandler.getInstance().stringForKey( getResources().getString(R.string.ProviderOnlineOffReasonDetailHint_label)));
	    	m_estimated_spinner = (Spinner)fragmentView.findViewById(R.id.estimated_spinner);
	    	estimated_spinner_min_tv = (TextView)fragmentView.findViewById(R.id.estimated_spinner_mins);
	    	estimated_spinner_min_tv.setText(WeyiUIElementHandler.getInstance().stringForKey( getResources().getString(R.string.ProviderOnlineOffEstimateTimeMinutes_label) ));
	    	m_question_listview = (ListView)fragmentView.findViewById(R.id.codelist_view);
	    	
	    	if(m_requirement != null){
	    		m_popup_title_tv.setText(m_requirement.PopUpTitle);
	    		m_codelist_title_tv.setText(m_requirement.CodeListTitle);
	    		
	    		// Video-option mode hides every off-line input, so only the list of video options
	    		// is shown.
	    		if(m_requirement.selectedVideoOptionCodeId != -1){
	    			m_estimated_spinner.setVisibility(View.GONE);
		    		estimated_spinner_min_tv.setVisibility(View.GONE);
		    		m_memo_et.setVisibility(View.GONE);
		    		m_memo_title_tv.setVisibility(View.GONE);
		    		m_estimated_textview.setVisibility(View.GONE);
	    			
	    			// The loop keeps the last row whose CodeId matches and stays at 0 when none
	    			// does. For example, CodeIds 3, 5, 7 with selected 5 give row 1.
	    			int offReasonIndex = 0;
	    			for(int i = 0 ; i < m_requirement.VideoOptionCodeList.size() ; i ++){
	    				if(m_requirement.selectedVideoOptionCodeId == m_requirement.VideoOptionCodeList.get(i).CodeId){
	    					offReasonIndex = i;
	    				}
	    			}
	    			VideoOptionAdapter requirementAdapter = new VideoOptionAdapter(getActivity(), m_requirement.VideoOptionCodeList, offReasonIndex );
					
					m_question_listview.setAdapter(requirementAdapter);
					
					// This is seeded with the preselected id, so saving without a click still
					// sends it.
					VideoOptionCodeId = m_requirement.selectedVideoOptionCodeId;
					
					m_question_listview.setOnItemClickListener(new OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							view.setSelected(true);
							VideoOptionCodeId = m_requirement.VideoOptionCodeList.get(position).CodeId;
						}
					});
					
					
					// setSelection scrolls the row into view and setItemChecked marks it. Both use
					// the same index that was handed to the adapter.
					m_question_listview.setSelection(offReasonIndex);
					m_question_listview.setItemChecked(offReasonIndex, true);
	    			
	    		}
				// This block runs after the video-option block. When both preselected codes are
				// set, the off-reason adapter and listener replace the video ones.
				if(m_requirement.selectedOffReasonCodeId != -1){
					
					int offReasonIndex = 0;
					for(int i = 0 ; i < m_requirement.OffReasonCodeList.size() ; i ++){
						if(m_requirement.selectedOffReasonCodeId == m_requirement.OffReasonCodeList.get(i).CodeId){
							offReasonIndex = i;
						}
					}
					OffReasonAdapter requirementAdapter = new OffReasonAdapter(getActivity(), m_requirement.OffReasonCodeList, offReasonIndex );
					
					m_question_listview.setAdapter(requirementAdapter);
					m_question_listview.setSelection(offReasonIndex);
					m_question_listview.setItemChecked(offReasonIndex, true);
					
					// This is seeded with the preselected reason, so saving without a click sends
					// that reason.
					offReasonCodeId = m_requirement.selectedOffReasonCodeId;
					
					m_question_listview.setOnItemClickListener(new OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Each click recomputes which off-line inputs show, using the clicked
							// reason's AllowDetail and AllowEstimatedMin flags.
							view.setSelected(true);
							offReasonCodeId = m_requirement.OffReasonCodeList.get(position).CodeId;
							
							WeyiConnection.OffReasonCode currentReasonCode = m_requirement.OffReasonCodeList.get(position);
							
							if(currentReasonCode.AllowDetail == true){
					    		m_memo_title_tv.setVisibility(View.VISIBLE);
					    		m_memo_et.setVisibility(View.VISIBLE);
					    	}else{
					    		m_memo_title_tv.setVisibility(View.GONE);
					    		m_memo_et.setVisibility(View.GONE);
					    	}
							
							if(currentReasonCode.AllowEstimatedMin == true){
								
								m_estimated_textview.setVisibility(View.VISIBLE);
								
								m_estimated_spinner.setVisibility(View.VISIBLE);
								estimated_spinner_min_tv.setVisibility(View.VISIBLE);
								// Spinner labels are the minute values as text, in list order, so
								// a spinner position maps straight back into EstimatedMinutes. For
								// example, 15, 30, 60 become "15", "30", "60", and position 2
								// yields 60.
								String[] spinnerArray = new String[m_requirement.EstimatedMinutes.size()];
								for(int i = 0 ; i < m_requirement.EstimatedMinutes.size() ; i ++){
									spinnerArray[i] = String.valueOf(m_requirement.EstimatedMinutes.get(i));
								}
								
								ArrayAdapter<String> adapter =new ArrayAdapter<String>(getActivity(),
								android.R.layout.simple_spinner_item,spinnerArray);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								m_estimated_spinner.setAdapter(adapter);
								// This defaults to the first choice, matching the spinner's
								// starting position. EstimatedMinutes must hold at least one
								// value, or get(0) throws.
								EstimatedTimeMinutes = m_requirement.EstimatedMinutes.get(0);
								
								
								m_estimated_spinner.setOnItemSelectedListener( new OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										EstimatedTimeMinutes = m_requirement.EstimatedMinutes.get(position);
									}
									@Override
									public void onNothingSelected(AdapterView<?> parent) {
										
									}
								});
								
							}else{
								m_estimated_spinner.setVisibility(View.GONE);
								estimated_spinner_min_tv.setVisibility(View.GONE);
								m_estimated_textview.setVisibility(View.GONE);
								// -1 marks no estimate. Save also skips the estimate here because
								// the spinner is gone.
								EstimatedTimeMinutes = -1;
							}
						}
					});
					
					// This applies the same visibility and spinner setup for the preselected
					// reason, so the first view matches what clicking that row would produce.
					for(int i = 0 ; i < m_requirement.OffReasonCodeList.size() ; i ++){
						if(m_requirement.selectedOffReasonCodeId == m_requirement.OffReasonCodeList.get(i).CodeId){
							if(m_requirement.OffReasonCodeList.get(i).AllowDetail == true){
					    		m_memo_title_tv.setVisibility(View.VISIBLE);
					    		m_memo_et.setVisibility(View.VISIBLE);
					    	}else{
					    		m_memo_title_tv.setVisibility(View.GONE);
					    		m_memo_et.setVisibility(View.GONE);
					    	}
							if(m_requirement.OffReasonCodeList.get(i).AllowEstimatedMin == true){
								m_estimated_textview.setVisibility(View.VISIBLE);
								m_estimated_spinner.setVisibility(View.VISIBLE);
								estimated_spinner_min_tv.setVisibility(View.VISIBLE);
								String[] spinnerArray = new String[m_requirement.EstimatedMinutes.size()];
								for(int j = 0 ; j < m_requirement.EstimatedMinutes.size() ; j ++){
									spinnerArray[j] = String.valueOf(m_requirement.EstimatedMinutes.get(j));
								}
								
								ArrayAdapter<String> adapter =new ArrayAdapter<String>(getActivity(),
								android.R.layout.simple_spinner_item,spinnerArray);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								m_estimated_spinner.setAdapter(adapter);
								EstimatedTimeMinutes = m_requirement.EstimatedMinutes.get(0);
								
								m_estimated_spinner.setOnItemSelectedListener( new OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										EstimatedTimeMinutes = m_requirement.EstimatedMinutes.get(position);
									}
									@Override
									public void onNothingSelected(AdapterView<?> parent) {
										
									}
								});
								
							}else{
								m_estimated_spinner.setVisibility(View.GONE);
								estimated_spinner_min_tv.setVisibility(View.GONE);
								m_estimated_textview.setVisibility(View.GONE);
								EstimatedTimeMinutes = -1;
							}
						}
					}
					
				}
			}
    	}
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset mChildFragmentManager through reflection
        try {
            // The field is looked up on the class two levels above TextFragmentView and written on
            // this instance. A missing field or denied access becomes a RuntimeException thrown
            // out of onDetach.
            Field childFragmentManager = TextFragmentView.class.getSuperclass().getSuperclass()
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A null, empty or single-space context logs the exception description with its message.
     * Otherwise the context replaces the message, or follows it after "(CONT):" when appendMessage
     * is true.
     */
    private void logExceptions(Exception e , String contextualDescription , boolean appendMessage , boolean fatal){
		if(contextualDescription == null || contextualDescription.equalsIgnoreCase("") || contextualDescription.equalsIgnoreCase(" ")){
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-SituationDialFr", true);
		}else{
			if(appendMessage == false){
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + contextualDescription, 'e', "Weyi-SituationDialFr", true);
			}else{
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + contextualDescription, 'e', "Weyi-SituationDialFr", true);
			}
		}
		
		// This needs mTracker from onCreate. The analytics hit carries only the thread and
		// exception description, not the context text.
		this.mTracker.send(new HitBuilders.ExceptionBuilder()
		        .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
		        .setFatal(fatal)
		        .build());
		
	}
}
