/*
 * Adds and removes bookmark rows through the bookmark content provider URI. Each database job is
 * wrapped in a Runnable and handed to BookApplication.postExe instead of running inline.
 * addBookMark counts the book's marks at other positions; once that count reaches
 * CloudSync.BOOK_MARK_COUNT, it deletes the first row the query returned before adding.
 * insertOrUpdateBookMark deletes any mark at the same book and position before inserting, so
 * re-adding a mark replaces it instead of duplicating it.
 */
package com.netease.book.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.netease.book.app.BookApplication;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookMark;

import java.util.List;

public class MenuSelectUtil {
	private List<ResolveInfo> mShareList;
	private Context mContext;

	public MenuSelectUtil(Context context) {
		mContext = context;
	}

	public void addBookMark(final BookMark bookMark, Activity activity) {

		// 获取数据库
		final ContentResolver resolver = mContext.getContentResolver();
		BookApplication app = (BookApplication) (activity.getApplication());
		app.postExe(new Runnable() {
			@Override
			public void run() {

				 Uri contentUri = BookContentProvider.BookMarksDbHelper.getUri();
				 
			     // The "!=" excludes the position being added. A mark that merely replaces an
			     // existing one at the same spot therefore does not count toward the limit.
			     String selection = String.format("%s%s%s%s", "book_id"," = ? and ","mark_begin"," != ? ");
			     String[] selectionArgs = new String[]{bookMark.getBookId(),String.valueOf(bookMark.getMarkBegin())};
				 Cursor cursor = resolver.query(contentUri, null, selection,selectionArgs, null);	
				 
				 //如果该书籍书签达到上限，先删除一条，再增加
				 if(cursor.getCount()>= CloudSync.BOOK_MARK_COUNT)
				 {
					 // The projection is null and no sort order is given, so the row deleted is
					 // whichever one the provider returns first. Column 0 is read as the row id
					 // for the _id delete.
					 cursor.moveToFirst();
					 int id = cursor.getInt(0);
						String where_id = String.format("%s%s", "_id"," = ?");
						String[] selections_id = new String[]{String.valueOf(id)};
						resolver.delete(contentUri, where_id, selections_id);
					 insertOrUpdateBookMark(resolver,bookMark);
				 }
				 else
				 {
					insertOrUpdateBookMark(resolver,bookMark);
				 }
				 cursor.close();
			}
		});
	}


	//插入或更新标签
	private void insertOrUpdateBookMark(final ContentResolver resolver,
			final BookMark bookMark) {
		   //先删除同一位置已存在的书签
		String where = String.format("%s%s%s%s", "book_id", "=? and ","mark_begin","=?");
		
		String[] selection = new String[]{bookMark.getBookId(),String.valueOf(bookMark.getMarkBegin())};
		
		// Deleting first, then inserting, keeps one row per book and position pair. This holds
		// even when BookMark.generateContentValues carries no unique constraint.
		resolver.delete(BookContentProvider.BookMarksDbHelper.getUri(),where,selection);
		
		resolver.insert(BookContentProvider.BookMarksDbHelper.getUri(), bookMark.generateContentValues());							
	}

	public void deleteBookMark(final BookMark bookMark, Activity activity) {
		
		// 获取数据库
		final ContentResolver resolver = mContext.getContentResolver();
		BookApplication app = (BookApplication) (activity.getApplication());
		app.postExe(new Runnable() {
			@Override
			public void run() {
				// Removes only the exact book and position match. Marks for the same book at other
				// positions are left untouched.
				Uri contentUri = BookContentProvider.BookMarksDbHelper.getUri();
				String where = String.format("%s%s%s%s", "book_id"," = ? and ","mark_begin"," = ? ");
				String[] selection = new String[]{bookMark.getBookId(),String.valueOf(bookMark.getMarkBegin())};
				resolver.delete(contentUri, where, selection);
				
			}
		});
	}

}
