package com.beldalia.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.datamodel.CategoryDataModel;
import com.beldalia.database.datamodel.CategoryItem;
import com.beldalia.utility.ImageUtil;
import com.squareup.picasso.Picasso;

/**
 * Grid of category cells, each showing a name and a square banner image, that HomeActivity fills
 * from a CategoryDataModel. Tapping a cell calls HomeActivity.showDealsFragment with that cell's
 * item. The cell count and contents come straight from the current model, which can be swapped
 * with setCategoryItems.
 */
public class CatGridAdapter extends BaseAdapter {

    private HomeActivity context;
    private CategoryDataModel categoryItems;

    public CatGridAdapter(HomeActivity context, CategoryDataModel categoryItems) {
        this.context = context;
        this.categoryItems = categoryItems;
    }

    /**
     * The grid is not notified here; it shows the new items only after the adapter is notified.
     */
    public void setCategoryItems(CategoryDataModel categoryItems) {
        this.categoryItems = categoryItems;
    }

    @Override
    public int getCount() {
        return categoryItems.size();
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
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled cell is reused, and every field and the click listener are set again below so
        // it reflects the current position.
        if (v == null) {
            v = View.inflate(context, R.layout.cat_grid_item, null);
        }
        final CategoryItem item = categoryItems.get(position);
        TextView text = (TextView) v.findViewById(R.id.cat_grid_item_name);
        text.setText(item.cat_name);

        ImageView image = (ImageView) v.findViewById(R.id.cat_grid_item_logo);

        // The image view is made square before loading, so placeholder and banner get the same
        // shape.
        ImageUtil.changeImageToSquare(context, image);

        try {
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. If load throws, for
            // instance on an empty URL, the placeholder is set directly.
            Picasso.with(context).load(item.cat_banner_url).placeholder(R.drawable.cat_holder).config(Bitmap.Config.RGB_565).into(image);
        } catch (Exception ex) {
            image.setImageResource(R.drawable.cat_holder);
        }

        v.findViewById(R.id.cat_grid_item_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the final item, so a tap opens deals for the category
                // currently bound to this cell.
                context.showDealsFragment(item);
            }
        });

        return v;
    }
}
