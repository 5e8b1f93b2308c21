/*
 * Serves a fixed list of six share targets, each an icon and a label taken by position from two
 * parallel arrays. getItem returns the label's string resource id, and getItemId returns the
 * position, which is the choice the caller acts on.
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

/**
 * The rows of the share dialog. The position is the choice ShareUtils.share acts on:
 * 0 t4j microblog, 1 Sina, 2 QQ, 3 Renren, 4 SMS, 5 email.
 */
public class ShareListAdapter extends BaseAdapter {

    /**
     * ICONS[i] and NAMES[i] describe the same target. Both arrays must keep the same length and
     * order, since getCount uses NAMES alone and getView indexes ICONS with the same position.
     */
    private static final int[] ICONS = {
            R.drawable.share_account_setting_netease,
            R.drawable.share_account_setting_sina,
            R.drawable.share_account_setting_qq,
            R.drawable.share_account_setting_renren,
            R.drawable.share_account_setting_sms,
            R.drawable.share_account_setting_email
    };

    private static final int[] NAMES = {
            R.string.share_to_weibo,
            R.string.share_to_sina,
            R.string.share_to_qq,
            R.string.share_to_renren,
            R.string.share_to_sms,
            R.string.share_to_email
    };

    private LayoutInflater mInflater;

    public ShareListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string resource id, boxed as an Integer, not the text.
        return NAMES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
        }
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(ICONS[position]);
        ((TextView) view.findViewById(R.id.text)).setText(NAMES[position]);
        return view;
    }
}
