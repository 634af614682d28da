package com.beldalia.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.Sequence;
import com.beldalia.database.datamodel.HotSlider;
import com.beldalia.database.datamodel.SliderItem;

import java.util.ArrayList;

/**
 * The Popular Deals rows: one slider_list_item per slider of the HotSlider, with its slides in a
 * pager, a dot per slide, and "more" asking the listener for the full list of that row.
 */
public class SliderListAdapter extends BaseAdapter {

    private HomeActivity context;
    private HotSlider sliders;
    private SliderMoreClickListener listener;

    /**
     * The pages are plain views (SliderPagerAdapter), so the fragment manager is not needed.
     */
    public SliderListAdapter(FragmentManager fragmentManager, HomeActivity context, HotSlider sliders) {
        this.context = context;
        this.sliders = sliders;
    }

    public void setSliderMoreClickListener(SliderMoreClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return sliders.size();
    }

    @Override
    public Object getItem(int position) {
        return sliders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Each row gets its own views, so a pager never shows another row's slides.
        view = View.inflate(context, R.layout.slider_list_item, null);
        SliderItem item = sliders.get(position);

        ViewPager pager = (ViewPager) view.findViewById(R.id.slider_list_item_pager);
        // Rows inflate the same layout, so each pager needs its own id.
        pager.setId(Sequence.next());
        pager.setAdapter(new SliderPagerAdapter(context, item));

        if (item.size() <= 1) {
            view.findViewById(R.id.slider_list_item_more).setVisibility(View.GONE);
            view.findViewById(R.id.plus_more).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.slider_list_item_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showSliderListOf(position);
                }
            });
        }

        // One 10px dot per slide; the dot of the shown slide is selected.
        LinearLayout slider_dots = (LinearLayout) view.findViewById(R.id.slider_list_item_dots);
        final ArrayList<ImageView> dots = new ArrayList<>();
        for (int i = 0; i < item.size(); i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(i == 0 ? R.drawable.dot_selected : R.drawable.dot_normal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
            params.setMargins(5, 5, 5, 5);
            dots.add(dot);
            slider_dots.addView(dot, params);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                for (int i = 0; i < dots.size(); i++) {
                    dots.get(i).setImageResource(i == page ? R.drawable.dot_selected : R.drawable.dot_normal);
                }
            }
        });
        return view;
    }

    public interface SliderMoreClickListener {
        void showSliderListOf(int index);
    }
}
