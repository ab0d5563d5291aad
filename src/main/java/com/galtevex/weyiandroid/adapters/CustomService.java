/*
 * Shows JSON service records as two-label rows: the language pair joined by --- and the status
 * text. Rows are recycled through a ViewHolder stored in the view tag. getItem and getItemId
 * return placeholders, so records are reached through the list passed to the constructor.
 */
package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomService extends BaseAdapter{

    Context context;
    ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();

    public CustomService(Context context, ArrayList<JSONObject> list){
        super();
        this.context = context;
        this.arrayList = list;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        ViewHolder holder;
        View vi = itemView;
        // A new row is inflated and its two labels cached only when there is nothing to recycle.
        if (itemView == null ) {
            vi = inflater.inflate(R.layout.custom_service_bubble, null);
            holder = new ViewHolder();

            holder.tv_service_name = (TextView) vi.findViewById(R.id.service_name_label);
            holder.tv_service_status = (TextView) vi.findViewById(R.id.service_status_label);

            vi.setTag(holder);
        } else
            holder = (ViewHolder) vi.getTag();

        // Bind the current item, also on recycled rows
        if (arrayList.get(position) != null) {
            JSONObject object = arrayList.get(position);
            // isNull is true for a missing key or a JSON null; such records, and records whose
            // reads throw, leave the row's previous text in place. All three strings are read
            // before any setText, so a missing key sets neither label.
            if (!object.isNull("ProviderServiceId")) {
                try {
                    String l1 = object.getString("LanguageName1");
                    String l2 = object.getString("LanguageName2");
                    String status = object.getString("Status");
                    holder.tv_service_name.setText(l1 + "---" + l2);
                    holder.tv_service_status.setText(status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return vi;
    }

    /******** Create a Holder Class to contain inflated xml file elements ********/
    class ViewHolder {
        TextView tv_service_name;
        TextView tv_service_status;
    }

}
