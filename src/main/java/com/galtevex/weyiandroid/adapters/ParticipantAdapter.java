/*
 * Binds conference participants to rows that show a name or number and an end-call button, whose
 * click calls kickAParticipant on m_fragment with that row's participant id. The owner must set
 * m_fragment before rows are drawn. Constructing the adapter also puts a WeyiExceptionHandler in
 * front of the thread default uncaught exception handler, chaining to the previous one.
 */
package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.ConferenceCallConnectedFragment;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.AudioConferenceManager;

import java.util.ArrayList;

public class ParticipantAdapter extends ArrayAdapter<AudioConferenceManager.ConferenceParticipant> {

    public ConferenceCallConnectedFragment m_fragment;
    public AudioConferenceManager m_manager;
    private Tracker mTracker;
    /**
     * The context's application object must be an AnalyticsApplication, since its default tracker
     * is read through a cast here.
     */
    public ParticipantAdapter(Context context, ArrayList<AudioConferenceManager.ConferenceParticipant> participants) {
        super(context, R.layout.fragment_audio_participants, participants);
        mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
                mTracker,
                Thread.getDefaultUncaughtExceptionHandler(),context.getApplicationContext()));
    }

    private static class ViewHolder {

        TextView participant_name_tv;
        Button   kick_button;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final AudioConferenceManager.ConferenceParticipant participant = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Rows are inflated from participant_layout; the layout given to the superclass is only
        // used by ArrayAdapter's own getView, which is overridden here.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.participant_layout, parent, false);
            viewHolder.participant_name_tv = (TextView) convertView.findViewById(R.id.participant_name_tv);
            viewHolder.kick_button = (Button) convertView.findViewById(R.id.kick_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Type code 1 shows the client name, 2 the provider name and 3 the phone number; any other
        // code sets no text, so a recycled row keeps the previous participant's text.
        if (participant.participantTypeCodeId==1){
            viewHolder.participant_name_tv.setText(participant.clientName);
        }
        if ( participant.participantTypeCodeId==2){
            viewHolder.participant_name_tv.setText(participant.providerName);
        }
        if ( participant.participantTypeCodeId==3){
            viewHolder.participant_name_tv.setText(participant.phoneNumber);
        }

        try {
            // If m_fragment is null this throws, the catch below drops the exception, and the
            // button keeps the label and listener from its last binding.
            viewHolder.kick_button.setText(WeyiUIElementHandler.getInstance().stringForKey(this.m_fragment.getActivity().getResources().getString(R.string.end_call)));
            // The final participant is captured, so a click acts on the participant this row was
            // bound to; m_fragment is checked again at click time.
            viewHolder.kick_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(m_fragment != null) {
                        m_fragment.kickAParticipant(participant.participantId);
                    }
                }
            });
        } catch (Exception ex) {

        }
        // Return the completed view to render on screen
        return convertView;

    }
}
