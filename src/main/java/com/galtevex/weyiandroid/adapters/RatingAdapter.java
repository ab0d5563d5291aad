/*
 * Shows one row per RatingInfo with its question, a star bar and a text label for the score, and
 * reports each bar change to a RatingListener with the row's position. Each recycled row's
 * RatingViewHolder listens to its own bar and remembers which position it currently shows. The
 * label is picked from the item's score text array by score minus one, both at bind time and after
 * a change.
 */
package com.galtevex.weyiandroid.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.utils.RatingInfo;

import java.util.ArrayList;

public class RatingAdapter extends BaseAdapter {


    /**
     * While null, bar changes are not reported and onRatingChanged does not refresh the label.
     */
    private RatingListener mRatingListener;

    ArrayList<RatingInfo> mRatingInfo;
    public RatingAdapter(ArrayList<RatingInfo> ratingInfo) {
        mRatingInfo = ratingInfo;
    }

    @Override
    public int getCount() {
        return mRatingInfo.size();
    }

    @Override
    public RatingInfo getItem(int position) {
        return mRatingInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    public void setOnItemRatingChangeListener(RatingListener ratingListener) {
        this.mRatingListener = ratingListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RatingViewHolder ratingViewHolder;

        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_rating_item_layout, parent, false);
            ratingViewHolder = new RatingViewHolder(convertView);
            convertView.setTag(ratingViewHolder);
        } else {
            ratingViewHolder = (RatingViewHolder) convertView.getTag();
        }

        RatingInfo ratingInfo = mRatingInfo.get(position);

        ratingViewHolder.evaluation_title.setText(ratingInfo.getQuestion());
        // This is set before setRating, so a listener call made while binding carries this row's
        // position, not the one the recycled holder showed before.
        ratingViewHolder.currentPosition = position;
        ratingViewHolder.evaluation_bar.setRating(ratingInfo.getScore());

        String[] scale = ratingInfo.getScoreText();
        // Score 3 picks index 2; score 0 is clamped to 0 and score 7 to 4, so the score text array
        // needs five entries for scores of five or more.
        int scaleIdx = ratingInfo.getScore()-1;
        scaleIdx = scaleIdx < 0 ? 0 : scaleIdx > 4 ? 4 : scaleIdx;
        ratingViewHolder.rating_text.setText(scale[scaleIdx]);

        return convertView;
    }


    /**
     * ViewHolder class
     */
    class RatingViewHolder implements RatingBar.OnRatingBarChangeListener {
        Context rating_context;
        TextView evaluation_title;
        RatingBar evaluation_bar;
        TextView rating_text;
        String[] evaluation_level;
        private int currentPosition;
        /**
         * Time in milliseconds of the holder's creation or its last reported change, used for the
         * 200ms check below.
         */
        private double widgetRestartTime;

        public RatingViewHolder(View itemView) {
            evaluation_title = (TextView) itemView.findViewById(R.id.rating_title);
            evaluation_bar = (RatingBar) itemView.findViewById(R.id.rating_ratingBar);
            evaluation_bar.setOnRatingBarChangeListener(this);
            rating_text = (TextView) itemView.findViewById(R.id.rating_text);
            widgetRestartTime = System.currentTimeMillis();
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if(mRatingListener != null) {
                // The listener runs first and the label below is rebuilt from the stored score,
                // not from rating, so the label shows the new value only if the listener has
                // stored it by then.
                mRatingListener.onRatingBarClicked(ratingBar, rating, fromUser, currentPosition);

                double widgetCurrentTime = System.currentTimeMillis();
                // The user's own changes always refresh the label; changes made in code only when
                // the previous change was more than 200ms ago
                if (fromUser || ( widgetCurrentTime - widgetRestartTime ) > 200) {
                    Log.i("RatingAdapter", "OnRatingBarClicked is passing position: " + currentPosition);
                    RatingInfo ratingInfo = mRatingInfo.get(currentPosition);

                    evaluation_level = ratingInfo.getScoreText();
                    int ratingIndex = ratingInfo.getScore()-1;
                    ratingIndex = ratingIndex < 0 ? 0 : ratingIndex > 4 ? 4 : ratingIndex;
                    rating_text.setText(evaluation_level[ratingIndex]);
                }
                
                // Set after each reported change whether or not the label was refreshed, so code
                // changes arriving within 200ms of each other keep skipping the refresh.
                widgetRestartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * position is the holder's currentPosition, the row index in the list given to the
     * constructor.
     */
    public interface RatingListener {
        public void onRatingBarClicked(RatingBar ratingBar, float rating, boolean fromUser, int position);
    }

}
