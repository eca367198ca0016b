/*
 * Binds three parallel string arrays to RecyclerView rows: each holder is inflated from the
 * warning row layout, filled with the title and description at its position, and given a fixed
 * status icon. Clicks on a row's view go through the holder to the registered ItemClickListener,
 * carrying the row's adapter position.
 */
package com.example.doanotify;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PlantdatawarningAdapter extends RecyclerView.Adapter<PlantdatawarningAdapter.Holder> {
    private String[] mDataSet;
    private String[] mDescriptionSet;
    private String[] mImgStatusSet;

    /**
     * Null until setItemClickListener is called, and clicks are dropped while it is null.
     */
    ItemClickListener mListener;

    /**
     * Holders read this field at click time, so setting it after rows already exist still takes
     * effect.
     */
    public void setItemClickListener(ItemClickListener listener){
        mListener = listener;
    }

    public PlantdatawarningAdapter(String[] dataSet, String[] descriptionSet, String[] imgStatusSet){ // constructor
        mDataSet = dataSet;
        mDescriptionSet = descriptionSet;
        mImgStatusSet = imgStatusSet;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) { // Override
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_plant_data_warning, parent, false);

        Holder holder = new Holder(v); // return viewholder
        return  holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) { // Override เอา position ของ object รายการไหน ไป params
        holder.setItem(position); //เอา title, descrip เข้ามา
    }

    @Override
    public int getItemCount() {
        // The row count comes from the titles alone, so mDescriptionSet must be at least as long.
        return mDataSet.length;
    }

    public interface ItemClickListener{ // ทำ event onclick คือ interface
        public void onItemClick(int position);
    }

    /**
     * Non-static so that it can read the adapter's arrays and listener; the click listener is
     * registered once per holder and stays in place when the holder is bound to other positions.
     */
    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView textTitle;
        TextView textDescription;
        ImageView imgStatus;

        public Holder(View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.text_title);
            textDescription = itemView.findViewById(R.id.text_description);
            imgStatus = itemView.findViewById(R.id.image_Status);

            itemView.setOnClickListener(this);
        }

        public void setItem(int position){
            textTitle.setText(mDataSet[position]);
            textDescription.setText(mDescriptionSet[position]);
            // Every row gets the same drawable, whatever its position.
            imgStatus.setBackgroundResource(R.drawable.ic_new_releases_black_24dp);
        }

        @Override
        public void onClick(View v) {
            // A holder whose item no longer has a position in the adapter (RecyclerView.NO_POSITION)
            // passes no click on.
            if(mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
                mListener.onItemClick(getAdapterPosition()); // มัน onclick รายการไหน
            }
        }

    }

}
