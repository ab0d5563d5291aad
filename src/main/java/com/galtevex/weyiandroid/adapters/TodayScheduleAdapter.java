package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.models.DailyScheduleOptions;

import java.util.ArrayList;

/**
 * Rows of schedule options whose text color depends on the row position and not on the option's
 * content.
 */
public class TodayScheduleAdapter extends ArrayAdapter<DailyScheduleOptions> {

    public TodayScheduleAdapter(Context context, ArrayList<DailyScheduleOptions> timeRange) {
        super(context, R.layout.adapter_daily_schedule_options, timeRange);
    }

    private static class ViewHolder {
        TextView optionTv;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        DailyScheduleOptions options = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_daily_schedule_options, parent, false);
            viewHolder.optionTv = (TextView)convertView.findViewById(R.id.daily_schedule_option);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object
        viewHolder.optionTv.setText(options.getCodeLong());

        // Positions 0 to 1 are forest green, 2 to 3 goldenrod, 4 to 6 firebrick, and every later
        // row is black. Reordering the option list changes which option gets which color.
        switch (position) {
            case 0:
                viewHolder.optionTv.setTextColor(Color.parseColor("#228B22")); // FORESTGREEN #228B22
                break;
            case 1:
                viewHolder.optionTv.setTextColor(Color.parseColor("#228B22")); // FORESTGREEN #228B22
                break;
            case 2:
                viewHolder.optionTv.setTextColor(Color.parseColor("#DAA520")); // GOLDENROD #DAA520
                break;
            case 3:
                // GOLDENROD, matching position 2.
                viewHolder.optionTv.setTextColor(Color.parseColor("#DAA520"));
                break;
            case 4:
                viewHolder.optionTv.setTextColor(Color.parseColor("#B22222")); // FIREBRICK #B22222
                break;
            case 5:
                // FIREBRICK, matching position 4.
                viewHolder.optionTv.setTextColor(Color.parseColor("#B22222"));
                break;
            case 6:
                viewHolder.optionTv.setTextColor(Color.parseColor("#B22222"));
                break;
            default:
                // parseColor accepts named colors such as "black". Setting a color in every branch
                // stops recycled rows from keeping a previous row's color.
                viewHolder.optionTv.setTextColor(Color.parseColor("black"));
        }




        // Return the completed view to render on screen
        return convertView;


    }
}
