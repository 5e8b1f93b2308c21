/*
 * Binds the rows of a search result cursor to list items. newView inflates a row and stores a
 * holder of its views in the tag, and bindView reads columns by fixed index into those views. The
 * cover size string is computed once in the constructor.
 */
package com.netease.book.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.view.LoadingImageView;
import com.netease.util.PicUtils;

public class SearchAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
    private Context mContext;
	private String picSize;
	
	public SearchAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		picSize=PicUtils.composeSize((int)mContext.getResources().getDimension(R.dimen.list_item_img_width),
                (int)mContext.getResources().getDimension(R.dimen.list_item_img_height));
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Relies on the holder that newView stores in the tag.
		ViewHolder viewholder=(ViewHolder)view.getTag();
        
		// Column 3 goes to the image loader, column 8 to the name, column 1 to the author and
		// column 6 to the tag.
		viewholder.imageView.setLoadingDrawable(cursor.getString(3),picSize);
		// The HTML bullet entity with its semicolon is replaced first. Doing the shorter form
		// first would turn &#8226; into a middle dot followed by a stray semicolon.
		viewholder.name.setText(cursor.getString(8).replace("&#8226;", "·").replace("&#8226", "·"));
		viewholder.author.setText(cursor.getString(1).replace("&#8226;", "·").replace("&#8226", "·"));
		viewholder.tag.setText(cursor.getString(6).replace("&#8226;", "·").replace("&#8226", "·"));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView=mInflater.inflate(R.layout.rank_list_item, null);
	    ViewHolder viewHolder=new ViewHolder();
	    viewHolder.imageView=(LoadingImageView)itemView.findViewById(R.id.book_img);
	    viewHolder.name=(TextView)itemView.findViewById(R.id.book_name);
	    viewHolder.author=(TextView)itemView.findViewById(R.id.book_author);
	    viewHolder.tag=(TextView)itemView.findViewById(R.id.book_tag);
	    itemView.setTag(viewHolder);
		return itemView;
	}
	private class ViewHolder{
		LoadingImageView imageView;
		TextView name;
		TextView author;
		TextView tag;
	}

}
