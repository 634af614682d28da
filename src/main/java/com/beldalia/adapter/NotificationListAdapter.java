/*
 * Binds notifications to rows with a title, description, time and an optional image. The data
 * model can be swapped with setDataModel, which does not notify the list, so the caller must call
 * notifyDataSetChanged afterwards. Rows are recycled, so getView sets the visibility of the image
 * in both cases.
 */
package com.beldalia.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.datamodel.NotificationDataModel;
import com.beldalia.database.datamodel.NotificationItem;
import com.squareup.picasso.Picasso;

public class NotificationListAdapter extends BaseAdapter {

    private HomeActivity context;
    private NotificationDataModel list;

    public NotificationListAdapter(HomeActivity context, NotificationDataModel list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Only replaces the reference. The list redraws after notifyDataSetChanged.
     */
    public void setDataModel(NotificationDataModel list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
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
    public View getView(int position, View view, ViewGroup parent) {

        // A recycled row keeps the visibility it was left with, which is why both image branches
        // below set it explicitly.
        if(view == null) {
            view = View.inflate(context, R.layout.notification_list_item, null);
        }

        //set notification item
        NotificationItem item = list.get(position);
        // getItem returns null, so the tag is how the row view leads back to its notification.
        view.setTag(item);

        ((TextView)view.findViewById(R.id.notification_list_item_title)).setText(item.title);
        ((TextView)view.findViewById(R.id.notification_list_item_desc)).setText(item.text);
        ((TextView)view.findViewById(R.id.notification_list_item_time)).setText(item.time);

        ImageView logo = ((ImageView)view.findViewById(R.id.notification_list_item_logo));

        // image_url must be non-null. An empty URL hides both the logo and its cover view. Any
        // other value makes both visible again, because the row may have been hidden for an
        // earlier item.
        if(item.image_url.isEmpty()){
            logo.setVisibility(View.GONE);
            view.findViewById(R.id.notification_list_item_cover).setVisibility(View.GONE);
        }else {
            logo.setVisibility(View.VISIBLE);
            view.findViewById(R.id.notification_list_item_cover).setVisibility(View.VISIBLE);
            try {
                // Picasso shows the placeholder while loading and on failure. An exception thrown
                // while building the request also falls back to the placeholder.
                Picasso.with(context).load(item.image_url).placeholder(R.drawable.jo_placeholder).config(Bitmap.Config.RGB_565).error(R.drawable.jo_placeholder).into(logo);
            } catch (Exception e) {
                logo.setImageResource(R.drawable.jo_placeholder);
            }
        }

        return view;
    }

}
