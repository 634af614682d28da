/*
 * Builds one DealListFragment page per category tab. The first page, titled "All", is for the
 * category itself, followed by one page per subcategory. Titles are kept in a parallel list at the
 * same index as their fragment.
 */
package com.beldalia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldalia.activity.HomeActivity;
import com.beldalia.database.datamodel.CategoryItem;
import com.beldalia.fargment.DealListFragment;

import java.util.ArrayList;

public class DealListPagerAdapter extends FragmentStatePagerAdapter {

    private HomeActivity context;
    private ArrayList<DealListFragment> list = new ArrayList<>();
    private ArrayList<String> titleList = new ArrayList<>();

    public DealListPagerAdapter(HomeActivity context, CategoryItem categoryItem, FragmentManager fm) {
        super(fm);
        this.context = context;
        setCategoryItem(categoryItem);
    }

    /**
     * Passes the query to every page's fragment, including pages not currently on screen.
     */
    public void setSearchQuery(String query){
        for(int i =0;i < list.size(); i++) {
            list.get(i).setQuery(query);
        }
    }

    /**
     * Both lists are cleared together so titles stay aligned with fragments. For example, a
     * category with two subcategories gives three pages: "All", then the two subcategory names.
     * The pager is not notified here.
     */
    public void setCategoryItem(CategoryItem categoryItem) {
        list.clear();
        titleList.clear();
        DealListFragment fragment = DealListFragment.newInstance(context, categoryItem.cat_id);
        list.add(fragment);
        titleList.add("All");


        for(int i =0;i< categoryItem.sub_categories.size(); i++) {
            DealListFragment frag = DealListFragment.newInstance(context, categoryItem.sub_categories.get(i).cat_id);
            list.add(frag);
            titleList.add(categoryItem.sub_categories.get(i).cat_name);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }

}
