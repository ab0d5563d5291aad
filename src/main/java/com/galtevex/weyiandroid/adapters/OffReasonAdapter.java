package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.libs.WeyiConnection;

import java.util.ArrayList;

/**
 * Lists OffReasonCode entries in the region row layout, with the flag hidden and only CodeShort
 * shown.
 */
public class OffReasonAdapter extends ArrayAdapter<WeyiConnection.OffReasonCode> {

    /**
     * did is the list position of the row to mark as selected.
     */
    public OffReasonAdapter(Context context, ArrayList<WeyiConnection.OffReasonCode> reasons, int did) {
        super(context, R.layout.region_item_layout, reasons);
        defaultId = did;
    }

    private static class ViewHolder {
        TextView country;
        ImageView countryFlag;
        Context flagContext;
    }

    /**
     * This is compared with the adapter position, so it must be an index into the list and not a
     * code value.
     */
    public int defaultId = 0;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        WeyiConnection.OffReasonCode reason = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.region_item_layout, parent, false);
            viewHolder.countryFlag = (ImageView)convertView.findViewById(R.id.region_flag_iv);
            viewHolder.country = (TextView) convertView.findViewById(R.id.region_country_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object

        viewHolder.flagContext = viewHolder.countryFlag.getContext();
        // INVISIBLE rather than GONE keeps the flag's space, so the text sits where it does in
        // region rows.
        viewHolder.countryFlag.setVisibility(View.INVISIBLE);

        viewHolder.country.setText(reason.CodeShort);

        // The selected state is only ever set to true here and is never cleared.
        if (position == defaultId) {
            convertView.setSelected(true);
        }
        // Return the completed view to render on screen
        return convertView;

    }
}
