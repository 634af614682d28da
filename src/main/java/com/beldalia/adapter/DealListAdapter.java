/*
 * Binds deal records from a DealsDataModel into list rows, one row per element. getView reuses a
 * recycled row or inflates a new one, then fills the texts, the expired badge and the "more deals"
 * label, and shows the star rating through setRating. It then draws a round colored badge and
 * loads the shop logo with Picasso. setList, appendItem and clear change the backing model in
 * place, and none of them calls notifyDataSetChanged, so the caller decides when the list redraws.
 */
package com.beldalia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.beldalia.R;
import com.beldalia.database.datamodel.DealItem;
import com.beldalia.database.datamodel.DealsDataModel;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class DealListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Material palette source; getRandomColor is called on every bind, so a row's badge color can
     * change each time the row is redrawn.
     */
    private ColorGenerator generator = ColorGenerator.MATERIAL;
    /**
     * Backing model shared by every method: the mutators change it, and getCount and getView read
     * it.
     */
    private DealsDataModel list;

    public DealListAdapter(Context context, DealsDataModel list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Swaps the reference only; the previous model is dropped rather than merged.
     */
    public void setList(DealsDataModel list) {
        this.list = list;
    }

    public void appendItem(DealsDataModel items) {
        // Adds items one at a time by index, so they land at the end of the current model in their
        // original order.
        for (int i = 0; i < items.size(); i++) list.add(items.get(i));
    }

    public void clear() {
        list.clear();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        // Recycling means a reused row still holds the previous deal's visibility and images, so
        // each branch below sets every view it may have changed.
        if (view == null) {
            view = View.inflate(context, R.layout.deal_list_item, null);
        }

        DealItem item = list.get(position);

        // getItem returns null, so this tag is the only way to map a row back to its DealItem.
        view.setTag(item);
        ((TextView) view.findViewById(R.id.deal_list_item_discount)).setText(item.deal_name);
        ((TextView) view.findViewById(R.id.deal_list_item_shop)).setText(item.shop_name);
        ((TextView) view.findViewById(R.id.deal_list_item_discount_max_text)).setText(item.deal_discount_max + "%");
        // Both branches set the badge explicitly so a recycled row never keeps an earlier deal's
        // expired state.
        if(item.isExpired) view.findViewById(R.id.expired).setVisibility(View.VISIBLE);
        else view.findViewById(R.id.expired).setVisibility(View.GONE);

        // Counts arrive as strings and are compared only against "0". For example, more_deals "3"
        // with rating "0" shows "+3 more deals" and setRating hides the stars. More_deals "0" with
        // rating "4" hides the label and shows four gold stars. Both "0" takes the else branch.
        if (!item.more_deals.equals("0") || !item.shop_rating.equals("0")) {

            if (!item.more_deals.equals("0")) {
                view.findViewById(R.id.deal_list_item_more).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.deal_list_item_more)).setText("+" + item.more_deals + " more deals");
            } else {
                view.findViewById(R.id.deal_list_item_more).setVisibility(View.GONE);

            }
            // Called even when the rating is "0", because only more_deals was non-zero; setRating
            // hides the stars itself in that case.
            setRating(view, item.shop_rating);
        } else {
            // Neither a deal count nor a rating is shown, so all five stars and the label are
            // hidden together.
            view.findViewById(R.id.deal_list_item_star1).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star2).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star3).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star4).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star5).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_more).setVisibility(View.GONE);
        }

        ImageView dis = (ImageView) view.findViewById(R.id.deal_list_item_discount_max);
        // The badge is drawn with empty text and a fresh random color; the discount figure is
        // shown by the separate TextView set above.
        TextDrawable drawable = TextDrawable.builder().buildRound("", generator.getRandomColor());
        dis.setImageDrawable(drawable);

        ImageView logo = (ImageView) view.findViewById(R.id.deal_list_item_logo);
        try {
            // From JELLY_BEAN on, Picasso's default memory and network caching is used; on older
            // versions both caches are skipped, so each bind downloads the logo again. RGB_565
            // uses 2 bytes per pixel, half of ARGB_8888. The placeholder shows while loading and
            // on error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                Picasso.with(context)
                        .load(item.shop_logo_url)
                        .placeholder(R.drawable.jo_placeholder)
                        .error(R.drawable.jo_placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .into(logo);
            else
                Picasso.with(context)
                        .load(item.shop_logo_url)
                        .placeholder(R.drawable.jo_placeholder)
                        .error(R.drawable.jo_placeholder)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .config(Bitmap.Config.RGB_565)
                        .into(logo);
        } catch (Exception e) {
            // If setting up the request throws, the row falls back to the placeholder instead of
            // keeping a recycled row's logo.
            logo.setImageResource(R.drawable.jo_placeholder);

        }

        return view;
    }

    /**
     * Only the exact strings "1" to "5" change the star images. "0" hides the stars, and any other
     * value shows them again, as a recycled row may have hidden them. Any other value leaves the
     * images as the recycled row had them.
     */
    private void setRating(View view, String rate) {

        if (rate.equals("0")) {
            view.findViewById(R.id.deal_list_item_star1).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star2).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star3).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star4).setVisibility(View.GONE);
            view.findViewById(R.id.deal_list_item_star5).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.deal_list_item_star1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.deal_list_item_star2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.deal_list_item_star3).setVisibility(View.VISIBLE);
            view.findViewById(R.id.deal_list_item_star4).setVisibility(View.VISIBLE);
            view.findViewById(R.id.deal_list_item_star5).setVisibility(View.VISIBLE);
        }

        // Each recognised value sets all five images, so no gold star from a recycled row
        // survives. For example, "3" gives stars 1 to 3 gold and stars 4 and 5 black.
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

    @Override
    public int getCount() {
        // Counts the current model, so a model swapped in by setList or changed by appendItem or
        // clear is seen on the next layout.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // The deal for a row is reached through the row's tag, not through this method.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }
}
