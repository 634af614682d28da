/*
 * Shows one banner image. The thumbnail string is Base64 image data, and it is decoded into a
 * placeholder while Picasso loads the full image from the URL. Tapping the image opens a full-size
 * dialog with the same two values. The inflated view is kept in a field, so later onCreateView
 * calls return it without rebuilding it.
 */
package com.beldalia.fargment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldalia.R;
import com.beldalia.database.ErrorLog;
import com.beldalia.dialog.MessageDialog;
import com.squareup.picasso.Picasso;

public class BannerSlideFragment extends Fragment {

    /**
     * Base64 text of a small image. It becomes the placeholder and is also passed to the
     * full-image dialog.
     */
    private String thumb;
    private String url;
    private View view;

    public static BannerSlideFragment newInstance(String thumb, String url) {
        BannerSlideFragment fragment = new BannerSlideFragment();
        fragment.setData(thumb, url);
        return fragment;
    }

    /**
     * Both values must be set before onCreateView reads them; newInstance does this.
     */
    public void setData(String thumb, String url) {
        this.thumb = thumb;
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_banner_slide, container, false);

            ImageView image = (ImageView) view.findViewById(R.id.frag_banner_slide_image);
            // Text that is not valid Base64 makes Base64.decode throw here. The error is logged,
            // and the click listener below is still attached.
            try {
                setImage(image, url, thumb);
            } catch (Exception e) {
                new ErrorLog().log("BannerSlideFragment.onCreateView()", e.toString());
            }

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageDialog.showFullImageDialog(getContext(), url, thumb);
                }
            });
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void setImage(ImageView image, final String url, String image_blur) throws Exception {

        byte[] decodedString = Base64.decode(image_blur, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        BitmapDrawable placeholder = new BitmapDrawable(decodedByte);

        // RGB_565 uses two bytes per pixel and no alpha. fit and centerCrop scale the download to
        // fill the ImageView's measured size and crop what overflows.
        Picasso.with(getContext())
                .load(url)
                .placeholder(placeholder).config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(image);
    }

}
