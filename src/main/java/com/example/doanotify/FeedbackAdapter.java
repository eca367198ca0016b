package com.example.doanotify;

import android.content.Context;

/**
 * The report list's adapter: rows of date and detail as in PlantdatawarningAdapter, each with the
 * drawable that pic names for that report's state.
 */
public class FeedbackAdapter extends PlantdatawarningAdapter {
    private String[] mPic;

    public FeedbackAdapter(String[] date, String[] detail, String[] pic) {
        super(date, detail, pic);
        mPic = pic;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        Context context = holder.itemView.getContext();
        holder.imgStatus.setBackgroundResource(context.getResources().getIdentifier(mPic[position], "drawable", context.getPackageName()));
    }
}
