/*
 * Serves a fixed list of prebuilt page views to a ViewPager, using each view itself as the page
 * key. After changing the list with addView, addViews or clearView, callers must call
 * notifyDataSetChanged, as PagerAdapter requires.
 */
package com.tellenix.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class CustomPagerAdapter extends PagerAdapter
{
    private Context mContext;

    private ArrayList<View> lstView = new ArrayList<View>();

    public CustomPagerAdapter(Context context)
    {
        mContext = context;
    }

    public void addView(View v)
    {
        lstView.add(v);
    }
    public void addViews(View []vArray)
    {
        for(int i = 0 ; i < vArray.length ; i++)
        {
            lstView.add(vArray[i]);
        }
    }
    public void clearView()
    {
        lstView.clear();
        lstView = new ArrayList<View>();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        // The stored view itself is added, so it must have no parent here; ViewGroup.addView
        // throws if it still has one.
        View v = lstView.get(position);
        collection.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view)
    {
        collection.removeView((View) view);
    }

    @Override
    public int getCount()
    {
        return lstView.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view==object;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // 再描画時は常にビューを作り直す
        return POSITION_NONE;
    }
}
