/*
 * Shows each comment thread as a row. The top part shows the first entry of the thread's comment
 * list, and nested floors drawn by a FloorsView show the remaining entries in reverse order. The
 * adapter registers itself as that view's floor binder, so getFloorCount, createFloorContentView
 * and bindFloor all read the same latestCommentsLayout map from the row data. A collapsed floor
 * carries the row map as its tag, and tapping it broadcasts that map under the action
 * action_comment_hide.
 */
package com.netease.book.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.util.BookStringUtils;
import com.netease.book.util.ModelUtils;
import com.netease.book.view.FloorsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends ArrayAdapter<HashMap<String, Object>>
		implements FloorsView.FloorBinder, View.OnClickListener {
	private LayoutInflater mLayoutInflater;
	private float mTextSize;
	private Context mContext;

	public CommentAdapter(Context context, List<HashMap<String, Object>> objects) {
		super(context, 0, objects);
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	/**
	 * Rebinds the rows only when the size actually changes. The new value reaches the top content
	 * and every floor's text on the next bind.
	 */
	public void setTextSize(float size) {
		if (mTextSize != size) {
			mTextSize = size;
			notifyDataSetChanged();
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = mLayoutInflater.inflate(R.layout.mycomment_floor_last,
					null);
			FloorsView floors = (FloorsView) convertView
					.findViewById(R.id.sub_floors);
			// The binder is attached once per inflated view; recycled views keep it, so it is not
			// set again below.
			floors.setFloorBinder(this);

		}
		TextView username = (TextView) convertView
				.findViewById(R.id.last_floor_username);
		TextView date = (TextView) convertView
				.findViewById(R.id.last_floor_date);
		TextView content = (TextView) convertView
				.findViewById(R.id.last_floor_content);
		TextView view = (TextView) convertView
				.findViewById(R.id.last_floor_orig);
		FloorsView floors = (FloorsView) convertView
				.findViewById(R.id.sub_floors);

		Map<String, Object> data = getItem(position);
		if (data == null || data.size() == 0) {
			data = new HashMap<String, Object>();
		}
		Map<String, Object> map = (Map<String, Object>) ModelUtils.getValue(
				data, "latestCommentsLayout");
		ArrayList<HashMap<String, Object>> latestCommentListData = (ArrayList<HashMap<String, Object>>) ModelUtils
				.getValue(map, "list");
		// The top area always reads entry 0, so the list must hold at least one entry. The floors
		// below never reach index 0.
		HashMap<String, Object> lastMap = latestCommentListData.get(0);
		username.setText((String) ModelUtils.getValue(lastMap, "f"));
		date.setText(BookStringUtils.getDate((String) ModelUtils.getValue(lastMap,
				"t")));
		content.setText((String) ModelUtils.getValue(lastMap, "b"));
		content.setTextSize(mTextSize);

		floors.setFloorsValue(data);
		return convertView;
	}

	@Override
	public void bindFloor(ViewGroup floor, int position, Object data,
			int floorCount) {
		TextView textView = (TextView) floor
				.findViewById(R.id.hide_floor_content);
		floor.setBackgroundResource(R.drawable.comment_bk);
		int hide = 0;
		HashMap<String, Object> latestMap = (HashMap<String, Object>) ModelUtils
				.getValue((HashMap<String, Object>) data,
						"latestCommentsLayout");
		/**
		 * 注意第一个不显示数据
		 */
		ArrayList<HashMap<String, Object>> latestCommentListData = (ArrayList<HashMap<String, Object>>) ModelUtils
				.getValue(latestMap, "list");
		// With a list of 4 entries, hide is 3, which gives floor positions 0 to 2. Lists of 0 or 1
		// entries give 0, which matches getFloorCount.
		if (latestCommentListData != null && latestCommentListData.size() > 1) {
			hide = latestCommentListData.size() - 1;
		} else {
			hide = 0;
		}
		// When the layout's pos value is not -1, the third floor (position 2) becomes a
		// tap-to-expand placeholder instead of a comment. The pos value must be present as an
		// Integer.
		if (((Integer) ModelUtils.getValue(latestMap, "pos")).intValue() != -1
				&& position == 2) {
			floor.findViewById(R.id.show_floor_content).setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			textView.setTag(data);
			textView.setTextSize(mTextSize);
		} else {
			/**
			 * 注意倒序显示
			 */
			HashMap<String, Object> map = latestCommentListData.get(hide
					- position);
			// Indexing by hide minus position maps floor 0 to the last entry: with hide 3,
			// positions 0, 1 and 2 read entries 3, 2 and 1.
			floor.findViewById(R.id.show_floor_content).setVisibility(
					View.VISIBLE);
			textView.setVisibility(View.GONE);
			TextView floorUsername = (TextView) floor.findViewById(R.id.floor_username);
			TextView floorNum = (TextView) floor.findViewById(R.id.floor_num);
			TextView floorContent = (TextView) floor.findViewById(R.id.floor_content);
			floorUsername.setText((String) ModelUtils.getValue(map, "f"));
			floorNum.setText(String.valueOf(position + 1));
			floorContent.setText((String) ModelUtils.getValue(map, "b"));
			floorContent.setTextSize(mTextSize);
		}

	}

	@Override
	public int getFloorCount(Object data) {
		Map<String, Object> map = (Map<String, Object>) ModelUtils.getValue(
				(HashMap<String, Object>) data, "latestCommentsLayout");
		ArrayList<HashMap<String, Object>> latestCommentListData = (ArrayList<HashMap<String, Object>>) ModelUtils
				.getValue(map, "list");
		int hide = 0;
		if (latestCommentListData != null && latestCommentListData.size() > 1) {
			hide = latestCommentListData.size() - 1;
		} else {
			hide = 0;
		}
		return hide;
	}

	@Override
	public View createFloorContentView(Object data) {
		// The click listener is set once here on the placeholder text, so bindFloor only toggles
		// its visibility and its tag.
		View floor = mLayoutInflater.inflate(R.layout.mycomment_floor, null);
		View view = floor.findViewById(R.id.hide_floor_content);
		view.setOnClickListener(this);
		return floor;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hide_floor_content: // 展开
			((TextView) v).setText(mContext.getString(R.string.showing_hidden_comment));
			HashMap<String, Object> map = (HashMap<String, Object>) v.getTag();
			// Only a placeholder bound by bindFloor has a tag; the label text changes even when
			// the tag is missing.
			if (map != null) {
				Intent intent = new Intent("action_comment_hide");
				intent.putExtra("floorData", map);
				mContext.sendBroadcast(intent);
			}
			break;
		default:
			break;
		}
	}
}
