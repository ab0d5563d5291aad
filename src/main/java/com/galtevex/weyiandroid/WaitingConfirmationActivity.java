/*
 * Shows a full-screen dialog fragment that the back key cannot close, telling the user a service
 * request is waiting and then following the call through received, listening and finished states.
 * The host fills the public m_service and mainPage fields. onResume then runs setupService once to
 * fill the request details and bind the status bar views. The public update methods check that the
 * fragment is still attached and post their view changes to the UI thread. updateNewTime keeps a
 * running total of call time beside the latest value, and the status bar stays shown while either
 * the network or the other-party warning is visible.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.Service;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

public class WaitingConfirmationActivity extends DialogFragment {

	/**
	 * Takes no arguments, so the caller must assign m_service and mainPage on the returned
	 * instance before showing it, because setupService and the menu button read them.
	 */
	public static WaitingConfirmationActivity newInstance() {
		WaitingConfirmationActivity f = new WaitingConfirmationActivity();
		return f;
	}

	private Activity m_activity;
	private LinearLayout fragmentLayout;
	/**
	 * Request whose details fill the labels in setupService; while it is null, onResume leaves
	 * those labels unset.
	 */
	public Service m_service;
	/**
	 * Counted in seconds, as updateNewTime formats them; both counters go back to zero each time
	 * the view is created.
	 */
	public long currentConversationTime;
	public long totalConversationTime;
	private TextView currentTimeLabel;
	private TextView totalTimeLabel;
	private LinearLayout m_call_timeLayout;
	/**
	 * Host page whose changeToChat the menu button calls; it must be non-null by the time the
	 * button is tapped.
	 */
	public MainPageActivityLite mainPage;
	private Button menu_button;
	/**
	 * Public so the host can reach it; newUpdate(true) shows it and a tap on the menu button hides
	 * it.
	 */
	public TextView menu_button_badge;
	private TextView msgLabel, titleLabel;

	private RelativeLayout statusBar;
	private Button internetBtn, providerOfflineBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_activity = super.getActivity();

		// Inflated without attaching to container; DialogFragment then sets the returned view as
		// the content of the dialog built in onCreateDialog.
		fragmentLayout = (LinearLayout) inflater.inflate(R.layout.waiting_confirmation, container, false);
		msgLabel = (TextView) fragmentLayout.findViewById(R.id.tv_confirmattion_msg);
		titleLabel = (TextView) fragmentLayout.findViewById(R.id.title_label);
		currentConversationTime = 0;
		totalConversationTime = 0;
		currentTimeLabel = (TextView) fragmentLayout.findViewById(R.id.current_call_time_label);
		totalTimeLabel = (TextView) fragmentLayout.findViewById(R.id.total_call_time_label);
		m_call_timeLayout = (LinearLayout) fragmentLayout.findViewById(R.id.llayout4);
		// Call times stay hidden until the first updateNewTime call makes this row visible.
		m_call_timeLayout.setVisibility(View.INVISIBLE);
		menu_button = (Button) fragmentLayout.findViewById(R.id.menuButton);
		menu_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// menu_button_badge is assigned after this listener is set, but it is only read at
				// click time, so by then it holds the found view.
				menu_button_badge.setVisibility(View.INVISIBLE);
				mainPage.changeToChat();
			}
		});

		menu_button_badge = (TextView) fragmentLayout.findViewById(R.id.badge_menu_button);

		return fragmentLayout;
	}

	public void onResume() {
		super.onResume();
		// A null fragmentLayout means onCreateView has not run yet, so there are no views to fill.
		if (fragmentLayout != null) {
			if (getActivity() != null && isAdded()) {
				setupService();
			}
		}
	}

	/**
	 * Treats currentTime as whole seconds. The value replaces the current figure and is added to
	 * the total, so a caller that passes a growing elapsed time counts earlier seconds again. For
	 * example, 75 gives 75/60 = 1 and 75%60 = 15, shown as 01:15; a later call with 30 shows 00:30
	 * and a total of 105 seconds, 01:45.
	 */
	public void updateNewTime(long currentTime) {
		currentConversationTime = currentTime;
		totalConversationTime += currentTime;

		// Minutes are not folded into hours, so 3700 seconds shows as 61:40.
		int old = (int) currentConversationTime;
		int min = old / 60;
		int sec = old % 60;
		final String timerValue = String.format("%02d:%02d", min, sec);

		old = (int) totalConversationTime;
		min = old / 60;
		sec = old % 60;
		final String timerValue2 = String.format("%02d:%02d", min, sec);
		// Formatting runs on the caller's thread. Only the view changes are posted to the UI
		// thread, and only while the fragment is attached, since getResources needs an attached
		// fragment.
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					m_call_timeLayout.setVisibility(View.VISIBLE);
					currentTimeLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.call_time)) + " " + timerValue);
					totalTimeLabel.setText(WeyiUIElementHandler.getInstance()
							.stringForKey(getResources().getString(R.string.total_call_time_label)) + " : " + timerValue2);
				}
			});
		}
	}

	// Google Analytics
	private String screenType = "DialogFragment~";
	/**
	 * Joined with screenType to form the analytics screen name DialogFragment~WaitingConfirmation.
	 */
	private String screenName = "WaitingConfirmation";
	private Tracker mTracker;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The application object must be an AnalyticsApplication, or this cast fails when the
		// dialog is created.
		mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

		// Passes the current default handler in, so each dialog creation wraps whatever handler
		// was installed before it.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity()
				.getApplicationContext()));

		// Set the screen name on the tracker so that it will be used in all
		// hits sent from this screen.
		mTracker.setScreenName(screenType + screenName);
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Empty full-screen content that DialogFragment later replaces with the view returned by
		// onCreateView.
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rl);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		// The window is sized to match the parent after setContentView, so the black background
		// fills the whole window.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Swallow the back key so the dialog cannot be dismissed with it
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				// Any key other than back falls through to the dialog's default handling.
				return false;
			}
		});
		return dialog;
	}

	/**
	 * Runs at most once per instance: setupAlready is set after the labels are filled, so later
	 * resumes skip this. The captions come from localized strings and the values come from
	 * m_service. The status bar and its two buttons are looked up only here, so the
	 * connection-status methods below need this to have run first.
	 */
	private void setupService() {
		if (m_service != null && !setupAlready) {
			ImageView headImg = (ImageView) fragmentLayout.findViewById(R.id.imageView1);

			// Without a bitmap the layout's default image stays in place.
			if (m_service.person_image != null) {
				headImg.setImageBitmap(m_service.person_image);
				headImg.setScaleType(ImageView.ScaleType.FIT_XY);
			}

			TextView typeLabel1 = (TextView) fragmentLayout.findViewById(R.id.typeLabel1);
			TextView typeLabel2 = (TextView) fragmentLayout.findViewById(R.id.typeLabel2);
			TextView nameLabel1 = (TextView) fragmentLayout.findViewById(R.id.nameLabel1);
			TextView nameLabel2 = (TextView) fragmentLayout.findViewById(R.id.nameLabel2);
			TextView serviceLabel1 = (TextView) fragmentLayout.findViewById(R.id.serviceLabel1);
			TextView serviceLabel2 = (TextView) fragmentLayout.findViewById(R.id.serviceLabel2);
			TextView situationLabel1 = (TextView) fragmentLayout.findViewById(R.id.situationLabel1);
			TextView situationLabel2 = (TextView) fragmentLayout.findViewById(R.id.situationLabel2);
			TextView additionalInfoLabel1 = (TextView) fragmentLayout.findViewById(R.id.additionalInfoLabel1);
			TextView additionalInfoLabel2 = (TextView) fragmentLayout.findViewById(R.id.additionalInfoLabel2);

			typeLabel1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_cell_1)) + " : ");
			typeLabel2.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_type_3)));
			nameLabel1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_cell_2)) + " : ");
			nameLabel2.setText(m_service.m_user_name);
			serviceLabel1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_cell_3)) + " : ");
			// Shows m_from_l and m_to_l joined by three dashes, for example A---B.
			serviceLabel2.setText(m_service.m_from_l + "---" + m_service.m_to_l);
			situationLabel1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.situation_title)) + " : ");
			situationLabel2.setText(m_service.m_situation);
			additionalInfoLabel1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_21)) + " : ");
			// A null tag hides both the caption and the value, rather than showing an empty row.
			if (m_service.m_ServiceTag != null) {
				additionalInfoLabel2.setText(m_service.m_ServiceTag);
			} else {
				additionalInfoLabel1.setVisibility(View.GONE);
				additionalInfoLabel2.setVisibility(View.GONE);
			}
			msgLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_vc_nav_1)));
			titleLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_vc_nav_1)));
			setupAlready = true;
			
			statusBar = (RelativeLayout) fragmentLayout.findViewById(R.id.applicationStatusView);
			internetBtn = (Button) fragmentLayout.findViewById(R.id.InternetIssueButton);
			providerOfflineBtn = (Button) fragmentLayout.findViewById(R.id.providerStatusButton_1);
			
			internetBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_issue_alert_1)));
			providerOfflineBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.other_party_offline)));

		}
	}

	private boolean setupAlready = false;

	/**
	 * Passing true shows the menu badge and false hides it; the change is dropped when the
	 * fragment is not attached.
	 */
	public void newUpdate(boolean notice) {
		if (getActivity() != null && isAdded()) {
			final boolean notice2 = notice;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					if (notice2)
						menu_button_badge.setVisibility(View.VISIBLE);
					else
						menu_button_badge.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * The cover argument is not read; only the message and title text change.
	 */
	public void receiveACall(String cover) {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					msgLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.call_received)));
					titleLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_vc_nav_2)));
				}
			});
		}
	}

	public void showCallFinishView() {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					msgLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.call_finished)));
					titleLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_vc_nav_2)));
				}
			});
		}
	}

	/**
	 * Shows the same call_finished message and service_vc_nav_2 title as showCallFinishView.
	 */
	public void waitingForCallFinishView() {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					msgLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.call_finished)));
					titleLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_vc_nav_2)));
				}
			});
		}
	}

	public void startListening() {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					msgLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.listening_label)));
					titleLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_vc_nav_2)));
				}
			});
		}
	}

	/**
	 * Shows the network warning and the bar that holds it; statusBar and internetBtn must already
	 * be bound by setupService.
	 */
	public void onInternetIssue() {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					if (statusBar.getVisibility() != View.VISIBLE) {
						statusBar.setVisibility(View.VISIBLE);
					}

					internetBtn.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Hides the network warning, but hides the bar only when the other-party warning is not also
	 * showing, so any remaining warning stays visible.
	 */
	public void onInternetRecover() {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					internetBtn.setVisibility(View.GONE);
					if (providerOfflineBtn.getVisibility() != View.VISIBLE) {
						statusBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Works like onInternetIssue, but for the other-party offline warning.
	 */
	public void onUserOffline() {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					if (statusBar.getVisibility() != View.VISIBLE) {
						statusBar.setVisibility(View.VISIBLE);
					}

					providerOfflineBtn.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Hides the offline warning and, unless the network warning is still visible, the whole bar.
	 * For example, with both warnings shown, this leaves the bar up, and a later onInternetRecover
	 * hides it.
	 */
	public void onUserOnline() {
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stuff that updates the UI
					providerOfflineBtn.setVisibility(View.GONE);
					if (internetBtn.getVisibility() != View.VISIBLE) {
						statusBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clear the support Fragment's child fragment manager after detaching
		try {
			// Calling getSuperclass twice reaches the support Fragment class, which declares
			// mChildFragmentManager; nulling it after detach means no child manager from this
			// attachment is kept.
			Field childFragmentManager = WaitingConfirmationActivity.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			// A missing field or blocked access becomes a RuntimeException, so with a support
			// library that lacks this field, detaching crashes.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logs through WeyiLoggingHandler under the tag Weyi-WaitingConfirma, then sends an analytics
	 * exception hit whose fatal flag is doImmediateSend. mTracker is set in onCreateDialog, so
	 * this needs the dialog to have been created.
	 */
	private void logExceptions(Exception e, String additionalMsg, boolean continuation, boolean doImmediateSend) {

		// Null, empty or single-space text counts as no extra message, and then both continuation
		// branches log only the exception message.
		if (additionalMsg == null || additionalMsg.equalsIgnoreCase("") || additionalMsg.equalsIgnoreCase(" ")) {
			if (!continuation) {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-WaitingConfirma", true);
			} else {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e',
						"Weyi-WaitingConfirma", true);
			}
		} else {
			// Without continuation, the extra text replaces the exception message. With it, the
			// text is appended on a new line after (CONT):, so message boom and text retry log
			// boom and then a line reading (CONT): retry.
			if (!continuation) {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + additionalMsg, 'e', "Weyi-WaitingConfirma", true);
			} else {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): "
								+ additionalMsg, 'e', "Weyi-WaitingConfirma", true);
			}
		}
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e)).setFatal(doImmediateSend).build());
	}

}
