/*
 * Binds a list of deals to rows showing the discount, the shop name, the maximum discount
 * percentage, an optional "more deals" label, a five-star shop rating and the shop logo. Deals are
 * added through appendItem and removed through clear, and getView reads them by position. getView
 * decides which label, divider and stars to hide by comparing the strings more_deals and
 * shop_rating with "0", then hands the rating to setRating to colour the stars. The logo is loaded
 * asynchronously with Picasso.
 */
package com.beldalia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.database.datamodel.DealItem;
import com.beldalia.database.datamodel.DealsDataModel;
import com.squareup.picasso.Picasso;

public class MyDealsListAdapter extends BaseAdapter{

    private Context context;
    /**
     * Holds the rows in order. appendItem and clear change it without calling
     * notifyDataSetChanged, so the caller must call that for the list to redraw.
     */
    private DealsDataModel list = new DealsDataModel(null);

    public MyDealsListAdapter(Context context) {
        this.context = context;
    }

    public void appendItem(DealItem item) {
        list.add(item);
    }

    public void clear() { list.clear(); }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * For every position this returns null and getItemId returns 0. The bound DealItem can only be
     * reached through the tag that getView puts on the row view.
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
    public View getView(int position, View view, ViewGroup parent) {

        // The recycled view is ignored and a new row is inflated on every call. Views hidden for
        // one deal therefore never carry over to the next, which is why no branch below has to
        // make the stars visible again.
        view = View.inflate(context, R.layout.deal_list_item, null);

        // position must be below getCount(); the tag lets code holding the row view get back to
        // its deal.
        DealItem item = list.get(position);
        view.setTag(item);

        ((TextView)view.findViewById(R.id.deal_list_item_discount)).setText(item.deal_discount);
        ((TextView)view.findViewById(R.id.deal_list_item_shop)).setText(item.shop_name);
        ((TextView)view.findViewById(R.id.deal_list_item_discount_max_text)).setText(item.deal_discount_max + "%");

        // more_deals and shop_rating must be non-null, since equals is called on them. With no
        // extra deals and no rating, the more-deals label, the divider and all five stars are
        // hidden.
        if(item.more_deals.equals("0") && item.shop_rating.equals("0")) {
            view.findViewById(R.id.deal_list_item_star1).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star2).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star3).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star4).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star5).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_more).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_divider).setVisibility(View.GONE);
        }else {

            // For example, more_deals "3" shows "+3 more deals". With "0" the label and the
            // divider are hidden, and only the stars can still appear.
            if(!item.more_deals.equals("0")) {
                view.findViewById(R.id.deal_list_item_more).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.deal_list_item_more)).setText("+" + item.more_deals + " more deals");
            }else {
                view.findViewById(R.id.deal_list_item_more).setVisibility(View.GONE);
                view.findViewById(R.id.deal_list_item_divider).setVisibility(View.GONE);
            }

            // Called only when at least one of the two values is not "0". A rating of "0" still
            // hides the stars and the divider inside setRating.
            setRating(view, item.shop_rating);
        }

        ImageView logo = ((ImageView)view.findViewById(R.id.deal_list_item_logo));
        try {
            // Shows the placeholder while loading and again if the load fails. RGB_565 stores 2
            // bytes per pixel instead of 4. The catch covers exceptions thrown while the request
            // is being built, and falls back to the same placeholder.
            Picasso.with(context).load(item.shop_logo_url).placeholder(R.drawable.jo_placeholder).error(R.drawable.jo_placeholder).config(Bitmap.Config.RGB_565).into(logo);
        }catch (Exception e){
            ((ImageView)view.findViewById(R.id.deal_list_item_logo)).setImageResource(R.drawable.jo_placeholder);
        }

        return view;
    }



    /**
     * Maps a whole-number rating string to gold and black stars. For example, "3" gives gold,
     * gold, gold, black, black. "0" hides all five stars and the divider. rate must be non-null.
     */
    private void setRating(View view, String rate) {

        if (rate.equals("0")) {
            view.findViewById(R.id.deal_list_item_divider).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star1).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star2).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star3).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star4).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star5).setVisibility(View.GONE);
        } else {
            // Only "1" to "5" are matched. Any other string, such as "4.5", falls through every
            // branch and leaves the stars as the layout inflated them.
            if (rate.equals("5")) {
                ((ImageView) view.findViewById(R.id.deal_list_item_star1)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star2)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star3)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star4)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star5)).setImageResource(R.drawable.star_gold);
            } else if (rate.equals("4")) {
                ((ImageView) view.findViewById(R.id.deal_list_item_star1)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star2)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star3)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star4)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star5)).setImageResource(R.drawable.star_black);
            } else if (rate.equals("3")) {
                ((ImageView) view.findViewById(R.id.deal_list_item_star1)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star2)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star3)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star4)).setImageResource(R.drawable.star_black);
                ((ImageView) view.findViewById(R.id.deal_list_item_star5)).setImageResource(R.drawable.star_black);
            } else if (rate.equals("2")) {
                ((ImageView) view.findViewById(R.id.deal_list_item_star1)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star2)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star3)).setImageResource(R.drawable.star_black);
                ((ImageView) view.findViewById(R.id.deal_list_item_star4)).setImageResource(R.drawable.star_black);
                ((ImageView) view.findViewById(R.id.deal_list_item_star5)).setImageResource(R.drawable.star_black);
            } else if (rate.equals("1")) {
                ((ImageView) view.findViewById(R.id.deal_list_item_star1)).setImageResource(R.drawable.star_gold);
                ((ImageView) view.findViewById(R.id.deal_list_item_star2)).setImageResource(R.drawable.star_black);
                ((ImageView) view.findViewById(R.id.deal_list_item_star3)).setImageResource(R.drawable.star_black);
                ((ImageView) view.findViewById(R.id.deal_list_item_star4)).setImageResource(R.drawable.star_black);
                ((ImageView) view.findViewById(R.id.deal_list_item_star5)).setImageResource(R.drawable.star_black);
            }
        }
    }

}
