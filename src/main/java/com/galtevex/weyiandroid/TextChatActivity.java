/*
 * Runs a full-screen chat dialog in which the user writes text and attaches photos and voice clips
 * to the bubble at the bottom of the list, while provider replies arrive through a text session.
 * onResume binds the views and sets the listeners. Once per chat, it also starts the session on
 * the shared connection. The session callbacks then fill ChatAdapter rows, swap download
 * placeholders for real images and audio, and append a fresh bubble each time a block is closed.
 * User input goes to the adapter's last row and to the session's current block, while a pulse
 * timer animates the avatar of the row the provider is replying in. Call timing, connection state
 * and provider state arrive through public methods and update a status bar on the UI thread.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.ChatAdapter;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.handlers.WeyiVariablePersistanceHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.AudioObject;
import com.galtevex.weyiandroid.libs.AudiofileListener;
import com.galtevex.weyiandroid.libs.ChatBubble;
import com.galtevex.weyiandroid.libs.ImageObject;
import com.galtevex.weyiandroid.libs.ImageUtility;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.Service;
import com.galtevex.weyiandroid.libs.TextBlock;
import com.galtevex.weyiandroid.libs.TextSession;
import com.galtevex.weyiandroid.libs.TextSessionInterface;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.utils.AudioChatFile;
import com.galtevex.weyiandroid.utils.DialogErrorInterface;
import com.galtevex.weyiandroid.utils.PhotoChatFile;
import com.galtevex.weyiandroid.utils.ProgressDialogCustom;
import com.galtevex.weyiandroid.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DialogErrorInterface callbacks at the end show and hide the status bar indicators for
 * internet and provider problems.
 */
public class TextChatActivity extends DialogFragment  implements DialogErrorInterface {
	/**
	 * Static, so one connection is shared by every instance. It must be set before onResume for a
	 * session to start.
	 */
	public static WeyiConnection m_connection;

	/**
	 * Provider details for the header and for new bubbles. setupService leaves the header
	 * untouched when this is null.
	 */
	public Service m_service;
	/**
	 * Null until SessionStarted runs. endChatSegment and the attachment handlers dereference it,
	 * and once it is set onResume does not start another session.
	 */
	private TextSession m_session;

	/**
	 * Whether the attachment options panel is open. The arrow button and focus on the text field
	 * switch it.
	 */
	private boolean optionsOn = false;

	private ImageButton arrowButton;
	private LinearLayout optionsImages;
	private LinearLayout optionsText;
	private ChatAdapter adapter;
	private ListView chatList;
	private EditText chatText;

	private ImageButton endChatButton;
	/**
	 * Last count from newerCountUpdate. enableButton acts only while it is not zero.
	 */
	private int newerCount = 0;

	private ImageButton galleryButton;
	private ImageButton cameraButton;
	private ImageButton microphoneButton;

	private Button topModeButton;
	private Button callButton;
	private Button callingBtn;
	private Button internetBtn;
	private Button providerOfflineBtn;

	private TextView cameraTextView;
	private TextView galleryTextView;
	private TextView microTextView;
	private TextView ServiceTextView;
	private TextView selectModeLabel;
	private TextView newCountView;

	private CircleImageView providerPic;
	private TextView providerNameTextView;
	private RatingBar ratingbar;
	private Button doneButton;
	private boolean ModeSelected = false;
	private View fragmentView;
	private ProgressDialogCustom progress;
	private RelativeLayout audiorecordView;
	private TextView audiorecordTextView;
	private RelativeLayout statusBar;
	/**
	 * Timer for the avatar pulse. At most one exists at a time, as animateProvider enforces.
	 */
	Timer providerTimer = null;
	/**
	 * Kept so the scroll observer is registered only once on the kept adapter.
	 */
	private DataSetObserver chatObserver;

	private String screenType = "DialogFragment~";
	private String screenName = "TextChatActivity";
	private Tracker mTracker;

