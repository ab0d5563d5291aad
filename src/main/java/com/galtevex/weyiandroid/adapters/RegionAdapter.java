package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.models.RegionInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of region name and flag. The flag drawable is found by the lowercased abbreviation.
 */
public class RegionAdapter extends ArrayAdapter<RegionInfo> {

    public RegionAdapter(Context context, ArrayList<RegionInfo> regions) {
        super(context, R.layout.region_item_layout, regions);
    }

    private static class ViewHolder {
        TextView country;
        ImageView countryFlag;
        Context flagContext;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        RegionInfo region = getItem(position);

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
        //string used to search resource, e.g. "us" looks up the drawable named us
        String resourceName = region.getAbbreviation().toLowerCase(Locale.ROOT).toString();

        //Because "do" is reserved as a keyword in java we can't use "do" in our code
        //the file name in the resource has been renamed to doalt
        if (resourceName.equalsIgnoreCase("do")) {
            resourceName = "doalt";
        }

        // getIdentifier looks the drawable up by name at run time and returns 0 when it is not
        // found.
        int imgId = viewHolder.flagContext.getResources().getIdentifier(resourceName, "drawable", viewHolder.flagContext.getPackageName());

        //if there isn't a matching flag, then we need to set the picture to blank drawable
        if (imgId == 0) {
            imgId = viewHolder.flagContext.getResources().getIdentifier("zzzz", "drawable", viewHolder.flagContext.getPackageName());
        }
        // This is set on every bind, so a recycled row never keeps another region's flag.
        viewHolder.countryFlag.setImageResource(imgId);

        // getAbbreviation must not be null, or the lowercase call above throws.
        viewHolder.country.setText(region.getRegionName());
        // Return the completed view to render on screen
        return convertView;
    }


}
