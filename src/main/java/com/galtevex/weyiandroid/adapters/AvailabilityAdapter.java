/*
 * Binds ScheduleAvailability items to single-TextView rows of the generic list layout and shows
 * each item's long code at size 18. Inflated rows are reused through a ViewHolder kept in the
 * row's tag, so findViewById runs once per row view rather than on every bind.
 */
package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.models.ScheduleAvailability;

import java.util.ArrayList;

public class AvailabilityAdapter extends ArrayAdapter<ScheduleAvailability> {
    public AvailabilityAdapter(Context context, ArrayList<ScheduleAvailability> users) {
        super(context, R.layout.adapter_generic_list, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScheduleAvailability schedule = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder attached; otherwise the holder stored earlier by setTag is read back.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_generic_list, parent, false);
            viewHolder.availableStatus = (TextView) convertView.findViewById(R.id.generic_list_tv);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item only resets the size, so a recycled row keeps whatever text it showed
        // before.
        if (schedule != null) {

            // Populate the data into the template view using the data object
            viewHolder.availableStatus.setText(schedule.getCodeLong());
            // The single-argument setTextSize takes scaled pixels, so 18 follows the user's font
            // scale.
            viewHolder.availableStatus.setTextSize(18);
        } else {
            viewHolder.availableStatus.setTextSize(18);

        }
        // Return the completed view to render on screen
        return convertView;
    }

    // View lookup cache
    private static class ViewHolder {
        TextView availableStatus;
    }
}
