/*
 * Hosts a pager of deal lists for one category, with a tab strip only when the category has
 * sub-categories. Search queries are forwarded to the pager adapter. When the category arrives
 * with an empty name, the toolbar title is looked up in the category JSON that CategoryFragment
 * caches in the session. The view is inflated once and reused on later onCreateView calls.
 */
package com.beldalia.fargment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.DealListPagerAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Sequence;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.CategoryDataModel;
import com.beldalia.database.datamodel.CategoryItem;
import com.beldalia.view.SlidingTabLayout;

import org.json.JSONObject;

public class DealsListFragment extends Fragment {

    private HomeActivity context;
    private View view;

    private ViewPager pager;
    private DealListPagerAdapter adapter;
    private SlidingTabLayout slidingTab;
    /**
     * Set by newInstance and read by onCreateView and getCatName, so it must be set before either
     * runs.
     */
    private CategoryItem categoryItem;

    public static DealsListFragment newInstance(HomeActivity context, CategoryItem categoryItem) {
        DealsListFragment fragment = new DealsListFragment();
        fragment.setContext(context, categoryItem);
        return fragment;
    }

    public void setContext(HomeActivity context, CategoryItem categoryItem) {
        this.context = context;
        this.categoryItem = categoryItem;
    }

    public String getCatName(){
        return categoryItem.cat_name;
    }

    public void setSearchQuery(String query) {
        // Works only after onCreateView has created the adapter.
        adapter.setSearchQuery(query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_deals, container, false);

            pager = (ViewPager) view.findViewById(R.id.frag_deals_pager);
            // Replaces the layout's id, which every instance of this fragment would share, with
            // the value from Sequence.next().
            pager.setId(Sequence.next());
            adapter = new DealListPagerAdapter(context, categoryItem, getFragmentManager());
            pager.setAdapter(adapter);

            slidingTab = (SlidingTabLayout) view.findViewById(R.id.frag_deals_tab);
            // Tabs are attached only when the category has sub-categories. Otherwise the strip is
            // hidden and the pager is shown alone.
            if (!categoryItem.sub_categories.isEmpty()) {
                slidingTab.setSelectedIndicatorColors(getResources().getColor(R.color.orange));
                slidingTab.setDistributeEvenly(false);
                slidingTab.setViewPager(pager);
            } else {
                slidingTab.setVisibility(View.GONE);
            }
            // An empty name means only an id is known, so the title comes from the cached category
            // list.
            if (categoryItem.cat_name.equals("")) {
                setCatName(categoryItem.cat_id);
            }
        }
        return view;
    }

    /**
     * Shows as the toolbar title the first cached category whose cat_id equals cid. Example: with
     * cached ids "3" and "5" and cid "5", the title becomes the name stored for "5". If there is
     * no match, or the cache fails to parse (the exception is logged), the title falls back to
     * "Deals".
     */
    private void setCatName(String cid) {
        try {
            JSONObject json = new JSONObject(SessionManager.newInstance(context, Codes.LOGIN).getString(Params.CAT_DATA));
            CategoryDataModel categoryItems = new CategoryDataModel(json);

            for (int i = 0; i < categoryItems.size(); i++) {
                if (categoryItems.get(i).cat_id.equals(cid)) {
                    context.showToolbar(categoryItems.get(i).cat_name);
                    return;
                }
            }
        } catch (Exception ex) {
            new ErrorLog().log("DealsListFragment.setCatName()", ex.toString());
        }
        context.showToolbar("Deals");
    }

}
