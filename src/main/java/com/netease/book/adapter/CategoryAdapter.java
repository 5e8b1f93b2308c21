/*
 * Binds a list of BookCategory records to list rows, one row per category showing its name, a
 * cover image and three ranked titles. The image size string is computed once from two dimension
 * resources in the constructor and passed to every image load. Rows are recycled with a holder, so
 * the view lookups happen only when a row is first inflated.
 */
package com.netease.book.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.model.BookCategory;
import com.netease.book.view.LoadingImageView;
import com.netease.util.PicUtils;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private Context mContext;
    private List<BookCategory> mList;
    private LayoutInflater mInflater;
	private String picSize;
	
	public CategoryAdapter(Context context, List<BookCategory> list){
		this.mList = list;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Each dimension is read as a float and truncated to int before composing, so a value of
		// 72.5 px becomes 72.
		picSize = PicUtils.composeSize((int)mContext.getResources().getDimension(R.dimen.list_item_img_width),
							(int)mContext.getResources().getDimension(R.dimen.list_item_img_height));
		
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
		// Only a freshly inflated row gets a new holder; a recycled convertView already carries
		// one in its tag, which is read back just below.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.category_list_item, null);
			holder = new ViewHolder();
			holder.mRank1 = (TextView)convertView.findViewById(R.id.rank1);
			holder.mRank2 = (TextView)convertView.findViewById(R.id.rank2);
			holder.mRank3 = (TextView)convertView.findViewById(R.id.rank3);
			holder.mName = (TextView)convertView.findViewById(R.id.category_name);
			holder.mImageView = (LoadingImageView)convertView.findViewById(R.id.category_img);
			convertView.setTag(holder);
		}
		
		holder = (ViewHolder) convertView.getTag();
		BookCategory bookCategory = (BookCategory)getItem(position);
		// Each rank is wrapped in book-title brackets, so a rank value of X shows as 《X》.
		holder.mRank1.setText(String.format("《%s》",bookCategory.getRank1()));
		holder.mRank2.setText(String.format("《%s》",bookCategory.getRank2()));
		holder.mRank3.setText(String.format("《%s》",bookCategory.getRank3()));
		holder.mName.setText(bookCategory.getCategoryName());
        holder.mImageView.setLoadingDrawable(bookCategory.getImgUrl(), picSize);
		return convertView;
	}
	
	private class ViewHolder{
		LoadingImageView mImageView;
		TextView mName;
		TextView mRank1;
		TextView mRank2;
		TextView mRank3;
	}

}
