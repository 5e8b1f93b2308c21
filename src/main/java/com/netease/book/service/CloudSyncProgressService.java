/*
 * Refreshes reading progress for the books on the local shelf from the cloud, on the IntentService
 * worker thread. For each local book with a product id it searches the cloud list for a matching
 * "bookid". It copies the progress, update time and progress text into the book, then updates the
 * row in t_user_local_book matched by productid. All updates share one transaction. Each matched
 * cloud entry is removed so later searches scan fewer entries.
 */
package com.netease.book.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.text.TextUtils;

import com.netease.book.db.BookDatabaseHelper;
import com.netease.book.model.LocalBook;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;

import java.util.ArrayList;
import java.util.HashMap;

public class CloudSyncProgressService extends IntentService {
  
  private SQLiteDatabase db;
  private BookDatabaseHelper dbHelper;
  
  private Context mContext;

  public CloudSyncProgressService() {
    // The string is the worker-thread name passed to IntentService.
    super("CloudSyncBookMarkService");
  }
  
  public CloudSyncProgressService(String name) {
    super(name);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    mContext = getBaseContext();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    
    // These closes cover a run that ended before onHandleIntent reached its own closes.
    if(dbHelper != null)
      dbHelper.close();
    if(db != null)
      db.close();
  }

  @Override
  public IBinder onBind(Intent intent) {
    
    return null;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    dbHelper = new BookDatabaseHelper(mContext);
    db = dbHelper.getWritableDatabase();
    
    CloudSync mCloud = new CloudSync(mContext);
    
    String bookTable = "t_user_local_book";
    
    ArrayList<LocalBook> mData = BookUtils.getRealBookList(mContext, db);
    ArrayList<HashMap<String, Object>> cloudBooks = mCloud.getBooks();
    
    LocalBook book;
    
    int size = mData.size();
    int csize;
    
    String bookId;
    int pos;
    
    db.beginTransaction();
    for(int i = 0; i < size; i ++) {
      
      book = mData.get(i);
      bookId = book.getProductID();
      
      if(TextUtils.isEmpty(bookId))
        continue;
      
      csize = cloudBooks.size();
      for(int k = 0; k < csize; k++) {
        HashMap<String, Object> map = cloudBooks.get(k);
        
        if(bookId.equals(map.get("bookid"))) {
          
          // The cloud "progress" value is a string and is parsed as an integer word count.
          book.setReadWords(Integer.valueOf((String) map.get("progress")));
          book.setReadUpdateTime((Long) map.get("updatetime"));
          
          // Progress text is "<progress>-<text>" or just the text
          String progressText = (String) map.get("progressStr");
          
          // The text is split at its first '-', so "35%-Chapter 3" gives progress "35%" and text
          // "Chapter 3"; without a '-' only the text is set.
          pos = progressText.indexOf("-");
          
          if(pos != -1) {
            
            book.setReadProgress(progressText.substring(0, pos));
            book.setReadProgressText(progressText.substring(pos + 1));
          } else {
            book.setReadProgressText(progressText);
          }

          ContentValues values = book.generateContentValues();
          String whereClause = "productid=?";
          String[] whereArgs = new String[]{bookId};

          db.update(bookTable, values, whereClause, whereArgs);
          
          // Removing during the loop works because the break right after ends the iteration.
          cloudBooks.remove(k);
          
          break;
        }
      }
    }
    
    // Every row update is committed together here.
    db.setTransactionSuccessful();
    db.endTransaction();
    
    dbHelper.close();
    db.close();
  }

}