	/**
	 * Builds a borderless dialog around an empty RelativeLayout. DialogFragment then places the
	 * view from onCreateView into this dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		 final RelativeLayout root = new RelativeLayout(getActivity());
		    root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
		    Dialog dialog = new Dialog(getActivity());
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dialog.setContentView(root);
		    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		    // -1 is MATCH_PARENT for both width and height, so with the black background the
		    // dialog covers the screen.
		    dialog.getWindow().setLayout(-1, -1);
		    // the back key is consumed so it cannot close the dialog
		    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface arg0, int keyCode,
		                KeyEvent event) {
		            return keyCode == KeyEvent.KEYCODE_BACK;
		        }
		    });
		    return dialog;
	}

	/*************Audio Files********************/
	private boolean isplaying;
	/**
	 * Last clip that a listener reported as started or stopped. Together with isplaying, it tells
	 * which clip is playing now, if any.
	 */
	private AudioChatFile currentPlayFile;
	/**
	 * Each call returns a new listener, but every listener reads and writes the same two fields.
	 * All audio files in the chat therefore share one record of the playing clip, and onPause uses
	 * that record.
	 */
	private AudiofileListener getaudiofilelistener(){
		AudiofileListener audioListener = new AudiofileListener(){

			@Override
			public void audioStartToPlay(AudioChatFile currentPlayFile) {
				TextChatActivity.this.currentPlayFile = currentPlayFile;
				TextChatActivity.this.isplaying = true;
			}

			@Override
			public void audioStopToPlay(AudioChatFile currentPlayFile) {
				TextChatActivity.this.currentPlayFile = currentPlayFile;
				TextChatActivity.this.isplaying = false;
			}

			@Override
			public boolean audioIsPlaying() {
				return TextChatActivity.this.isplaying;
			}

			@Override
			public AudioChatFile currentAudio() {
				return TextChatActivity.this.currentPlayFile;
			}
		};
		return audioListener;		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
		// Wraps the handler that was installed before and passes it on together with the tracker.
		// The wrapper becomes the default for every thread of the process, not just this screen.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, 
                                                                           Thread.getDefaultUncaughtExceptionHandler(),
                                                                           getActivity().getApplicationContext()));
		// The screen name sent is the two fields joined, giving DialogFragment~TextChatActivity.
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Self reference handed to PhotoChatFile objects built inside session callbacks, where
		// this would name the anonymous callback instead.
		this.textFragment = this;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onResume looks up every control in this view, and it skips all of its setup while this
		// is null.
		fragmentView = inflater.inflate(R.layout.activity_text_chat, container,
				false);
		return this.fragmentView;
	}

	private long startTime;

	/**
	 * Session and first block ids passed to startTextSession. They must be set before the resume
	 * that starts the session, because later resumes with a session already present do not start
	 * it again.
	 */
	public int textSessionId;

	public int textBlockIdStart;

	/**
	 * The final log line runs even when fragmentView is null and all setup is skipped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Views are rebound and listeners reset on every resume. The adapter and the text session
		// are created once and kept, so a chat opened again shows what came while it was closed.
		if (fragmentView != null) {

		startTime = SystemClock.uptimeMillis();

		arrowButton = (ImageButton) fragmentView
				.findViewById(R.id.options_arrow);

		optionsImages = (LinearLayout) fragmentView
				.findViewById(R.id.icon_button_layout);
		optionsText = (LinearLayout) fragmentView
				.findViewById(R.id.icon_text_layout);
		arrowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onArrowClick(arg0);
			}
		});

		endChatButton = (ImageButton) fragmentView
				.findViewById(R.id.enter_button);
		endChatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				endChatSegment();
			}
		});

		// The send button starts disabled. The text watcher, the attachment handlers and
		// newerCountUpdate turn it back on, and only while the newer count is not zero.
		endChatButton.setEnabled(false);
		endChatButton.setAlpha(0.5f);

		cameraButton = (ImageButton) fragmentView
				.findViewById(R.id.cameraButton);
		galleryButton = (ImageButton) fragmentView
				.findViewById(R.id.galleryButton);
		microphoneButton = (ImageButton) fragmentView
				.findViewById(R.id.microphoneButton);

		// Badge for the count from newerCountUpdate. It is cleared and hidden until the first
		// report arrives.
		newCountView = (TextView) fragmentView
				.findViewById(R.id.badge_phone_button);
		newCountView.setText("");
		newCountView.setVisibility(View.INVISIBLE);

		cameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onTakePhotoClick(v);
			}
		});

		galleryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onGalleryClick(v);
			}
		});
		
		audiorecordView = (RelativeLayout)fragmentView.findViewById(R.id.AudioRecordView);
		audiorecordTextView = (TextView)fragmentView.findViewById(R.id.audioRecordText);

		topModeButton = (Button) fragmentView.findViewById(R.id.ModeTopButton);

		callButton = (Button) fragmentView.findViewById(R.id.PhoneButton);

		// The phone button and the call timer button leave the chat the same way. The main page is
		// told the user is out of text chat, and the dialog closes even if state was already
		// saved.
		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextChatActivity.this.main_page.updateIntext(false);
				dismissAllowingStateLoss();
			}
		});

		statusBar = (RelativeLayout) fragmentView
				.findViewById(R.id.applicationStatusView);
		callingBtn = (Button) fragmentView.findViewById(R.id.callingButton);
		providerOfflineBtn = (Button) fragmentView
				.findViewById(R.id.providerStatusButton);
		internetBtn = (Button) fragmentView
				.findViewById(R.id.InternetIssueButton);

		// All three indicators start hidden. The internet, provider and call methods below show
		// them, and the bar is hidden again only when none of its buttons is visible.
		statusBar.setVisibility(View.GONE);
		providerOfflineBtn.setVisibility(View.GONE);
		internetBtn.setVisibility(View.GONE);
		
		callingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextChatActivity.this.main_page.updateIntext(false);
				dismissAllowingStateLoss();
			}
		});

		// Recording numbers restart at zero on each resume, so the first clip after a resume is
		// named 1 again.
		this.audioFileCount = 0;
		this.providerAudioFileCount = 0;
		// Must run after endChatButton is bound, because setupService disables that button too.
		setupService();
		// Press-and-hold recording. Touch down starts a clip, moving recolors the prompt by
		// whether the finger is over the button, and lifting sends the clip over the button or
		// cancels it elsewhere.
		this.microphoneButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getActionMasked();
				// Button bounds in its parent's coordinates. The touch point is converted the same
				// way by adding the button's left and top to the event's view-relative x and y.
				// Example: a 100 px button at left 40, top 900, touched at x 30, y 50, tests
				// 70,950, which is inside.
				Rect view = new Rect(v.getLeft(), v.getTop(), v.getRight(),
						v.getBottom());
				// The last row is the bubble still being written. This is looked up on every
				// event, and ACTION_UP attaches the finished clip to it.
				ChatBubble userBubble = adapter.getItem(adapter.getCount() - 1);

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// The slide-up prompt appears at once, before any of the checks below.
					activeAudio(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.slide_up)));

					PackageManager packageManager = TextChatActivity.this.getActivity().getPackageManager();
					// No recording starts while the last row is off screen, because the finished
					// clip must go into that row's files layout.
					if (TextChatActivity.this.getCurrentChatView() == null){
						break;
					}
					if (packageManager
							.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
						ChatBubble item = TextChatActivity.this.adapter
								.getItem(adapter.getCount() - 1);
						// The counter gives each clip a distinct name within this resume: 1, 2, 3
						// and so on.
						audioFileCount++;
						audioFile = new AudioChatFile(
								String.valueOf(audioFileCount),
								TextChatActivity.this.getActivity(),
								TextChatActivity.this.getaudiofilelistener());
						// A fresh file is expected to be neither recorded nor recording, so
						// recording begins. Otherwise the short-message notice turns red and fades
						// after a second.
						if (!audioFile.isRecorded() && !audioFile.isRecording()) {
							audioFile.startRecording();
						} 
						else {
							 deactiveAudio(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.short_message)),
									false);
						}
					}
					else {						
						deactiveAudio(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.short_message)),
								false);
					}

					break;

				case MotionEvent.ACTION_UP:
					// no recording was started on touch down
					if (audioFile == null) {
						break;
					}
					// Releasing over the button sends the clip, and releasing anywhere else
					// cancels it.
					if (view.contains(
							v.getLeft() + (int) event.getX(),
							v.getTop() + (int) event.getY()
							)
					) {

						audioFile.stopRecording();
						// Clips under 1000 ms by getDuration are not sent. The red notice is shown
						// and the clip is not attached.
						if(audioFile.getDuration() < 1000){
							deactiveAudio(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.short_message)),
									false);
							break;
						}	
						// The clip is marked played so the sender's own copy does not show as
						// unheard. It is then shown in the last row and stored on its bubble,
						// which lets the text watcher keep sending on even with empty text.
						audioFile.isPlayed = true;

						audioFile.addFileToLayout(
								(ViewGroup) getCurrentChatView().findViewById(
										R.id.files_layout),
								TextChatActivity.this.getActivity());
						userBubble.addUserFile(audioFile);
						TextChatActivity.this.enableButton();

						// Encoded recording, sent in the AudioData field next to fixed FileName,
						// MimeType and Length values.
						String audiodata = audioFile.getString();

						AudioObject newa = new AudioObject();
						// Every outgoing clip carries audio id 1 and device version 1, with
						// finishDownload and needUpdate both set to true.
						newa.AudioId = 1;
						newa.finishDownload = true;
						newa.audioObject = new JSONObject();

						try {
							newa.audioObject.put("FileName", "1.mp3");
							newa.audioObject.put("MimeType", "waf");
							newa.audioObject.put("Length", 3);
							newa.audioObject.put("AudioData", audiodata);
						} catch (JSONException ex) {
							logExceptions(ex,null,false,false);
						}

						newa.needUpdate = true;
						newa.deviceVersionId = 1;
						// Goes to the client side of the session's current block, the block that
						// endChatSegment later finishes.
						TextChatActivity.this.m_session.currentBlock.addAudio(
								TextBlock.TextSessionSide.Client, newa);

						// Clearing the field makes a later ACTION_UP without a new recording stop
						// at the null check.
						audioFile = null;
						deactiveAudio(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.short_message)),
								true);

					} else {
						// Released off the button, so the cancelled notice is shown and the
						// recording is stopped and dropped.
						deactiveAudio(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.cancelled)),
								false);

						audioFile.stopRecording();
						audioFile = null;
					}

					break;

				case MotionEvent.ACTION_MOVE:
					// While the finger moves only the prompt changes: black slide-up text over the
					// button, red release text off it.
					if (view.contains(
							v.getLeft() + (int) event.getX(),
							v.getTop() + (int) event.getY()
							)
					) {
						WeyiLoggingHandler.getInstance().sendLogToHandler("TouchMicrophone - INSIDE", 'i', "Weyi-TextChatActivit",false);
						changeStatusofAudio(
								WeyiUIElementHandler.getInstance().stringForKey(
										TextChatActivity.this.getResources()
												.getString(R.string.slide_up)),
								false);
					} else {

						WeyiLoggingHandler.getInstance().sendLogToHandler("TouchMicrophone - OUTSIDE", 'i', "Weyi-TextChatActivit",false);

						changeStatusofAudio(
								WeyiUIElementHandler.getInstance().stringForKey(
										TextChatActivity.this.getResources()
												.getString(R.string.release)),
								true);

					}

					break;
				}
				// Returning false leaves the event unconsumed here, so the button's own touch
				// handling still runs.
				return false;
			}

		});

		// The options panel starts collapsed on every resume.
		this.optionsImages.setVisibility(View.GONE);
		this.optionsText.setVisibility(View.GONE);

		// Created once with this fragment as owner. It is kept across resumes and set again on the
		// newly found ListView.
		if (adapter == null) {
			adapter = new ChatAdapter(
					getActivity().getApplicationContext(),
					R.layout.activity_text_chat,
					this
					);
		}
		chatList = (ListView) fragmentView.findViewById(R.id.chat_listview);
		// Always-scroll transcript mode moves the list to the bottom when rows are added.
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		this.chatList.setDivider(null);

		this.chatList.setAdapter(adapter);
		// Registered once. Each data change selects position getCount(), one past the last row, to
		// keep the newest bubble in view.
		if (chatObserver == null) {
			chatObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					chatList.setSelection(adapter.getCount());
				}

			};
			adapter.registerDataSetObserver(chatObserver);
		}

		chatText = (EditText) fragmentView.findViewById(R.id.chat_text);
		// Gaining focus in the text field collapses the attachment options, so the keyboard and
		// the options are not open together.
		chatText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (optionsOn) {
						// we hide the options
						optionsOn = false;
						arrowButton
								.setBackgroundResource(R.drawable.ic_up_chat_arrow);
						optionsImages.setVisibility(View.GONE);
						optionsText.setVisibility(View.GONE);
					}
				}
			}
		});

		// Mirrors each edit into the last bubble's visible text, its userMessage and its block's
		// content, then sets the send button state.
		chatText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Nothing is copied while the last row is not on screen, because its text view is
				// needed first.
				if (getCurrentChatView() == null){
					return;
				}
				TextView userT = (TextView) getCurrentChatView()
						.findViewById(R.id.user_bubble_text);
				
				userT.setText(s.toString());
				ChatBubble item = adapter.getItem(adapter.getCount() - 1);
				item.userMessage = s.toString();
				item.block.m_content = s.toString();

				// Empty text keeps sending on only when files are attached. For example, clearing
				// the text of a bubble that holds one photo still allows sending.
				if (s.length() <= 0) {
					if (item.userFiles.size() <= 0) {
						disableButton();
					} else {
						enableButton();
					}
				} else {
					enableButton();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		// The session is started only when a shared connection has been set, and once per chat: a
		// chat opened again goes on with it. SessionStartedFailed closes the dialog.
		if (m_connection != null && m_session == null) {

			m_connection.startTextSession(textSessionId,textBlockIdStart,
					new TextSessionInterface() {
						@Override
						public void SessionStarted(TextSession session) {

							WeyiLoggingHandler.getInstance().sendLogToHandler("Session Started", 'i', "Weyi-TextChatActivit",false);

							
							// From here on, endChatSegment and the attachment handlers can reach
							// the current block.
							TextChatActivity.this.m_session = session;
							// -1 means no provider row is pulsing, so the first update starts the
							// animation without ending another row.
							TextChatActivity.this.currentProviderPosition = -1;
						}
						@Override
						public void SessionStartedFailed() {
							WeyiLoggingHandler.getInstance().sendLogToHandler("Session Started Failed", 'i', "Weyi-TextChatActivit",false);

							dismissAllowingStateLoss();
						}

						@Override
						public void receiveNewUpdate(TextSession session,
								TextBlock block) {
							// Every provider update tells the main page the user is in text chat.
							TextChatActivity.this.main_page.updateIntext(true);
							
							int textBlockId = block.textBlockId;
							
							// The bubble is found by block id, but the row view is found by the
							// block's place in the session's block list. Rows and blocks must
							// therefore stay in the same order.
							final ChatBubble item = adapter
									.getItemFromId(textBlockId);
							item.providerMessage = block.p_content;
							item.mode = block.mode;
							final int index = session.blockList.indexOf(block);
							/** images */
							for (ImageObject newimg : block.p_imageList) {
								// Each provider image that is not downloaded and not already shown
								// gets an empty placeholder in the row, which finishDownload later
								// swaps for the image. The containsProviderFile check stops
								// repeated updates from adding a second placeholder for the same
								// id.
								if (newimg.finishDownload == false
										&& !item.containsProviderFile(
												newimg.ImageId, true)) {
									PhotoChatFile newp = new PhotoChatFile(
											"weyiprovidertempDownload"
													+ String
															.valueOf(newimg.ImageId),
											TextChatActivity.this
													.main_page,
											TextChatActivity.this.textFragment,
											null);
									newp.imageId = newimg.ImageId;
									newp.setImage(null);
									newp.addFileToLayout(
											(ViewGroup) getViewByPosition(
													index, chatList)
													.findViewById(
															R.id.provider_files_layout),
											TextChatActivity.this.main_page);

									item.addProviderFile(newp);

								}

							}

							/** audio */
							for (AudioObject newa : block.p_audioList) {
								// Audio gets the same placeholder treatment, with each placeholder
								// starting as unheard.
								if (newa.finishDownload == false
										&& !item.containsProviderFile(
												newa.AudioId, false)) {
									AudioChatFile newp = new AudioChatFile(
											"WeyiproviderDownload"
													+ String
															.valueOf(newa.AudioId),
											TextChatActivity.this
													.main_page,
											TextChatActivity.this.getaudiofilelistener()
											);
									newp.audioId = newa.AudioId;
									newp.isPlayed = false;
									newp.addFileToLayout(
											(ViewGroup) getViewByPosition(
													index, chatList)
													.findViewById(
															R.id.provider_files_layout),
											TextChatActivity.this.main_page);

									item.addProviderFile(newp);

								}

							}

							// For a row outside the visible range, getViewByPosition returns an
							// adapter-built view that is not in the list, so text set on it is not
							// displayed.
							TextView providerT = (TextView) getViewByPosition(
									index, chatList).findViewById(
									R.id.provider_bubble_text);
							providerT.setText(item.providerMessage);
							// When the provider moves to another row, the old row's pulse is
							// stopped and its avatar restored before the new row starts pulsing.
							if (currentProviderPosition != index) {
								if (currentProviderPosition >= 0) {
									endProvider(currentProviderPosition);
								}
								currentProviderPosition = index;
								animateProvider();
							}
							TextView timeT = (TextView) getViewByPosition(
									index, chatList).findViewById(
									R.id.time_bubble_text);
							timeT.setText(item.mode);

							// If the update is not for the last row and the keyboard is not taking
							// text, the list scrolls back to the last row.
							if (index != adapter.getCount() - 1) {
								InputMethodManager inputManager = (InputMethodManager) TextChatActivity.this.main_page.getSystemService(
								Context.INPUT_METHOD_SERVICE);
								if (!inputManager.isAcceptingText())
									chatList.smoothScrollToPosition(adapter.getCount() - 1);
							}
							currentProviderPosition = index;
						}

						@Override
						public void newerCountUpdate(TextSession session,
								int count) {
							// newerCount is stored before enableButton runs, because enableButton
							// reads it. Example: count 3 with typed text shows badge 3 and enables
							// sending, while count 0 hides the badge and disables sending whatever
							// was typed.
							ChatBubble item = adapter.getItem(adapter
									.getCount() - 1);
							newerCount = count;
							if (count == 0) {
								newCountView.setVisibility(View.INVISIBLE);
								disableButton();
							} else {
								newCountView.setText(String.valueOf(count));
								newCountView.setVisibility(View.VISIBLE);
								if ((item.userMessage != null)
										&& (item.userMessage.length() > 0)) {
									enableButton();
								}
								if (item.userFiles != null
										&& item.userFiles.size() > 0) {
									enableButton();
								}

							}
						}

						@Override
						public void finishDownload(TextSession session,
								TextBlock block) {
							final int textBlockId = block.textBlockId;

							final ChatBubble item = adapter
									.getItemFromId(textBlockId);

							// add image
							for (ImageObject newimg : block.p_imageList) {
								// Only files that have finished downloading and still have a
								// placeholder are replaced. Removing the placeholder first keeps
								// one entry per id.
								if (newimg.finishDownload == true
										&& item.containsProviderFile(
												newimg.ImageId, true)) {
									item.removeProviderFile(newimg.ImageId,
											true);

									// StringToBitMap scales the image to at most 600 px a side. If
									// the data does not decode, setImage receives null.
									PhotoChatFile newpp = new PhotoChatFile(
											"weyitemp"
													+ String
															.valueOf(newimg.ImageId),
											TextChatActivity.this
													.main_page,
											TextChatActivity.this.textFragment,
											null);
									try {
										Bitmap r = StringToBitMap(
												newimg.imageObject
														.getString("ImageData"));
										newpp.imageId = newimg.ImageId;
										newpp.setImage(r);
										int index = session.blockList
												.indexOf(block);
										newpp.addFileToLayout(
												(ViewGroup) getViewByPosition(
														index, chatList)
														.findViewById(
																R.id.provider_files_layout),
												TextChatActivity.this.main_page);

										item.addProviderFile(newpp);
									} catch (JSONException e) {
										logExceptions(e,null,false,false);
									}

								}

							}

							// add audio
							for (AudioObject a : block.p_audioList) {
								if (a.finishDownload == true
										&& item.containsProviderFile(
												a.AudioId, false)) {
									// The placeholder is read before it is removed so its played
									// flag can be carried over. A clip with no placeholder is
									// skipped.
									AudioChatFile newp = (AudioChatFile) item
											.getProviderFile(a.AudioId,
													false);
									if (newp == null)
										continue;

									item.removeProviderFile(a.AudioId,
											false);
									TextChatActivity.this.providerAudioFileCount++;
									
									try {
										String s = a.audioObject.getString("AudioData");
										// The replacement is built from the AudioData string and
										// named after the audio id.
										AudioChatFile newpp = new AudioChatFile(
												String.valueOf(a.AudioId),
												TextChatActivity.this
														.main_page,
												s,
												TextChatActivity.this.getaudiofilelistener()
												);

										newpp.audioId = a.AudioId;
										int index = session.blockList
												.indexOf(block);
										// The replacement keeps whatever played state the
										// placeholder had.
										newpp.isPlayed = newp.isPlayed;
										newpp.addFileToLayout(
												(ViewGroup) getViewByPosition(
														index,
														chatList)
														.findViewById(
																R.id.provider_files_layout),
												TextChatActivity.this
														.main_page);

										item.addProviderFile(newpp);
									} catch (JSONException e) {
										logExceptions(e,null,false,false);
									}

								}

							}

							// Same pulse switch as in receiveNewUpdate, with the row taken from
							// the finished block.
							int index = session.blockList.indexOf(block);
							if (currentProviderPosition != index) {
								if (currentProviderPosition >= 0) {
									endProvider(currentProviderPosition);
								}
								currentProviderPosition = index;
								animateProvider();
							}
							currentProviderPosition = index;
							
							// Scrolls to the provider's row when the finished block is not the
							// last row and the input method is not active.
							if (index != adapter.getCount() - 1){
								
								InputMethodManager inputManager = (InputMethodManager) TextChatActivity.this.main_page.getSystemService(
								Context.INPUT_METHOD_SERVICE);
								if (!inputManager.isActive())
									chatList.smoothScrollToPosition(currentProviderPosition);
							}
							refreshList();
						}

						@Override
						public void TextBlockClosed(TextSession session,
								TextBlock block) {
							// The block is closed, so the progress dialog from endChatSegment goes
							// away and sending stays off until new input or a new count arrives.
							if (progress != null) {
								progress.dismiss();
							}
							disableButton();
							// A new empty bubble becomes the last row. It takes the provider
							// picture from the service and the user's photo from stored
							// preferences, and holds the closed block and its mode.
							ChatBubble newbb = new ChatBubble("");
							newbb.providerImage = TextChatActivity.this.m_service.person_image;
							WeyiPreference instance = new WeyiPreference(main_page.getApplicationContext());
							Provider p = null;

							try {
								p = instance.getPreferences();
							} catch (Exception e) {
								logExceptions(e,null,false,false);
							}
							newbb.userImage = p.m_photo;
							newbb.block = block;
							newbb.mode = block.mode;

							// The bubble is added before the text is cleared, so the text
							// watcher's edit lands on the new last bubble rather than the one just
							// sent.
							TextChatActivity.this.adapter.add(newbb);

							TextChatActivity.this.chatText.setText("");


						}

						@Override
						public void TextBlockClosedFailed() {
							progress.dismiss();
						}

						@Override
						public void SessionEnded(TextSession session) {
							WeyiLoggingHandler.getInstance().sendLogToHandler("Session Ended", 'i', "Weyi-TextChatActivit",false);
						}

						@Override
						public void SessionEndedFail() {
							WeyiLoggingHandler.getInstance().sendLogToHandler("Session Ended", 'i', "Weyi-TextChatActivit",false);
						}

					});
		}
		}
		WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has been resumed!********\n******\n****\n**", 'd', "Weyi-TextChatActivit",false);
	}
	/**
	 * If a clip is marked as playing, onPlay is called on it and the shared flag is cleared.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has been paused!********\n******\n****\n**", 'd', "Weyi-TextChatActivit",false);

		if (TextChatActivity.this.currentPlayFile != null)
			
			if(TextChatActivity.this.isplaying){
				TextChatActivity.this.currentPlayFile.onPlay();
				TextChatActivity.this.isplaying = false;
			}
	}
	
	/**
	 * Posts notifyDataSetChanged to the UI thread. It does nothing once the fragment has no
	 * activity.
	 */
	private void refreshList() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // The avatar pulse stops when the chat closes, so a reopened chat starts without it.
	    if (providerTimer != null) {
	        providerTimer.cancel();
	        providerTimer = null;
	    }
		WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has called on Destroy View!********\n******\n****\n**", 'd', "Weyi-TextChatActivit",false);

	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has been destroyed!********\n******\n****\n**", 'd', "Weyi-TextChatActivit",false);

	}

	/**
	 * After detaching, sets the private mChildFragmentManager field of the class two levels up,
	 * the support Fragment, to null through reflection. If the field is missing or cannot be set,
	 * the error propagates out as a RuntimeException.
	 */
	@Override
	public void onDetach() {
	    super.onDetach();
	    try {
	        Field childFragmentManager = TextChatActivity.class.getSuperclass().getSuperclass()
	                .getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);
	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	    WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has been Detached!********\n******\n****\n**", 'd', "Weyi-TextChatActivit",false);

	}
	
	/**
	 * Both button helpers post to the UI thread and do nothing when the fragment has no activity.
	 */
	private void disableButton() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextChatActivity.this.endChatButton.setAlpha(0.5f);
					TextChatActivity.this.endChatButton.setEnabled(false);
				}
			});
		}
	}

	/**
	 * With a newer count of 0 this call does nothing, and the button keeps its current state.
	 */
	private void enableButton() {
		if ((getActivity() != null) && (newerCount != 0)) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextChatActivity.this.endChatButton.setAlpha(1f);
					TextChatActivity.this.endChatButton.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Fills the provider header and the option labels. Every label goes through
	 * WeyiUIElementHandler.stringForKey, using the resource string as the key.
	 */
	private void setupService() {

		this.providerPic = (CircleImageView) fragmentView.findViewById(R.id.provider_picture);
		this.providerNameTextView = (TextView) fragmentView.findViewById(R.id.provider_name);
		this.ServiceTextView = (TextView) fragmentView.findViewById(R.id.ServiceTextView);

		if (this.m_service != null) {
			this.providerPic.setImageBitmap(this.m_service.person_image);
			providerNameTextView.setText(this.m_service.m_user_name);

			String ServiceStr = WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.chat_8));
			// Example: with m_from_l A and m_to_l B, the text is the chat_8 label followed by " :
			// A --- B".
			ServiceStr += " : " + this.m_service.m_from_l + " --- "
					+ this.m_service.m_to_l;
			ServiceTextView.setText(ServiceStr);
		}
		// Add the lables
		this.cameraTextView = (TextView) fragmentView.findViewById(R.id.CameraLabel);
		this.galleryTextView = (TextView) fragmentView.findViewById(R.id.GalleryLabel);
		this.microTextView = (TextView) fragmentView.findViewById(R.id.MicroLabel);

		this.cameraTextView.setText(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.camera)));
		this.galleryTextView.setText(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.gallery)));
		this.microTextView.setText(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.microphone)));

		this.endChatButton.setEnabled(false);
		this.endChatButton.setAlpha(0.5f);

		// The same top button as topModeButton, looked up again to set its label.
		Button btn = (Button) fragmentView.findViewById(R.id.ModeTopButton);
		btn.setText(WeyiUIElementHandler.getInstance().stringForKey(TextChatActivity.this.getResources().getString(R.string.service_vc_nav_2)));
	}

	private TextFragmentView textFragmentView;
	private TextChatActivity textFragment;
	
	/**
	 * Only one text viewer is tracked. While it is visible a new request is ignored, and otherwise
	 * a new fragment is shown and replaces the reference.
	 */
	public void showText(String str) {
		if (textFragmentView == null) {
			textFragmentView = new TextFragmentView();
			textFragmentView.m_str = str;
			textFragmentView.show(getFragmentManager(), "textView");
		} else {
			if (textFragmentView.isVisible())
				return;
			textFragmentView = new TextFragmentView();
			textFragmentView.m_str = str;
			textFragmentView.show(getFragmentManager(), "textView");
		}
	}
	
	private ImageViewFragment imageViewFragment;

	/**
	 * Same single-viewer rule as showText, applied to images.
	 */
	public void showImage(Bitmap image) {
		if (imageViewFragment == null) {
			imageViewFragment = new ImageViewFragment();
			imageViewFragment.m_image = image;

			imageViewFragment.show(getFragmentManager(), "imageView");
		} else {
			if (imageViewFragment.isVisible())
				return;
			imageViewFragment = new ImageViewFragment();
			imageViewFragment.m_image = image;

			imageViewFragment.show(getFragmentManager(), "imageView");
		}
	}

	private Timer m_timerForCall;

	/**
	 * The three prompt helpers post to the UI thread and stop early when detached. This one shows
	 * the overlay with black text.
	 */
	private void activeAudio(final String text){
		
		if(getActivity() == null)
			return;
		
		getActivity().runOnUiThread(new Runnable(){
			
			@Override
			public void run(){
				audiorecordView.setVisibility(View.VISIBLE);
				audiorecordTextView.setText(text);
				audiorecordTextView.setTextColor(Color.BLACK);
			}
		});
		
	}
	/**
	 * Red text means the finger is off the button, so releasing will cancel.
	 */
	private void changeStatusofAudio(final String text,final boolean outside){
			
			if(getActivity() == null)
				return;
			
			getActivity().runOnUiThread(new Runnable(){
				
				@Override
				public void run(){
					audiorecordView.setVisibility(View.VISIBLE);
					audiorecordTextView.setText(text);
					if(outside)
						audiorecordTextView.setTextColor(Color.RED);
					else
						audiorecordTextView.setTextColor(Color.BLACK);
				}
			});
		
	}
	
	/**
	 * With vanish true, the overlay hides at once. Otherwise the text turns red and a Handler on
	 * the calling thread's looper hides the overlay after 1000 ms.
	 */
	private void deactiveAudio(final String text,boolean vanish){
		
		if(getActivity() == null)
			return;
		
		if(vanish){

			getActivity().runOnUiThread(new Runnable(){
				
				@Override
				public void run(){
					audiorecordView.setVisibility(View.GONE);
				}
			});
		}
		else{

			getActivity().runOnUiThread(new Runnable(){
				
				@Override
				public void run(){
					audiorecordTextView.setText(text);
					audiorecordTextView.setTextColor(Color.RED);
					
				}
			});
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					audiorecordView.setVisibility(View.GONE);
				}
			}, 1000L);
		}
	}

	/**
	 * Finds the last adapter row's child view at child index = row count minus first visible
	 * position minus one. Example: 5 rows with row 2 first on screen gives child 2, which is row
	 * 4. If row 4 is off screen, the index falls outside the children and getChildAt returns null.
	 */
	private View getCurrentChatView() {
		return chatList.getChildAt(adapter.getCount()
				- chatList.getFirstVisiblePosition() - 1);
	}

	/**
	 * Row whose avatar is pulsing, or -1 before any provider update.
	 */
	private int currentProviderPosition;

	/**
	 * Example: with first visible row 3 and 4 children, rows 3 to 6 are on screen and row 5 maps
	 * to child 2. For an off-screen row the adapter builds a new view outside the list, so changes
	 * to that view are not displayed.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * Starts a 50 ms timer that grows and shrinks the avatar of currentProviderPosition between
	 * the adapter's minimum and maximum heights. A copy of the avatar's first layout params is
	 * kept once on the bubble so endProvider can restore the size.
	 */
	private void animateProvider() {

		// Only one pulse timer runs at a time. endProvider must cancel and null it before another
		// row can be animated. None starts while the chat is closed, as onDestroyView stopped it.
		if (providerTimer != null || !isAdded())
			return;
		ChatBubble item = adapter.getItem(currentProviderPosition);
		if (item == null)
			return;
		if (item.layoutParams == null) {
			item.layoutParams = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) ((CircleImageView) getViewByPosition(
					currentProviderPosition, chatList)
					.findViewById(R.id.provider_img)).getLayoutParams());
		}

		providerTimer = new Timer();
		adapter.setPicture(true);
		// The first tick runs at once. Each tick posts the resize to the UI thread and looks up
		// the row view again.
		providerTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CircleImageView pp = (CircleImageView) getViewByPosition(
								currentProviderPosition, chatList)
								.findViewById(R.id.provider_img);
						ViewGroup.LayoutParams layoutparams = pp
								.getLayoutParams();
						// The adapter's picture flag sets the direction. Growing adds 2 px to
						// width and height and removes 1 px from each margin, so the space taken
						// stays the same: a 60 px avatar with 10 px margins becomes 62 px with 9
						// px margins, still 80 px across.
						if (adapter.getPicture()) {
							layoutparams.height += 2;
							layoutparams.width += 2;
							((ViewGroup.MarginLayoutParams) layoutparams).leftMargin -= 1;
							((ViewGroup.MarginLayoutParams) layoutparams).rightMargin -= 1;
							((ViewGroup.MarginLayoutParams) layoutparams).topMargin -= 1;
							((ViewGroup.MarginLayoutParams) layoutparams).bottomMargin -= 1;
						} else {
							layoutparams.height -= 2;
							layoutparams.width -= 2;
							((ViewGroup.MarginLayoutParams) layoutparams).leftMargin += 1;
							((ViewGroup.MarginLayoutParams) layoutparams).rightMargin += 1;
							((ViewGroup.MarginLayoutParams) layoutparams).topMargin += 1;
							((ViewGroup.MarginLayoutParams) layoutparams).bottomMargin += 1;
						}
						// Reaching the minimum switches to growing and reaching the maximum
						// switches to shrinking, so the size swings back and forth between the
						// two.
						if (layoutparams.height <= adapter
								.getMinPictureHeight()) {
							adapter.setPicture(true);
						}
						if (layoutparams.height >= adapter
								.getMaxPictureHeight()) {
							adapter.setPicture(false);
						}

						pp.setLayoutParams(layoutparams);
					}
				});
			}
		}, 0, 50);
	}

	/**
	 * Cancels the pulse and restores the saved size and margins on the given row. It does nothing
	 * when no timer is running.
	 */
	private void endProvider(final int previousPosition) {
		if (getActivity() == null)
			return;
		if (providerTimer != null) {
			providerTimer.cancel();
			providerTimer = null;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ChatBubble item = adapter.getItem(previousPosition);
					CircleImageView pp = (CircleImageView) getViewByPosition(
							previousPosition, chatList).findViewById(
							R.id.provider_img);
					if (item.layoutParams != null) {
						ViewGroup.MarginLayoutParams saved = (ViewGroup.MarginLayoutParams) item.layoutParams;
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pp.getLayoutParams();
						lp.width = saved.width;
						lp.height = saved.height;
						lp.setMargins(saved.leftMargin, saved.topMargin, saved.rightMargin, saved.bottomMargin);
						pp.setLayoutParams(lp);
					}
				}
			});
		}

	}

	/**
	 * Same effect as the enter button's click listener.
	 */
	public void onEnterClick(View v) {
		this.endChatSegment();
	}

	/**
	 * Sends the bubble being written. It shows a progress dialog, stores the trimmed text on the
	 * last bubble and asks the session to finish its block. TextBlockClosed or
	 * TextBlockClosedFailed then dismisses the progress. Before the session exists it returns
	 * false and does nothing.
	 */
	private boolean endChatSegment() {
		if (m_session != null) {

			progress = new ProgressDialogCustom();
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(progress, "AlertFinish");
			// Committing with state loss allowed lets the progress dialog be added even after the
			// activity has saved its state.
			ft.commitAllowingStateLoss();

			ChatBubble item = adapter.getItem(adapter.getCount() - 1);
			item.userMessage = chatText.getText().toString().trim();

			this.m_session.finishABlock();

			return true;
		}
		return false;
	}

	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
	}

	/**
	 * Toggles the attachment options. Opening them first hides the keyboard and takes focus from
	 * the text field, and the arrow icon points the way the next click will move the panel.
	 */
	public void onArrowClick(View v) {
		if (optionsOn) {
			// we hide the options
			optionsOn = false;
			arrowButton.setBackgroundResource(R.drawable.ic_up_chat_arrow);
			optionsImages.setVisibility(View.GONE);
			optionsText.setVisibility(View.GONE);

		} else {
			// we show the options
			this.hideSoftKeyboard(TextChatActivity.this.getActivity());
			chatText.clearFocus();

			optionsOn = true;
			arrowButton.setBackgroundResource(R.drawable.ic_down_chat_arrow);
			optionsImages.setVisibility(View.VISIBLE);
			optionsText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request codes checked in onActivityResult. The intents are started on the host activity, so
	 * their results come back through that activity.
	 */
	private final int REQUEST_TAKE_PHOTO = 2;
	private final int REQUEST_PICK_IMAGE = 3;
	private Uri mImageUri;
	private Bitmap imageBitmap;

	/**
	 * Creates an empty media store entry for the camera to write into and keeps its URI in
	 * WeyiVariablePersistanceHandler, where onActivityResult reads it back.
	 */
	public void onTakePhotoClick(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		this.mImageUri = this.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

		WeyiVariablePersistanceHandler.getInstance().setBackupProfileImageUri(this.mImageUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, WeyiVariablePersistanceHandler.getInstance().mBackupProfileImageUri);

		this.getActivity().startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	private File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * Opens the picker on external images. The chosen URI arrives in the result intent.
	 */
	public void onGalleryClick(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getActivity().startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}
	
	boolean finished = false;

	/**
	 * Clip being recorded between touch down and touch up. It is null when nothing is in progress
	 * and after a clip is sent or cancelled.
	 */
	AudioChatFile audioFile = null;
	private int audioFileCount;
	private int providerAudioFileCount;
	/**
	 * Both branches attach an image to the last bubble the same way: a file shown in the row's
	 * files layout, the file stored on the bubble, and a PNG copy with id 1 on the client side of
	 * the current block. ImageUtility decodes the camera image, and decodeUri decodes the picked
	 * one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ImageUtility m_utility = new ImageUtility(this.fragmentView.getContext());
		if (requestCode == REQUEST_TAKE_PHOTO
				&& resultCode == Activity.RESULT_OK) {
			imageBitmap = null;
			try {
				// The URI comes from the persistence handler, where onTakePhotoClick stored it.
				mImageUri = WeyiVariablePersistanceHandler.getInstance()
						.getBackupProfileImageUri();
				imageBitmap = m_utility.decodeUri(mImageUri, true);
				
			} catch (FileNotFoundException e) {
				logExceptions(e,null,false,false);
				return;
			}
			// With the last row off screen the image is dropped, because there is no layout to add
			// it to.
			if (getCurrentChatView() == null)
				return;
			ChatBubble item = adapter.getItem(adapter.getCount() - 1);
			// The file is named by the bubble's current user file count.
			PhotoChatFile newp = new PhotoChatFile(String.valueOf(item.getUserFileCount()),this.getActivity(),this,null);
			newp.setImage(imageBitmap);
			newp.addFileToLayout(
					(ViewGroup) getCurrentChatView().findViewById(
							R.id.files_layout),
					TextChatActivity.this.getActivity());
			
			item.addUserFile(newp);
			TextChatActivity.this.enableButton();

			
			ImageObject newimg = new ImageObject();
			newimg.ImageId = 1;
			newimg.finishDownload = true;
			newimg.imageObject = new JSONObject();

			// BitMapToString PNG-encodes the full image and then Base64-encodes it. A null image
			// gives an empty string.
			String s = this.BitMapToString(newp.getfullImage());
			
			try {
				newimg.imageObject.put("FileName", "1.png");
				newimg.imageObject.put("MimeType", "png");
				newimg.imageObject.put("ImageData", s);
			} catch (JSONException e) {
				logExceptions(e,null,false,false);
			}
			newimg.needUpdate = true;
			newimg.deviceVersionId = 1;
			// Needs a started session, because the image goes to the client side of its current
			// block.
			TextChatActivity.this.m_session.currentBlock.addImage(
					TextBlock.TextSessionSide.Client, newimg);

		}
		if (requestCode == REQUEST_PICK_IMAGE
				&& resultCode == Activity.RESULT_OK) {
			Uri mImageUri = data.getData();
			Bitmap bb = null;
			try {
				bb = decodeUri(mImageUri);
			} catch (FileNotFoundException e) {
				return;
			}
			// A picked image that cannot be decoded, or a last row that is off screen, ends the
			// handling without attaching anything.
			if (bb == null || getCurrentChatView() == null)
				return;
			
			// Memory held by the bitmap, computed as row bytes times height, logged with its
			// dimensions.
			int byteCount = bb.getRowBytes() * bb.getHeight();
			WeyiLoggingHandler.getInstance().sendLogToHandler("ImageTest: " + String.valueOf(byteCount), 'i', "Weyi-TextChatActivit",false);
			WeyiLoggingHandler.getInstance().sendLogToHandler("ImageTest: " + String.valueOf(bb.getHeight())+"*"+String.valueOf(bb.getWidth()),  'i', "Weyi-TextChatActivit",false);
			
			
			ChatBubble item = adapter.getItem(adapter.getCount() - 1);
			PhotoChatFile newp = new PhotoChatFile(String.valueOf(item.getUserFileCount()),this.getActivity(),this,null);
			newp.setImage(bb);
			newp.addFileToLayout(
					(ViewGroup) getCurrentChatView().findViewById(
							R.id.files_layout),
					TextChatActivity.this.getActivity());
			item.addUserFile(newp);
			TextChatActivity.this.enableButton();

			
			ImageObject newimg = new ImageObject();
			newimg.ImageId = 1;
			newimg.finishDownload = true;
			newimg.imageObject = new JSONObject();

			String s = this.BitMapToString(newp.getfullImage());
			
			try {
				newimg.imageObject.put("FileName", "1.png");
				newimg.imageObject.put("MimeType", "png");
				newimg.imageObject.put("ImageData", s);
			} catch (JSONException e) {
				logExceptions(e,null,false,false);
			}
			newimg.needUpdate = true;
			newimg.deviceVersionId = 1;
			TextChatActivity.this.m_session.currentBlock.addImage(
					TextBlock.TextSessionSide.Client, newimg);
			

		}

	}

	/**
	 * Reads the image twice: once for its bounds only, and once for the pixels at a power-of-two
	 * sample size that keeps both sides at 300 px or more where the source allows.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream boundsStream = this.getActivity().getContentResolver()
				.openInputStream(selectedImage);
		try {
			BitmapFactory.decodeStream(boundsStream, null, o);
		} finally {
			closeStream(boundsStream);
		}

		// The new size we want to scale to
		final int REQUIRED_SIZE = 300;

		// Find the correct scale value. It should be the power of 2.
		int newSize = Math.min(REQUIRED_SIZE,REQUIRED_SIZE);
		WeyiLoggingHandler.getInstance().sendLogToHandler("ImageTest: " + String.valueOf(REQUIRED_SIZE)+"---"+String.valueOf(REQUIRED_SIZE), 'i', "Weyi-TextChatActivit",false);

		// Each pass halves width and then height, and doubles the scale only when both halves stay
		// at 300 or more. Example: 1600 by 1200 passes at 800 by 600 and at 400 by 300, then stops
		// at 200, giving scale 4 and a 400 by 300 result. An image under 600 px on a side decodes
		// at full size.
		int width_tmp = o.outWidth, 
				height_tmp = o.outHeight;
		int scale = 1;
		while (true) {

			if ((width_tmp /= 2) < newSize)
				break;
			if ((height_tmp /= 2) < newSize)
				break;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		InputStream imageStream = this.getActivity().getContentResolver()
				.openInputStream(selectedImage);
		try {
			return BitmapFactory.decodeStream(imageStream, null, o2);
		} finally {
			closeStream(imageStream);
		}
	}

	/**
	 * A null stream is skipped, and a failure to close is only logged.
	 */
	private void closeStream(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			logExceptions(e,null,false,false);
		}
	}

	/**
	 * PNG ignores the quality argument. Base64 with default flags breaks the output into lines.
	 */
	private String BitMapToString(Bitmap bitmap) {
		if (bitmap == null)
			return "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();
		String temp = Base64.encodeToString(b, Base64.DEFAULT);
		return temp;
	}

	/**
	 * Returns a bitmap no larger than 600 px a side. Any failure, including data that does not
	 * decode to an image, is logged and returns null.
	 */
	private Bitmap StringToBitMap(String encodedString) {
		try {
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,
					encodeByte.length);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Both sides are halved together until neither is over 600, keeping roughly the same
			// shape: 1600 by 900 becomes 800 by 450, then 400 by 225.
			while ((width > 600) || (height > 600)) {
				width = width / 2;
				height = height / 2;
			}
			
			
			
			Bitmap b = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// The source bitmap is recycled only when a new scaled copy was returned: at 600px or
			// less createScaledBitmap hands back the source itself.
			if (b != null) {
				if (b != bitmap) bitmap.recycle();
				return b;
			} else {
				return bitmap;
			}
		} catch (Exception e) {
			logExceptions(e,null,false,false);
			return null;
		}
	}

	/**
	 * The status callbacks post to the UI thread and stop early when detached. Showing any
	 * indicator also shows the bar.
	 */
	@Override
	public void onInternetIssue() {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (statusBar.getVisibility() != View.VISIBLE)
					statusBar.setVisibility(View.VISIBLE);
				internetBtn.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The bar hides only if the provider and call indicators are hidden as well.
	 */
	@Override
	public void onInternetRecover() {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				internetBtn.setVisibility(View.GONE);
				if (providerOfflineBtn.getVisibility() != View.VISIBLE
						&& callingBtn.getVisibility() != View.VISIBLE)
					statusBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onProviderOffline() {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (statusBar.getVisibility() != View.VISIBLE)
					statusBar.setVisibility(View.VISIBLE);
				providerOfflineBtn.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The bar hides only if the internet and call indicators are hidden as well.
	 */
	@Override
	public void onProviderBack() {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				providerOfflineBtn.setVisibility(View.GONE);
				if (internetBtn.getVisibility() != View.VISIBLE
						&& callingBtn.getVisibility() != View.VISIBLE)
					statusBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Count shown on the call timer. callingStarted increases it by one per tick, and callingEnd
	 * resets it.
	 */
	private long callTime = 0;


	/**
	 * Host activity, set from outside. It is used as context for files and the keyboard, and is
	 * told when the user leaves text chat.
	 */
	public MainPageActivityLite main_page;
		
	/**
	 * Starts the call timer from the given value. A second call while the timer runs is ignored.
	 */
	public void callingStarted(long time) {
		if (m_timerForCall != null)
			return;

		m_timerForCall = new Timer();

		callTime = time;

		TimerTask call = new TimerTask() {
			@Override
			public void run() {
				if (getActivity() == null) {
					// The count keeps going while detached, so the time is current when the screen
					// returns.
					TextChatActivity.this.callTime = TextChatActivity.this.callTime + 1;
					return;
				}
				
				TextChatActivity.this.callTime = TextChatActivity.this.callTime + 1;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A tick posted before callingEnd must not disable the microphone again.
						if (m_timerForCall == null)
							return;
						// The microphone stays disabled and dimmed while the call timer runs.
						if (microphoneButton != null) {
							microphoneButton.setEnabled(false);
							microphoneButton.setAlpha(0.5f);
						}
						// Example: 125 shows as 02:05. From 100 minutes on, the minutes take three
						// digits.
						int callTimeNum = (int) TextChatActivity.this.callTime;
						int minutes = callTimeNum / 60;
						int seconds = callTimeNum % 60;

						String timeString = String.format("%02d:%02d", minutes, seconds);
						callingBtn.setText(timeString);
						if (callingBtn.getVisibility() != View.VISIBLE || statusBar.getVisibility() != View.VISIBLE) {
							callingBtn.setVisibility(View.VISIBLE);
							statusBar.setVisibility(View.VISIBLE);
						}
					}
				});

			}
		};

		// The first tick runs at once, then one every 1000 ms.
		m_timerForCall.scheduleAtFixedRate(call, 0, 1000);
	}

	/**
	 * Stops the timer and resets the count, hides the bar if no other indicator is shown, and
	 * restores the microphone.
	 */
	public void callingEnd() {
		if (m_timerForCall != null) {
			m_timerForCall.cancel();
			m_timerForCall = null;
			callTime = 0;
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (providerOfflineBtn.getVisibility() != View.VISIBLE && internetBtn.getVisibility() != View.VISIBLE)
						statusBar.setVisibility(View.GONE);
					if (microphoneButton != null)
						microphoneButton.setAlpha(1f);
				}
			});
		}
		if (microphoneButton != null)
			microphoneButton.setEnabled(true);
	}

	/**
	 * Logs an exception in one of three forms and always sends it to the analytics tracker with
	 * the given fatal flag. With no user text, the log holds the thread description and the
	 * exception message. With text and continues false, the text replaces the message. With
	 * continues true, both appear, the text after "(CONT): ".
	 */
	private void logExceptions(Exception ex,String userpart,boolean continues,boolean fatal){
		if (userpart == null || userpart.equalsIgnoreCase("") || userpart.equalsIgnoreCase(" ")){
			String description = SystemUtils.getDescription(Thread.currentThread().getName(),ex);
			WeyiLoggingHandler.getInstance().sendLogToHandler(description + ": " + ex.getMessage(), 'e', 
					"Weyi-TextChatActivit", true);
		}
		else{
			if (!continues){
				String description = SystemUtils.getDescription(Thread.currentThread().getName(),ex);
				WeyiLoggingHandler.getInstance().sendLogToHandler(description + ": " + userpart, 'e', 
						"Weyi-TextChatActivit", true);
			}
			else{
				String description = SystemUtils.getDescription(Thread.currentThread().getName(),ex);
				WeyiLoggingHandler.getInstance().sendLogToHandler(description + ": " + ex.getMessage() +
						"\n(CONT): " + userpart, 'e', "Weyi-TextChatActivit", true);
			}
		}
		mTracker.send(new HitBuilders.ExceptionBuilder()
        .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(),ex))
        .setFatal(fatal)
        .build());
	}
}
