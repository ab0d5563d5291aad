/*
 * Renders a list of Service requests and picks one of two row layouts by service type. DPTRequest
 * services get a detail card with type, language pair and extra info. All other services get a
 * compact card with type, user name, language pair, service tag and a method icon. Each getView
 * call inflates a new row instead of recycling one. Tapping a row or its accept button reads the
 * row's position from its holder and hands that Service to MainPageActivityLite.acceptAService
 * through startConnection. Services flagged tooLate get a disabled, half-transparent accept
 * button.
 */
package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.weyiandroid.MainPageActivityLite;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.Service;
import com.galtevex.weyiandroid.libs.ServiceType;

import java.util.ArrayList;

public class CustomCallRequest extends BaseAdapter{

    Context context;
    /**
     * Holds the same list object the caller passed in; getCount and startConnection index into it,
     * so a position bound earlier must still be in range when it is clicked.
     */
    public ArrayList<Service> arrayList = new ArrayList<Service>();
    /**
     * Accept flag from the second constructor; when it is non-null, binding a non-DPT row accepts
     * that row's service at once.
     */
    String key = null;
    MainPageActivityLite m_activity;
    public CustomCallRequest(Context context, ArrayList<Service> arrayList, MainPageActivityLite activity){
        super();
        this.context = context;
        this.arrayList = arrayList;
        this.m_activity = activity;
    }
    public CustomCallRequest(Context context, ArrayList<Service> arrayList,String accept_flag,  MainPageActivityLite activity){
        super();
        this.context = context;
        this.arrayList = arrayList;
        key = accept_flag;
        this.m_activity = activity;
    }
    @Override
    public int getCount() {
        return arrayList.size();
    }

    /**
     * getItem and getItemId return placeholders; items are reached through arrayList by index
     * instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position_index, View itemView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        DPTViewHolder dptHolder = null;
        ViewHolder holder = null;
        // vi starts null and itemView is never read, so every call inflates a fresh row.
        View vi = null;
        Service m_service = arrayList.get(position_index) ;

        // Non-DPT services take the compact layout and fill a ViewHolder; DPT services fill a
        // DPTViewHolder in the else branch.
        if (m_service.m_type!=ServiceType.DPTRequest){
            vi = inflater.inflate(R.layout.custom_request, null);
            holder = new ViewHolder();
            holder.wholeView = vi;


            /****** Set the contact picture *************/
            holder.imv_profile = (ImageView) vi.findViewById(R.id.imv_profile);

            holder.imv_service_icon = (ImageView)vi.findViewById(R.id.service_icon);
            if (m_service.person_image!=null){
                holder.imv_profile.setImageBitmap(m_service.person_image);
                holder.m_image = m_service.person_image;
            }
            // Method 1 shows the video icon, 3 the call icon, and any other value hides the icon.
            // Because each row is freshly inflated, a hidden icon never carries over to another
            // row.
            switch (m_service.m_service_method){
                case 1:
                    holder.imv_service_icon.setImageResource(R.drawable.video_icon);
                    break;
                case 3:
                    holder.imv_service_icon.setImageResource(R.drawable.call_icon);
                    break;
                default:
                    holder.imv_service_icon.setVisibility(View.GONE);
                    break;
            }

            holder.textView_service = (TextView)vi.findViewById(R.id.service_tag);
            if (m_service.m_ServiceTag != null) {
                holder.textView_service.setText(m_service.m_ServiceTag);
            } else {
                holder.textView_service.setVisibility(View.GONE);
            }

            holder.imv_accept = (Button) vi.findViewById(R.id.imv_accept);
            holder.imv_accept.setText(WeyiUIElementHandler.getInstance().stringForKey(context.getResources().getString(R.string.service_cell_5)));
            // The holder is tagged on both the button and the whole row, so either click listener
            // gets the same holder and position from v.getTag().
            holder.imv_accept.setTag(holder);

            holder.textView1 = (TextView) vi.findViewById(R.id.typeLabel);
            holder.textView2 = (TextView) vi.findViewById(R.id.nameLabel);
            holder.textView3 = (TextView) vi.findViewById(R.id.languageLabel);
            holder.textView4 = (TextView) vi.findViewById(R.id.serviceMethodLabel);

            // Each label joins a localized title from the UI string table with the service value;
            // the language line, for example, reads the title, then " : ", then from---to.
            String s1 = WeyiUIElementHandler.getInstance().stringForKey(context.getResources().getString(R.string.service_cell_1)) + ": " + m_service.m_type_str;
            String s2 = WeyiUIElementHandler.getInstance().stringForKey(context.getResources().getString(R.string.service_cell_2)) + " : " + m_service.m_user_name;
            String s3 = WeyiUIElementHandler.getInstance().stringForKey(context.getResources().getString(R.string.service_cell_3)) + " : " + m_service.m_from_l + "---" + m_service.m_to_l;
            holder.textView4.setVisibility(View.GONE);
            holder.textView1.setText(s1);
            holder.textView2.setText(s2);
            holder.textView3.setText(s3);
            holder.position_index = position_index;
            // Overwrites the localized accept text set above, so the button shows the service's
            // own button_display.
            holder.imv_accept.setText(m_service.button_display);
            vi.setTag(holder);

