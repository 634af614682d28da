package com.beldalia.utility;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldalia.database.BioData;

/**
 * Sizes a view from the screen width before an image loads into it.
 */
public class ImageUtil {

    /**
     * A square a third of the screen wide.
     */
    public static void changeImageToSquare(Context context, ImageView image) {
        int side = BioData.newInstance(context).getScreenWidth() / 3;
        ViewGroup.LayoutParams params = image.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(side, side);
        }
        params.width = side;
        params.height = side;
        image.setLayoutParams(params);
    }

    /**
     * Full screen width at a 2:1 ratio (the deal's banner area).
     */
    public static void changeImageToRectangle(Context context, RelativeLayout layout) {
        int width = BioData.newInstance(context).getScreenWidth();
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, width / 2);
        }
        params.width = width;
        params.height = width / 2;
        layout.setLayoutParams(params);
    }
}
