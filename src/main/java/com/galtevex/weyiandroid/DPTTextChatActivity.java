/*
 * Runs one text chat segment in a full-screen, back-key-proof dialog, driven by a DPTTextManager
 * that reports progress through a listener. Each resume wires the views, creates the manager once,
 * starts its service if no block is current, and installs a fresh listener. A successful start
 * builds a single ChatBubble from the block's text plus placeholder media, then the query timer
 * runs and mediaFinishDownload swaps placeholders for decoded images and audio. Typing is mirrored
 * into the bubble and the block's response_content, and the end, back and arrow controls submit,
 * cancel or deny. Success, deny and cancel outcomes reset the static m_connection to NotStarted
 * and restart its pre-call processing.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.ChatAdapter;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.AudioObject;
import com.galtevex.weyiandroid.libs.AudiofileListener;
import com.galtevex.weyiandroid.libs.ChatBubble;
import com.galtevex.weyiandroid.libs.DPTTextBlock;
import com.galtevex.weyiandroid.libs.DPTTextManager;
import com.galtevex.weyiandroid.libs.DPTTextManagerListener;
import com.galtevex.weyiandroid.libs.ImageObject;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.utils.AudioChatFile;
import com.galtevex.weyiandroid.utils.ChatFile;
import com.galtevex.weyiandroid.utils.PhotoChatFile;
import com.galtevex.weyiandroid.utils.ProgressDialogCustom;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;

public class DPTTextChatActivity extends DialogFragment {
    private TextFragmentView textFragmentView;
    private ImageViewFragment imageViewFragment;
    private Button endChatButton, cancel_button;
    /**
     * Static, so it is shared by every instance and must be assigned before onResume; while it is
     * null, onResume creates no manager and installs no listener.
     */
    public static WeyiConnection m_connection;
    private ListView chatList, optionsList;
    private ChatAdapter adapter;
    private EditText chatText;
    private ImageButton arrowButton, back_button;
    /**
     * Built once in onResume and kept across pauses; a non-null currentblock marks a segment that
     * has already been started, so resuming does not start the service again.
     */
    public DPTTextManager m_manager;
    private DPTTextBlock m_block;
    /**
     * Written only by the listeners from getaudiofilelistener and read in onPause to halt playback
     * when the dialog is paused.
     */
    private boolean isplaying;
    private ProgressDialogCustom progress, progressDialog;
    public JSONArray optionlist;
    private AudioChatFile currentPlayFile;
    /**
     * Source of alert dialogs and of the context used to read preferences; the alert-raising
     * callbacks show nothing when it is null.
     */
    public MainPageActivityLite main_page;
    private RelativeLayout options_view, status_view;
    private View fragmentView;
    private TextView from_language_tv, to_language_tv;
    private Button InternetIssueButton;
    private int newerCount=0;
    private Tracker mTracker;
    /**
     * Joined with screenName in onCreate to form the analytics screen name
     * "DialogFragment~DPTTextChatActivity".
     */
    private String screenType = "DialogFragment~";
    private String screenName = "DPTTextChatActivity";
    /**
     * Set to SystemClock.uptimeMillis() on each resume that has a view, so it holds the start of
     * the latest visible period rather than the first.
     */
    private long startTime;
    /**
     * The observer and the watcher are kept as fields so onPause can remove exactly the instances
     * that onResume registered; both are rebuilt on every resume.
     */
    private DataSetObserver chatObserver;
    private TextWatcher chatWatcher;

    public DPTTextChatActivity ()
    {
    }
    /**
     * Each call makes a new listener, but all of them write the same two fragment fields, so the
     * file that most recently started or stopped becomes currentPlayFile and isplaying reflects
     * that last event.
     */
    private AudiofileListener getaudiofilelistener ()
    {
        return new AudiofileListener() {

            @Override
            public boolean audioIsPlaying() {
                return isplaying;
            }

            @Override
            public AudioChatFile currentAudio() {
                return currentPlayFile;
            }

            @Override
            public void audioStartToPlay(AudioChatFile f) {
                // Recording the file lets onPause reach the one that is actually playing.
                currentPlayFile = f;
                isplaying = true;
            }

            @Override
            public void audioStopToPlay(AudioChatFile f) {
                // The stopped file stays in currentPlayFile; only the flag marks it as idle, which
                // is what onPause checks.
                currentPlayFile = f;
                isplaying = false;
            }
        };
    }

    /**
     * Supplies a titleless dialog with a black background that fills the screen; DialogFragment
     * places the view from onCreateView into it, so the empty RelativeLayout here only stands in
     * as content until then.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout l = new RelativeLayout(getActivity());
        l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(l);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));   //to set the black background
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);   //sets the full-screen
        // swallow the back key so the dialog cannot be dismissed with it
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,  KeyEvent event) {
                // Returning true consumes every back key event, both down and up, while any other
                // key returns false and keeps its normal handling.
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });
        return d;
    }

    /**
     * Sets up analytics first, because logExceptions later uses mTracker and would fail if called
     * before this runs.
     */
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        // The previous default handler is passed to WeyiExceptionHandler so it can pass work on;
        // each creation of this fragment wraps whatever handler is current at that moment, so
        // wrappers stack up.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Decorate default UncaughtExceptionHandler
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker, oldHandler, getActivity().getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // Reports a screen view once per fragment creation, not per resume.
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the view; all lookups and listeners are attached in onResume so that they
        // are redone after every pause.
        fragmentView = inflater.inflate(R.layout.dpt_text_chat_layout, container, false);
        return fragmentView;
    }

    /**
     * Repeats the full wiring on every resume because onPause detaches the observer and the text
     * watcher; a null fragmentView, meaning no view was created, skips everything.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (fragmentView != null) {
            startTime = SystemClock.uptimeMillis();
            arrowButton = (ImageButton) fragmentView.findViewById(R.id.options_arrow);
            arrowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onArrowClick(v);
                }
            });
            options_view = (RelativeLayout) fragmentView.findViewById(R.id.option_view);
            options_view.setVisibility(View.GONE);
            endChatButton = (Button) fragmentView.findViewById(R.id.enter_button);
            endChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endChatSegment();
                }
            });

            // The end button starts disabled at half alpha and is enabled only by the text watcher
            // once the user has typed text or attached files.
            endChatButton.setEnabled(false);
            endChatButton.setAlpha(0.5f);

            cancel_button = (Button) fragmentView.findViewById(R.id.cancel_button);
            cancel_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click already runs on the UI thread, so runOnUiThread executes the hide
                    // immediately instead of posting it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            options_view.setVisibility(View.GONE);
                        }
                    });

                }
            });
            back_button = (ImageButton) fragmentView.findViewById(R.id.back_button);
            back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick(v);
                }
            });

            // The adapter survives pause and resume, so bubbles added earlier stay in the list
            // when the view is rebuilt.
            if (adapter == null) {
                adapter = new ChatAdapter(getActivity().getApplicationContext(), R.layout.dpt_text_chat_layout, this);
            }
            chatList = (ListView) fragmentView.findViewById(R.id.chat_listview);
            // ALWAYS_SCROLL keeps the list pinned to its newest row whenever data changes, even if
            // the user had scrolled up.
            chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            chatList.setDivider(null);
            chatList.setAdapter(adapter);
            optionsList = (ListView) fragmentView.findViewById(R.id.option_list);
            chatObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Selects the position equal to the item count, one past the last index, so
                    // the list is asked to move to its end after each change, on top of the
                    // transcript mode.
                    chatList.setSelection(adapter.getCount());
                }

            };
            adapter.registerDataSetObserver(chatObserver);
            chatText = (EditText) fragmentView.findViewById(R.id.chat_text);
            chatText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
            chatWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ((TextView) getCurrentChatView().findViewById(R.id.user_bubble_text))
                            .setText(s.toString());
                    ChatBubble current = (ChatBubble) adapter.getItem(adapter.getCount() - 1);
                    current.userMessage = s.toString();
                    m_manager.currentblock.response_content = s.toString();
                    // Button rule: with empty text the button is on only if the bubble already has
                    // user files. For example, "" with 0 files disables it, "" with 1 file enables
                    // it, and "a" enables it regardless of files.
                    if (s.length() <= 0) {
                        if (current.userFiles.size() <= 0) {
                            disableButton();
                        } else {
                            enableButton();
                        }
                    } else {
                        enableButton();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            };
            chatText.addTextChangedListener(chatWatcher);
            // Language labels, the network banner, the manager and its listener all depend on the
            // static connection, so without it the dialog shows only the bare chat controls.
            if (m_connection != null) {
                from_language_tv = (TextView) fragmentView.findViewById(R.id.from_language_tv);
                to_language_tv = (TextView) fragmentView.findViewById(R.id.to_language_tv);
                status_view = (RelativeLayout) fragmentView.findViewById(R.id.applicationStatusView);
                InternetIssueButton = (Button) fragmentView.findViewById(R.id.InternetIssueButton);

                // The banner text is looked up through WeyiUIElementHandler using the resource
                // string as the key, not shown directly.
                InternetIssueButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_issue_alert_1)));
                from_language_tv.setText(m_connection.m_service.m_from_l);
                to_language_tv.setText(m_connection.m_service.m_to_l);

                if (m_manager == null) {
                    m_manager = new DPTTextManager(getActivity().getApplicationContext(), getActivity(), m_connection.m_service.m_user_id);
                }

                // A missing currentblock means no segment has started yet, so the spinner is shown
                // and the service is started with the connection's user id; startDPTRequestSuccess
                // or startDPTRequestFailed later stops the spinner.
                if (m_manager.currentblock == null) {
                    startProgressDialog();
                    m_manager.startService(m_connection.m_service.m_user_id);
                }
                // Replaced on every resume, so the callbacks always refer to the views looked up
                // in this resume.
                m_manager.m_listener = new DPTTextManagerListener() {

                    @Override
                    public void startDPTRequestSuccess(DPTTextBlock block) {
                        // Callbacks can arrive after the fragment has left its activity; returning
                        // early avoids getResources and runOnUiThread, which need an attached
                        // activity.
                        if (getActivity() == null) {
                            return;
                        }

                        // Both reason lists are fetched as soon as the segment starts, so that the
                        // back and arrow panels have something to show.
                        m_manager.retrieveCancelReasons();
                        m_manager.retrieveDenyReasons();

                        // The bubble starts empty and is filled from the block: provider text from
                        // block.content, any earlier reply from block.response_content, and the
                        // user's photo from the stored preferences.
                        ChatBubble cur = new ChatBubble("");
                        WeyiPreference weyiPreference = new WeyiPreference(main_page.getApplicationContext());
                        Provider providerInfo = null;
                        try {
                            providerInfo = weyiPreference.getPreferences();
                        } catch (Exception e) {
                            logExceptions(e, null, false, false);
                        }
                        cur.userImage = providerInfo.m_photo;
                        cur.providerMessage = block.content;
                        cur.userMessage = block.response_content;
                        if (block.user_audio_list != null) {
                            for (AudioObject audio : block.user_audio_list) {
                                // Only media that has not finished downloading and is not already
                                // in the bubble becomes a placeholder, so a repeated id in the
                                // list adds one entry, not two.
                                if (!audio.finishDownload && !cur.containsProviderFile(audio.AudioId, false)) {
                                    AudioChatFile file = new AudioChatFile("WeyiproviderDownload" + String.valueOf(audio.AudioId), getActivity(), getaudiofilelistener());
                                    file.audioId = audio.AudioId;
                                    file.isPlayed = false;
                                    cur.addProviderFile(file);
                                }
                            }
                        }

                        if (block.user_image_list != null) {
                            for (ImageObject image : block.user_image_list) {
                                if (!image.finishDownload && !cur.containsProviderFile(image.ImageId, true)) {
                                    // Image placeholders start with a null bitmap, and
                                    // mediaFinishDownload replaces them once the data has arrived.
                                    PhotoChatFile file = new PhotoChatFile("weyiprovidertempDownload" + String.valueOf(image.ImageId), getActivity(), null, DPTTextChatActivity.this);
                                    file.imageId = image.ImageId;
                                    file.setImage(null);
                                    cur.addProviderFile(file);
                                }
                            }
                        }
                        // The spinner is stopped before the bubble is added; adapter.add then
                        // notifies chatObserver, which moves the list to the new row.
                        stopProgressDialog();

                        adapter.add(cur);
                        if (m_manager != null) {
                            // The query timer is stopped in each path of this listener that
                            // dismisses the dialog, so it does not outlive the segment.
                            m_manager.startQueryTimer();
                        }

                    }

                    @Override
                    public void startDPTRequestFailed() {
                        if (getActivity() == null) {
                            return;
                        }
                        stopProgressDialog();
                        if (main_page != null) {
                            main_page.addRedirectAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title))
                                    , WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.termsCon_1)), new AlertDialogFragment.CustomClick() {
                                        @Override
                                        public void onOkButtonPressed() {
                                            startProgressDialog();
                                            m_manager.startService(m_connection.m_service.m_user_id);
                                        }

                                        @Override
                                        public void onCancelButtonPressed() {
                                            m_manager.stopQueryTimer();
                                            // dismissAllowingStateLoss does not throw when the
                                            // activity has already saved its state, which can
                                            // happen because these alerts may be answered after a
                                            // pause.
                                            dismissAllowingStateLoss();
                                            m_connection.m_status = WeyiConnection.ConnectionStatus.NotStarted;
                                            m_connection.startProcessingBeforeCall();
                                        }
                                    });

                        }

                    }

                    @Override
                    public void DPTsubmittedSuccess(DPTTextBlock block) {
                        if (getActivity() == null) {
                            return;
                        }
                        stopProgressDialog();


                        m_manager.stopQueryTimer();
                        dismissAllowingStateLoss();

                        m_connection.m_status = WeyiConnection.ConnectionStatus.NotStarted;
                        m_connection.startProcessingBeforeCall();
                    }

                    @Override
                    public void DPTsubmittedFailed(DPTTextBlock block) {
                        if (getActivity() == null) {
                            return;
                        }
                        stopProgressDialog();
                        if (main_page != null) {
                            main_page.addTokenAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title))
                                    , WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.termsCon_1)), new AlertDialogFragment.CustomClick() {
                                        @Override
                                        public void onOkButtonPressed() {

                                        }

                                        @Override
                                        public void onCancelButtonPressed() {
                                        }
                                    });

                        }
                    }

                    @Override
                    public void DPTDenied(DPTTextBlock block) {
                        if (getActivity() == null) {
                            return;
                        }
                        stopProgressDialog();

                        m_manager.stopQueryTimer();

                        dismissAllowingStateLoss();
                        m_connection.m_status = WeyiConnection.ConnectionStatus.NotStarted;
                        m_connection.startProcessingBeforeCall();
                    }

                    @Override
                    public void DPTDeniedFailed(DPTTextBlock block) {
                        if (getActivity() == null) {
                            return;
                        }
                        stopProgressDialog();

                        if (main_page != null) {
                            main_page.addTokenAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title))
                                    , WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.termsCon_1)), new AlertDialogFragment.CustomClick() {
                                        @Override
                                        public void onOkButtonPressed() {

                                        }

                                        @Override
                                        public void onCancelButtonPressed() {
                                        }
                                    });

                        }
                    }

                    @Override
                    public void DPTTimeOut(DPTTextBlock block) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (main_page != null) {
                            main_page.addTokenAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title))
                                    , WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.termsCon_1)), new AlertDialogFragment.CustomClick() {
                                        @Override
                                        public void onOkButtonPressed() {
                                            stopProgressDialog();
                                            m_manager.stopQueryTimer();
                                            dismissAllowingStateLoss();
                                            m_connection.m_status = WeyiConnection.ConnectionStatus.NotStarted;
                                            m_connection.startProcessingBeforeCall();
                                        }

                                        @Override
                                        public void onCancelButtonPressed() {
                                            stopProgressDialog();
                                            m_manager.stopQueryTimer();
                                            dismissAllowingStateLoss();
                                            m_connection.m_status = WeyiConnection.ConnectionStatus.NotStarted;
                                            m_connection.startProcessingBeforeCall();
                                        }
                                    });

                        }
                    }

                    @Override
                    public void DPTCancelled(DPTTextBlock block) {
                        if (getActivity() == null) {
                            return;
                        }
                        stopProgressDialog();
                        m_connection.m_status = WeyiConnection.ConnectionStatus.NotStarted;
                        m_connection.startProcessingBeforeCall();
                    }

                    @Override
                    public void DPTCancelledFailed(DPTTextBlock block) {
                        if (getActivity() == null) {
                            return;
                        }
                        stopProgressDialog();
                        if (main_page != null) {
                            main_page.addTokenAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title))
                                    , WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.termsCon_1)), new AlertDialogFragment.CustomClick() {
                                        @Override
                                        public void onOkButtonPressed() {
                                        }

                                        @Override
                                        public void onCancelButtonPressed() {
                                        }
                                    });

                        }
                    }

                    @Override
                    public void mediaFinishDownload(DPTTextBlock queryBlock) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (queryBlock.dpttextBlockId != m_manager.currentblock.dpttextBlockId) {
                            return;
                        }
                        // Item 0 is the single bubble that startDPTRequestSuccess adds for this
                        // segment.
                        ChatBubble cur = (ChatBubble) adapter.getItem(0);
                        if (queryBlock.user_image_list != null) {
                            for (ImageObject image : queryBlock.user_image_list) {

                                // Only images that have finished downloading and still have an
                                // entry in the bubble are swapped in; the entry is removed before
                                // ImageData is read, so a block without that key leaves the bubble
                                // without this image.
                                if (image.finishDownload && cur.containsProviderFile(image.ImageId, true)) {
                                    // replace the placeholder with the downloaded image
                                    cur.removeProviderFile(image.ImageId, true);
                                    PhotoChatFile file = new PhotoChatFile("weyitemp" + String.valueOf(image.ImageId), getActivity(), null, DPTTextChatActivity.this);
                                    try {
                                        // StringToBitMap returns null for data that cannot be
                                        // decoded, and that null is passed on to setImage.
                                        Bitmap b = StringToBitMap(image.imageObject.getString("ImageData"));
                                        file.imageId = image.ImageId;
                                        file.setImage(b);
                                        // The new file is added straight to the current row's
                                        // provider_files_layout, and is also stored in the bubble
                                        // so later rebinds can show it.
                                        file.addFileToLayout((ViewGroup) getCurrentChatView().findViewById(R.id.provider_files_layout), getActivity());
                                        cur.addProviderFile(file);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                        if (queryBlock.user_audio_list != null) {
                            for (AudioObject audio : queryBlock.user_audio_list) {

                                if (audio.finishDownload && cur.containsProviderFile(audio.AudioId, false)) {
                                	// The placeholder is read before it is removed so its isPlayed
                                	// flag can carry over to the downloaded file; a null result
                                	// skips this audio entry.
                                	ChatFile connectionFile = cur.getProviderFile(audio.AudioId, false);
                                	if (connectionFile == null)
                                		continue;
                                    AudioChatFile preFile = (AudioChatFile)connectionFile;
                                    cur.removeProviderFile(audio.AudioId, false);
                                    try {
                                        String b = audio.audioObject.getString("AudioData");
                                        // The downloaded audio is created from the AudioData
                                        // string, and a JSONException here is logged, after the
                                        // placeholder has already been removed.
                                        AudioChatFile file = new AudioChatFile(String.valueOf(audio.AudioId), getActivity(), b, getaudiofilelistener());
                                        file.audioId = audio.AudioId;
                                        file.isPlayed = preFile.isPlayed;
                                        file.addFileToLayout((ViewGroup) getCurrentChatView().findViewById(R.id.provider_files_layout), getActivity());
                                        cur.addProviderFile(file);
                                    } catch (JSONException e) {
                                        logExceptions(e, null, false, false);
                                    }
                                }
                            }
                        }
                        // Notifying the adapter also fires chatObserver, which moves the list to
                        // its end again.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void DPTDenyReasonRetrieved() {
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                status_view.setVisibility(View.GONE);
                                InternetIssueButton.setVisibility(View.GONE);
                            }

                        });
                    }

                    @Override
                    public void DPTDenyReasonRetrieveFailed() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                status_view.setVisibility(View.VISIBLE);
                                InternetIssueButton.setVisibility(View.VISIBLE);
                            }

                        });
                        if (m_manager != null) {
                            m_manager.retrieveDenyReasons();
                        }
                    }

                    @Override
                    public void DPTCancelReasonRetrieved() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                status_view.setVisibility(View.GONE);
                                InternetIssueButton.setVisibility(View.GONE);
                            }

                        });
                    }

                    @Override
                    public void DPTCancelReasonRetrieveFailed() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                status_view.setVisibility(View.VISIBLE);
                                InternetIssueButton.setVisibility(View.VISIBLE);
                            }

                        });
                        if (m_manager != null) {
                            m_manager.retrieveCancelReasons();
                        }
                    }

                    @Override
                    public void DPTNetworkError() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                status_view.setVisibility(View.VISIBLE);
                                InternetIssueButton.setVisibility(View.VISIBLE);
                            }

                        });
                    }

                    @Override
                    public void DPTNetworkReconnect() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                status_view.setVisibility(View.GONE);
                                InternetIssueButton.setVisibility(View.GONE);
                            }

                        });
                    }
                };
            }

        }
    }
    /**
     * getChildAt counts only the rows currently laid out, using the adapter count minus one as the
     * child index, and it returns null when the index is past those rows.
     */
    private View getCurrentChatView ()
    {
        return (View) chatList.getChildAt(adapter.getCount()-1);
    }
    /**
     * Shows a single shared spinner on the UI thread; repeated calls do not stack spinners,
     * because a dialog that is already added returns early.
     */
    public void startProgressDialog ()
    {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progressDialog == null) {
                    progressDialog = new ProgressDialogCustom();
                }

                if (progressDialog != null && progressDialog.isAdded() && progressDialog.isVisible()) {
                    return;
                }

                // Any added dialog, shown or not yet visible, blocks a second add, since adding a
                // fragment instance that is already added throws.
                if (progressDialog != null && progressDialog.isAdded()) {
                    return;
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The tag "AlertFinish" names the spinner fragment in the activity's support
                // fragment manager.
                ft.add(progressDialog, "AlertFinish");
                // commitAllowingStateLoss lets the spinner be added even after the activity has
                // saved its state, which happens when manager callbacks land while the app is in
                // the background.
                ft.commitAllowingStateLoss();
            }
        });
    }
    public void stopProgressDialog()
    {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Pending transactions run first, so a dialog still being added is dismissed too.
                getActivity().getSupportFragmentManager().executePendingTransactions();
                // isAdded() is checked after the flush, so a spinner whose add was still pending
                // is dismissed as well.
                if (progressDialog != null && progressDialog.isAdded()) {
                    progressDialog.dismissAllowingStateLoss();
                }
            }
        });

    }
    /**
     * Unregistering here and nulling the fields prevents onResume from registering a second
     * observer or watcher on the same adapter and EditText.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null && chatObserver != null) {
            adapter.unregisterDataSetObserver(chatObserver);
            chatObserver = null;
        }
        if (chatText != null && chatWatcher != null) {
            chatText.removeTextChangedListener(chatWatcher);
            chatWatcher = null;
        }

        WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has been paused!********\n******\n****\n**", 'd', "Weyi-TextChatActivit", false);
        // Calls onPlay on the file that is marked as playing and then clears isplaying itself, so
        // after a pause the fragment treats playback as stopped.
        if (currentPlayFile != null && isplaying) {
            currentPlayFile.onPlay();
            isplaying = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has called on Destroy View!********\n******\n****\n**", 'd', "Weyi-TextChatActivit", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has been destroyed!********\n******\n****\n**", 'd', "Weyi-TextChatActivit", false);
    }

    /**
     * Uses reflection: two getSuperclass steps reach the support Fragment class, and its private
     * mChildFragmentManager is set to null; if that field name is absent the NoSuchFieldException
     * is rethrown unchecked and the detach fails.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // clear the child fragment manager held by Fragment
        try {
            Class<?> superclass = DPTTextChatActivity.class
                    .getSuperclass()// DialogFragment
                    .getSuperclass();// Fragment
            Field childFragmentManager = superclass
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        WeyiLoggingHandler.getInstance().sendLogToHandler("**\n****\n******\n********\nThe text chat activity has been Detached!********\n******\n****\n**", 'd', "Weyi-TextChatActivit", false);
    }
    /**
     * Alpha and enabled state change together, 0.5 for disabled and 1.0 for enabled, so the
     * button's look matches whether it can be tapped.
     */
    private void disableButton()
    {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                endChatButton.setAlpha(0.5f);
                endChatButton.setEnabled(false);
            }
        });
    }
    private void enableButton ()
    {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                endChatButton.setAlpha(1.0f);
                endChatButton.setEnabled(true);
            }
        });
    }
    /**
     * Shows the text in a fresh TextFragmentView, unless the previous viewer is still visible, in
     * which case the call is ignored and the new text is dropped.
     */
    public void showText (String str)
    {
        if(textFragmentView == null)
        {
            textFragmentView = new TextFragmentView();
            textFragmentView.m_str = str;
            textFragmentView.show(getFragmentManager(), "textView");
        }
        else {
            if (textFragmentView.isVisible()) {

                return;
            }
            textFragmentView = new TextFragmentView();
            textFragmentView.m_str = str;
            textFragmentView.show(getFragmentManager(), "textView");
        }

    }
    /**
     * Same one-visible-viewer rule as showText, applied to images; a new fragment instance is
     * created for each showing.
     */
    public void showImage (Bitmap image)
    {
        if(imageViewFragment == null)
        {
            imageViewFragment = new ImageViewFragment();
            imageViewFragment.m_image = image;
            imageViewFragment.show(getFragmentManager(), "imageView");
        }
        else {
            if (imageViewFragment.isVisible()) {
                return;
            }
            else
            {
                imageViewFragment = new ImageViewFragment();
                imageViewFragment.m_image = image;
                imageViewFragment.show(getFragmentManager(), "imageView");
            }
        }

    }
    /**
     * Asks for confirmation first; on OK the spinner starts and submitAnswer runs, and the
     * listener callbacks stop the spinner later. Without main_page nothing is submitted.
     */
    private void endChatSegment ()
    {
        if (main_page != null) {
            main_page.addRedirectAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title))
                    , WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.dpt_finish_body)), new AlertDialogFragment.CustomClick() {
                        @Override
                        public void onOkButtonPressed() {
                            //submit
                            if (m_manager != null) {
                                startProgressDialog();
                                m_manager.submitAnswer();
                            }
                        }

                        @Override
                        public void onCancelButtonPressed() {
                        }
                    });

        }
    }
    /**
     * Same action as the end button's click listener.
     */
    public void onEnterClick (View view)
    {
        endChatSegment();
    }
    /**
     * Uses fragmentView's window token, so it needs the view from onCreateView and does nothing
     * useful before that exists.
     */
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
    }
    /**
     * Opens the options panel with the cancel reasons; the panel is made visible before the null
     * check, so while the list has not arrived the panel is shown with whatever adapter it already
     * had.
     */
    public void onBackClick (View view)
    {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                options_view.setVisibility(View.VISIBLE);
                final String[] displaylist;
                if (m_manager.cancelReasonList == null) {
                    return;
                }
                // Each display string is an entry's CodeLong; an entry that fails to parse leaves
                // null at its index, so the rows still line up with the list.
                displaylist = new String[(int) m_manager.cancelReasonList.length()];
                for (int i = 0; i < m_manager.cancelReasonList.length(); i++) {
                    try {
                        displaylist[i] = m_manager.cancelReasonList.getJSONObject(i).getString("CodeLong");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, android.R.id.text1, displaylist);
                optionsList.setAdapter(adapter);
                optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {


                        try {
                            // The tapped row position is used directly as an index into
                            // cancelReasonList, which works because displaylist was built in the
                            // same order.
                            int codeId = m_manager.cancelReasonList.getJSONObject(position).getInt("CodeId");
                            m_manager.cancelRequest(codeId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The panel closes even when the CodeId lookup fails, in which case no
                        // cancel request is sent.
                        options_view.setVisibility(View.GONE);
                    }
                });
            }
        });

    }
    /**
     * Mirror of onBackClick for the deny reasons: it lists each CodeLong from denyReasonList and
     * sends the chosen CodeId to denyRequest.
     */
    public void onArrowClick (View view)
    {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                options_view.setVisibility(View.VISIBLE);

                final String[] displaylist;
                if (m_manager.denyReasonList == null) {
                    return;
                }
                displaylist = new String[(int) m_manager.denyReasonList.length()];
                for (int i = 0; i < m_manager.denyReasonList.length(); i++) {
                    try {
                        displaylist[i] = m_manager.denyReasonList.getJSONObject(i).getString("CodeLong");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, android.R.id.text1, displaylist);
                optionsList.setAdapter(adapter);
                optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {


                        try {
                            // The row position maps one to one onto denyReasonList, because the
                            // labels were built from it in the same order.
                            int codeId = m_manager.denyReasonList.getJSONObject(position).getInt("CodeId");
                            m_manager.denyRequest(codeId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        options_view.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
    /**
     * Decodes Base64 with the DEFAULT flags into a Bitmap; malformed Base64 throws and yields
     * null, and bytes that do not form an image make decodeByteArray itself return null.
     */
    private Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
    /**
     * Builds the log text from the thread's description plus either the exception message (when
     * info is null, "" or " "), info alone (isContinue false), or both. For example, message
     * "boom", info "x" and isContinue true give "...: boom\n(CONT): x".
     */
    private void logExceptions (Exception e, String info, boolean isContinue, boolean isFatal){
        if (info == null || info.equalsIgnoreCase("") || info.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-TextChatActivit", true);
        }
        else {
            if (!isContinue)
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + info, 'e', "Weyi-TextChatActivit", true);
            else
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + info, 'e', "Weyi-TextChatActivit", true);
        }

        // Every logged exception is also sent as an analytics exception hit with the given fatal
        // flag, which relies on mTracker having been set in onCreate.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(isFatal)
                .build());
    }
}
