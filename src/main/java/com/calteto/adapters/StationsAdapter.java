/*
 * Displays stations from a list owned by the caller, without copying it, so the row at position i
 * is always the caller's element i. Images load asynchronously through Picasso, with a grey radio
 * icon shown while loading and on failure. Taps are forwarded as positions to a listener the
 * caller supplies, which looks the station up in its own list.
 */
package com.calteto.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calteto.models.Station;

import java.util.List;

import swmr.dancehall.pro.R;

/**
 * Rows of stations over the caller's own list object: image, name and genres. A tap reports the
 * row's position.
 */
public class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.ViewHolder> {

    private final Context context;
    /**
     * The same object as the caller's list; changes to it only show after the adapter is notified.
     */
    private final List<Station> stations;
    private final OnItemClickListener listener;

    public StationsAdapter(Context context, List<Station> stations, OnItemClickListener listener) {
        this.context = context;
        this.stations = stations;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_station, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Station station = stations.get(position);
        holder.nameText.setText(station.getName());
        holder.genresText.setText(station.getGenreText());
        if (station.getImageUrl() != null) {
            // The placeholder covers the image view while the request runs, so a recycled row does
            // not keep showing the previous station's bitmap during the load.
            Picasso.with(context).load(station.getImageUrl()).placeholder(R.drawable.ic_radio_grey)
                    .error(R.drawable.ic_radio_grey).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.ic_radio_grey);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at tap time rather than at binding, so a row that has moved
                // since binding still reports its current index.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        final TextView nameText;
        final TextView genresText;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_station_imageView);
            nameText = view.findViewById(R.id.item_station_name_textView);
            genresText = view.findViewById(R.id.item_station_genres_textView);
        }
    }

    public interface OnItemClickListener {
        /**
         * Receives the adapter position, which the caller maps to its own list.
         */
        void onItemClick(int position);
    }
}
