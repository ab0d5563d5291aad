/*
 * Supplies list rows for a collection of scheduled events, one row per entry, and reports cancel
 * taps to a registered listener. getView inflates a row and fills its text from the event's
 * getters. It also colors the status text by status id and wires the cancel button to pass the
 * event's request id to the listener. The listener can be set at any time, because it is read when
 * a click happens rather than when the row is built.
 */
package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;

import java.util.ArrayList;

public class CalendarEventAdapter extends ArrayAdapter<ScheduleEvent>{
    private Context mContext;
    /**
     * The row count comes from this list, and the same reference is handed to the superclass that
     * getItem reads, so count and items agree.
     */
    private ArrayList<ScheduleEvent> mScheduleEventsList;
    private adapterListener listener;

    public CalendarEventAdapter(Context context, ArrayList<ScheduleEvent> scheduleEventsList) {
        super(context, R.layout.event_list_item,scheduleEventsList);
        this.mContext=context;
        this.mScheduleEventsList = scheduleEventsList;
    }

    /**
     * Callback for the cancel button; it receives the request id of the event in the tapped row.
     */
    public interface adapterListener
    {
        public void cancelButtonClicked(int requestID);
    }

    /**
     * A null listener makes cancel taps do nothing.
     */
    public void setAdapterListner(adapterListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCount(){
        return mScheduleEventsList.size();
    }


    /**
     * Groups the views found in one row; it is attached to the row as its tag.
     */
    private static class ViewHolder
    {
        TextView serviceTV;
        TextView durationTV;
        TextView startTimeTV;
        TextView statusTV;
        Button cancelBtn;
        View wholeView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Captured as final so the click handler below can report this row's request id when the
        // tap happens.
        final ScheduleEvent event = getItem(position);
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on each call; attachToRoot is false so the list itself adds the
        // row to the parent.
        View v = inflater.inflate(R.layout.event_list_item, parent, false);

        viewHolder.wholeView = v;
        viewHolder.serviceTV = (TextView) v.findViewById(R.id.tv_service_content);
        viewHolder.serviceTV.setTypeface(null, Typeface.BOLD);
        viewHolder.durationTV = (TextView) v.findViewById(R.id.tv_duration);
        viewHolder.startTimeTV = (TextView) v.findViewById(R.id.tv_start_time);
        viewHolder.statusTV = (TextView) v.findViewById(R.id.tv_status);
        viewHolder.cancelBtn = (Button)v.findViewById(R.id.btn_cancel);
        viewHolder.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping the call when no listener is registered keeps taps harmless before
                // setAdapterListner has been called.
                if(listener!= null)
                {
                    listener.cancelButtonClicked(event.getRequestID());
                }
            }
        });

                // Ids 1 and 2 also make the cancel button visible, while 3, 4 and any other id
                // only set the text color and leave the button as the layout defines it. For
                // example, status 3 gets its own color with no visibility change, and status 7
                // falls to the default color.
                switch (event.getStatusID())
        {
            case 1:
                viewHolder.statusTV.setTextColor(Color.parseColor("#dcdc00"));
                viewHolder.cancelBtn.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewHolder.statusTV.setTextColor(Color.parseColor("#00ffb2"));
                viewHolder.cancelBtn.setVisibility(View.VISIBLE);
                break;
            case 3:
                viewHolder.statusTV.setTextColor(Color.parseColor("#00ff26"));
                break;
            case 4:
                viewHolder.statusTV.setTextColor(Color.parseColor("#d3d3d3"));
                break;
            default:
                viewHolder.statusTV.setTextColor(Color.parseColor("#ff0000"));
        }

        // Stores the holder on the row so its child views can be reached from the row later.
        v.setTag(viewHolder);

        if(event!=null)
        {
            event.printEventContent();
            // For example, source "English" and target "French" give "English To French".
            String service = event.getSourceLanguageName()+" To "+ event.getTargetLanguageName();
            viewHolder.serviceTV.setText(service);
            String startLabel = "Start Time: ";
            String startTime = event.getLocalTimeStr();
            viewHolder.startTimeTV.setText(startLabel + startTime);
            String label = "Estimated Duration: ";
            String duration =event.getTimeDuration();
            // Duration text comes from getTimeDuration, so 90 minutes shows as "Estimated
            // Duration: 1 H 30 Min".
            viewHolder.durationTV.setText(label + duration);

            viewHolder.statusTV.setText(event.getStatusDesc());


        }

        return v;
    }



}
