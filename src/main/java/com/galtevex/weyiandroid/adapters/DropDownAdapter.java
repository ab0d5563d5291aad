package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtevex.weyiandroid.libs.WeyiConnection;

import java.util.List;

/**
 * Adapter for VideoOptionCode items that shows each item's CodeShort. The items are passed to the
 * ArrayAdapter too, which counts them; each row's text is read from the list kept in itemList.
 */
public class DropDownAdapter extends ArrayAdapter {

    private Context context;
    private List<WeyiConnection.VideoOptionCode> itemList;

    public DropDownAdapter(Context context, int textViewResourceId,
                           List<WeyiConnection.VideoOptionCode> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.itemList = objects;

    }

    @Override
    public TextView getView(int position, View convertView, ViewGroup parent) {

        // The row resource passed to the constructor must have a TextView as its root, or this
        // cast fails.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(itemList.get(position).CodeShort);

        return label;
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {

        // The open list uses the same row view as the closed spinner, so both show the same short
        // code.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(itemList.get(position).CodeShort);

        return label;
    }


}
