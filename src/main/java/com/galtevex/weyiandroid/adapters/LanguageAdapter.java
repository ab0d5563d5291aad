package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.models.LanguageInfo;

import java.util.ArrayList;

/**
 * Rows pairing a language name with its proficiency, inflated from add_language_item_layout.
 */
public class LanguageAdapter extends ArrayAdapter<LanguageInfo> {

    public LanguageAdapter(Context context, ArrayList<LanguageInfo> languages) {
        super(context, R.layout.add_language_item_layout, languages);
    }

    /**
     * Caches the row's child views, so findViewById runs only once per inflated row.
     */
    private static class ViewHolder{
        TextView  languageTv;
        TextView  proficiencyTv;
        ImageButton removeBtn;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        LanguageInfo info = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Passing false keeps the parent's layout params without attaching the row, because
            // AdapterView rejects children added this way.
            convertView = inflater.inflate(R.layout.add_language_item_layout, parent, false);
            viewHolder.languageTv     = (TextView) convertView.findViewById(R.id.add_language_tv);
            viewHolder.proficiencyTv = (TextView) convertView.findViewById(R.id.add_proficiency_tv);
            viewHolder.removeBtn = (ImageButton) convertView.findViewById(R.id.add_language_remove_btn);
            convertView.setTag(viewHolder);

        } else {
            // Only the branch above sets this tag, so a recycled row always holds a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object

        viewHolder.languageTv.setText(info.getLanguageName());
        viewHolder.proficiencyTv.setText(info.getLanguageProficiency());

        // Return the completed view to render on screen
        return convertView;

    }
}
