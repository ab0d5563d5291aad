package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.models.DaySchedule;

import java.util.ArrayList;

/**
 * Rows of day schedules that reuse the daily option layout, with its arrow hidden.
 */
public class WeeklyScheduleAdapter extends ArrayAdapter<DaySchedule> {

    public WeeklyScheduleAdapter(Context context, ArrayList<DaySchedule> schedule) {
        super(context, R.layout.adapter_daily_schedule_options, schedule);
    }

    private static class ViewHolder {
        TextView scheduleTv;
        ImageView imageArrow;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        DaySchedule options = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_daily_schedule_options, parent, false);
            viewHolder.scheduleTv = (TextView) convertView.findViewById(R.id.daily_schedule_option);
            viewHolder.imageArrow = (ImageView) convertView.findViewById(R.id.next_arrow_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object
        viewHolder.scheduleTv.setText(options.getDateDescription() + " ("
                + options.getTheDate_Local().substring(0, 10) + " " + options.getWeekDayDescription() + ")\n" + options.getHourRange() + " " + options.getAvailableStatus());
        // Text size is in scaled pixels, since the float overload uses SP.
        viewHolder.scheduleTv.setTextSize(18);
        // GONE removes the arrow's space so the text can use the full width.
        viewHolder.imageArrow.setVisibility(View.GONE);

        // Return the completed view to render on screen
        return convertView;
    }
}
