/*
 * Shows a list of AppInfo as icon-and-name cells, one per entry, in list order. setList swaps in
 * the list and tells the view to redraw; each cell is inflated once and reused through a
 * ViewHolder.
 */
package com.netease.book.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for the more-apps screen: icon and name of each AppInfo.
 */
public class MoreAppAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Starts empty, so the grid shows nothing before setList.
     */
    private List<AppInfo> mList = new ArrayList<AppInfo>();

    public MoreAppAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setList(List<AppInfo> list) {
        // The list itself is kept, not a copy, so later changes to it show at the next redraw.
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions; the items carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // A cell is inflated only when no view is recycled; a recycled view keeps its holder as
        // its tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.moreapp_item, parent, false);
            holder = new ViewHolder();
            holder.img = (ImageView) view.findViewById(R.id.appimg);
            holder.name = (TextView) view.findViewById(R.id.appname);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        AppInfo info = mList.get(position);
        holder.img.setImageResource(info.getImg());
        holder.name.setText(info.getName());
        return view;
    }

    private static class ViewHolder {
        ImageView img;
        TextView name;
    }
}