        // With the accept flag set, every non-DPT row accepts its service as soon as it is bound,
        // and again each time the list binds it.
        if (key != null) {
            startConnection(position_index);
        }

    } else {

        vi = inflater.inflate(R.layout.custom_request_dpt, null);
        dptHolder = new DPTViewHolder();
        dptHolder.wholeView = vi;
        dptHolder.position_index = position_index;
        dptHolder.accept_button = (Button) vi.findViewById(R.id.dpt_accept_button);
        dptHolder.icon_view = (ImageView) vi.findViewById(R.id.dpt_icon_view);
        dptHolder.detail_title_tv = (TextView) vi.findViewById(R.id.dpt_detail_title_tv);
        dptHolder.detail_label_tv = (TextView) vi.findViewById(R.id.dpt_detail_label_tv);
        dptHolder.type_title = (TextView) vi.findViewById(R.id.dpt_type_title_tv);
        dptHolder.type_label = (TextView) vi.findViewById(R.id.dpt_type_label_tv);
        dptHolder.language_title_tv = (TextView) vi.findViewById(R.id.dpt_language_title_tv);
        dptHolder.language_label_tv = (TextView) vi.findViewById(R.id.dpt_language_label_tv);
        dptHolder.price_title_tv = (TextView) vi.findViewById(R.id.dpt_price_title_tv);
        dptHolder.price_label_tv = (TextView) vi.findViewById(R.id.dpt_price_label_tv);

        // Titles come from the UI string table keyed by resource strings; the type title reuses
        // the first key of the compact card.
        String detial_title = WeyiUIElementHandler.getInstance().stringForKey(context.getResources().getString(R.string.dpt_detail_title));
        String language_title = WeyiUIElementHandler.getInstance().stringForKey(context.getResources().getString(R.string.dpt_language_title));
        String type_title = WeyiUIElementHandler.getInstance().stringForKey(context.getResources().getString(R.string.service_cell_1));


        if (m_service.person_image != null) {
            dptHolder.icon_view.setImageBitmap(m_service.person_image);
            dptHolder.m_image = m_service.person_image;
        }
        dptHolder.detail_title_tv.setText(detial_title);
        dptHolder.language_title_tv.setText(language_title);
        dptHolder.type_title.setText(type_title + ":");
        dptHolder.type_label.setText(m_service.m_type_str);
        dptHolder.detail_label_tv.setText(m_service.m_additionalInfo);
        // The DPT card joins the language pair with <-> rather than ---.
        dptHolder.language_label_tv.setText(m_service.m_from_l + "<->" + m_service.m_to_l);
        dptHolder.accept_button.setText(m_service.button_display);
        dptHolder.accept_button.setTag(dptHolder);
        vi.setTag(dptHolder);

        }

          // The type is checked again to choose which holder gets listeners; in this branch holder
          // is non-null because the first branch built it.
          if ( m_service.m_type !=ServiceType.DPTRequest) {
              holder.wholeView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      ViewHolder mholder = (ViewHolder) v.getTag();
                      startConnection(mholder.position_index);
                  }
              });
              holder.imv_accept.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      ViewHolder mholder = (ViewHolder) v.getTag();
                      startConnection(mholder.position_index);
                  }
              });

              // tooLate disables both click targets, dims the button to 50% alpha and forces its
              // text to white.
              if (arrayList.get(position_index).tooLate) {
                  holder.wholeView.setEnabled(false);
                  holder.imv_accept.setEnabled(false);
                  holder.imv_accept.setAlpha(0.5f);
                  holder.imv_accept.setTextColor(Color.WHITE);
              }
              return vi;
          } else {
              // The null checks here and in the listeners guard against a missing holder or tag.
              if (dptHolder != null) {
                  dptHolder.wholeView.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          DPTViewHolder mholder = (DPTViewHolder) v.getTag();
                          if (mholder != null) {
                              startConnection(mholder.position_index);
                          }
                      }
                  });
                  dptHolder.accept_button.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          DPTViewHolder mholder = (DPTViewHolder) v.getTag();
                          if (mholder != null) {
                              startConnection(mholder.position_index);
                          }
                      }
                  });
              }


              if (m_service.tooLate) {
                  dptHolder.wholeView.setEnabled(false);
                  dptHolder.accept_button.setEnabled(false);
                  dptHolder.accept_button.setAlpha(0.5f);
                  dptHolder.accept_button.setTextColor(Color.WHITE);
              }
              return vi;
          }

}

    /**
     * Maps the position back to a Service and passes it on; with no activity the call does
     * nothing. The position must lie within arrayList.
     */
    protected void startConnection(int position){
        Service m_service = arrayList.get(position);
        if (m_activity!=null)
        m_activity.acceptAService(m_service);
    }

    /******** Create a Holder Class to contain inflated xml file elements ********/
    class ViewHolder {
        TextView textView1;
        TextView textView2;
        TextView textView3;
        TextView textView4;

        TextView textView_service;
        Button  imv_accept;
        ImageView imv_profile;
        ImageView imv_service_icon;

        Bitmap m_image;
        View wholeView;
        /**
         * Row's index into arrayList, read back by the click listeners.
         */
        int position_index;
    }

    class DPTViewHolder {
        Button accept_button;
        ImageView icon_view;
        TextView detail_title_tv;
        TextView detail_label_tv;
        TextView type_title;
        TextView type_label;
        TextView language_title_tv;
        TextView price_title_tv;
        TextView language_label_tv;
        TextView price_label_tv;
                Bitmap m_image;
        View wholeView;
        int position_index;

    }
}
