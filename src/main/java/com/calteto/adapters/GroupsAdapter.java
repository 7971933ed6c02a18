/*
 * Binds station groups to rows that all share one icon chosen by the caller. Each bound row
 * captures its own group. A tap passes that group's type and name as extras to
 * GroupStationsActivity, which is started for a result through the hosting activity, so the host's
 * onActivityResult receives the reply.
 */
package com.calteto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.activities.GroupStationsActivity;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

/**
 * Rows of station groups: the page's icon, the group's name and how many stations it has. A tap
 * opens the group's screen for a result (request code 1) from the hosting activity.
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {

    /**
     * Must be an Activity, because the click handler casts it in order to start the group screen
     * for a result.
     */
    private final Context context;
    private final List<StationGroup> groups;
    /**
     * A single drawable used for every row, set by whoever builds the adapter.
     */
    private final int iconRes;

    public GroupsAdapter(Context context, List<StationGroup> groups, int iconRes) {
        this.context = context;
        // Kept by reference, so the caller must notify the adapter after changing this list.
        this.groups = groups;
        this.iconRes = iconRes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final StationGroup group = groups.get(position);
        holder.image.setImageResource(iconRes);
        holder.nameText.setText(group.getName());
        // The count is turned into a String first, because setText with a bare int would look it
        // up as a string resource id.
        holder.countText.setText(String.valueOf(group.getCount()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GroupStationsActivity.class);
                // These extra keys must match the ones GroupStationsActivity reads back in
                // onCreate.
                intent.putExtra("group_type", group.getType());
                intent.putExtra("group", group.getName());
                ((Activity) context).startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        final TextView nameText;
        final TextView countText;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_group_imageView);
            nameText = view.findViewById(R.id.item_group_name_textView);
            countText = view.findViewById(R.id.item_group_count_textView);
        }
    }
}
