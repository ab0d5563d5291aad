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

public class VideoOptionAdapter extends ArrayAdapter<WeyiConnection.VideoOptionCode> {

    public VideoOptionAdapter(Context context, ArrayList<WeyiConnection.VideoOptionCode> reasons, int did) {
        super(context, R.layout.region_item_layout, reasons);
        defaultId = did;
    }

    private static class ViewHolder {
        TextView country;
        ImageView countryFlag;
        Context flagContext;
    }

    public int defaultId = 0;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        WeyiConnection.VideoOptionCode reason = getItem(position);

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
        viewHolder.countryFlag.setVisibility(View.INVISIBLE);

        viewHolder.country.setText(reason.CodeShort);

        if (position == defaultId) {
            convertView.setSelected(true);
        }
        // Return the completed view to render on screen
        return convertView;

    }
}
