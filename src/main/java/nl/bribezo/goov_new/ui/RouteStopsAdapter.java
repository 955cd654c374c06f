/*
 * Feeds a ListView the stops of a route from the current stop onward. The constructor keeps the
 * full stop list and setCurrentStop moves the starting point. getCount rebuilds the visible
 * sublist, which getItem, getItemId and getView then index, so position 0 is the current stop.
 * getView draws that first row large on a highlighted background and the rest in medium style, and
 * it picks a line graphic from each row's place in the list.
 */
package nl.bribezo.goov_new.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov_new.R;

public class RouteStopsAdapter extends BaseAdapter {

    private Context context;
    private List<Messages.Place> items;
    private List<Messages.Place> allItems;
    /**
     * Index into allItems of the first stop to show; 0 shows the whole route.
     */
    private int currentStop = 0;
    private Resources res;
    private int layoutResourceId;

    /**
     * Caches a row's subviews in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        LinearLayout main;
        ImageView img;
        TextView txtTitle;
        TextView txtSub;
    }

    public RouteStopsAdapter(Context context, int layoutResourceId,
                             List<Messages.Place> items) {
        super();
        // With null items the constructor logs, and the adapter shows no stops.
        if (items == null) {
            Log.e("error","no routestops");
            items = Collections.emptyList();
        }
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.allItems = items;
        res = context.getResources();
    }

    @Override
    public int getCount() {
        int count;
        // Recomputes items on every call, so a new currentStop shows up here. Five stops with
        // currentStop 2 give stops 2 to 4 and a count of 3. A currentStop of 5 or more gives an
        // empty list, a warning and 0.
        if (currentStop >= allItems.size()) {
            Log.w("RouteStopsAdapter", "getCount(): " + "currentStop:" + currentStop + " size:"+allItems.size());

            this.items = Collections.emptyList();
            count = 0;
        } else {
            this.items = allItems.subList(currentStop, allItems.size());
            count = this.items.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Positions count from the current stop, through the items sublist built in the most
        // recent getCount call.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.items.get(position).getPlcId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            // The context must be an Activity, because its inflater is reached through this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.main = row.findViewById(R.id.main);
            holder.txtSub = row.findViewById(R.id.itemSub);
            holder.img = row.findViewById(R.id.imgIcon);
            holder.txtTitle = row.findViewById(R.id.itemTitle);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.txtSub.setTextSize(context.getResources().getDimension(R.dimen.text_size_medium));
        String name = items.get(position).getPlcName();
        // Strip any parenthesised suffix from the stop name
        if (name.indexOf("(")!=-1) {
            name = name.substring(0,name.indexOf("("));
        }
        holder.txtTitle.setText(name);

        if (position == 0) {
            holder.txtSub.setTextAppearance(context, android.R.style.TextAppearance_Large);
            holder.txtTitle.setTextAppearance(context, android.R.style.TextAppearance_Large);
            holder.txtSub.setTextColor(Color.WHITE);
            holder.txtTitle.setTextColor(Color.WHITE);

            SharedPreferences settings = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
            int oldId = settings.getInt("themeId", R.style.Theme_Holo_Hybrid_SubTab);
            // Every stored theme id, including the default, ends in the yellow heading background.
            switch (oldId) {
                case R.style.Theme_Holo_Hybrid_SubTab:
                default: {
                    holder.main.setBackgroundResource(R.color.bg_routehead_yellow);
                    break;
                }
            }

        } else {
            holder.main.setBackgroundColor(res.getColor(R.color.route_stations_id));
            holder.txtSub.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            holder.txtTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            holder.txtSub.setTextColor(res.getColor(R.color.route_stations_id_text));
            holder.txtTitle.setTextColor(res.getColor(R.color.route_stations_id_text));

        }

        int drawableId;
        // A lone stop gets the ring graphic. Otherwise the first row gets the start piece, the
        // last row the end piece and rows between them the middle piece, so three stops show
        // start, middle, end.
        if (items.size()==1) {
            drawableId = R.drawable.ring_routeinfo;
        } else if (position == 0) {
            drawableId = R.drawable.start_routeinfo;
        } else if (position < items.size()-1) {
            drawableId = R.drawable.middle_routeinfo;
        } else {
            drawableId = R.drawable.end_routeinfo;
        }
        holder.img.setBackgroundResource(drawableId);


        holder.txtSub.setGravity(Gravity.CENTER_VERTICAL);
        holder.txtTitle.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * The new value takes effect only when getCount next runs, for example after
     * notifyDataSetChanged. Values at or past the list size leave the list empty.
     */
    public void setCurrentStop(int currentStop) {
        this.currentStop = currentStop;
    }
}
