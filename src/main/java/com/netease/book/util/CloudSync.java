/*
 * Syncs a logged-in reader's shelf, reading progress and bookmarks with a remote HTTP service that
 * answers in JSON. Login state is read from the stored username and password preferences, and the
 * username is loaded once at construction and then sent, encoded, as the user id on each request.
 * The shelf listing is flattened into one map per book, keyed by this class's constants.
 * getDownloadBookIds then checks that list against local books, uploads any newer local progress
 * in one batch and keeps only the cloud books that have no local copy. Bookmark methods fetch, add
 * and delete marks, and getLatestMarks merges cloud marks into local ones, capped at
 * BOOK_MARK_COUNT. Each method that takes a DefaultHttpClient shuts down that client's connection
 * manager before it returns, so the client cannot be reused afterwards.
 */
package com.netease.book.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.book.model.BookMark;
import com.netease.book.model.LocalBook;
import com.netease.util.HttpUtils;
import com.netease.util.PrefHelper;
import com.netease.util.task.BaseDataAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync implements BaseDataAsyncTask.DataAsyncCallback {
    /**
     * These keys are used in three places: the JSON replies, the cloud-book maps built here and
     * the request parameters. Each constant is both the JSON field that is read and the map key
     * that is written.
     */
    public static final String USERID = "userid";
    public static final String NAME = "name";
    public static final String UPDATETIME = "updatetime";
    public static final String CREATETIME = "createtime";
    public static final String BOOKID = "bookid";
    public static final String ID = "id";
    public static final String PROGRESS = "progress";
    public static final String PROGRESS_TEXT = "progressStr";
    public static final String IMAGE = "img";
    public static final String MARKIDS = "markids";
    /**
     * Preference key read by isCloudOpen.
     */
    public static final String CLOUD_OPEN = "cloud_open";
    public static final String DOWNLOADSIZE = "downloadsize";
    public static final String MARKID = "markid";
    public static final String MARK = "mark";
    /**
     * Caps both the marks parsed from one reply and the merged list returned by getLatestMarks.
     */
    public static final int BOOK_MARK_COUNT = 10; //每本云笔记的个数

    /**
     * Boolean field checked in every write reply; a missing field counts as false.
     */
    private static final String RESULT = "result";

    /**
     * Loaded from preferences once in the constructor. setUserName changes what later requests
     * send, while isLogin rereads preferences, so the two can disagree.
     */
    private String userName;
    private Context mContext;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public CloudSync(Context context) {
        mContext = context;
        // Falls back to an empty name when nothing is stored.
        userName = PrefHelper.getString(mContext, "login_username", "");
    }

    /**
     * Reads preferences on each call rather than using userName; both values must be non-empty.
     */
    public boolean isLogin() {
        String userid = PrefHelper.getString(mContext, "login_username", "");
        String passwd = PrefHelper.getString(mContext, "login_password", "");

        return !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(passwd);
    }
    
    /**
     * whether the user is login or not
     */
    public static boolean isLogin(Context context) {
        // Same check as the instance method, for callers that have only a Context.
        String userid = PrefHelper.getString(context, "login_username", "");
        String passwd = PrefHelper.getString(context, "login_password", "");
        
        return !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(passwd);
    }

    public boolean isCloudOpen() {
        boolean open = false;

        // The switch is read only when logged in, so a logged-out user reads as closed even if the
        // stored flag is still true.
        if (isLogin()) {
            open = PrefHelper.getBoolean(mContext, CLOUD_OPEN, false);
        }

        return open;
    }

    /**
     * get books from cloud
     */
    public ArrayList<HashMap<String, Object>> getBooks() {
        JSONObject jobj = null;
        JSONArray jarray = null;
        // The path ends with start and total joined by a hyphen, here "0-135".
        int total = 135;
        int start = 0;
        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> cloudBooks = new ArrayList<HashMap<String, Object>>();
        // Owned by this method and shut down in the finally block, even when parsing throws.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            String url = String.format("http://sync.example/book/user/books/%s/%s-%s.html", BookStringUtils.encode(userName),
                    start, total);
            // A null reply leaves the returned list empty.
            jarray = HttpUtils.getHttpJSONArrayResult(httpClient, url, null, HttpGet.METHOD_NAME);

            if (jarray != null) {
                for (int i = 0; i < jarray.length(); i++) {
                    map = new HashMap<String, Object>();
                    jobj = jarray.getJSONObject(i);

                    // Times are stored as boxed Long, with a missing value giving 0; strings
                    // missing from the JSON become empty. getDownloadBookIds relies on UPDATETIME
                    // being a Long and BOOKID being a String.
                    map.put(CREATETIME, jobj.optLong(CREATETIME));
                    map.put(PROGRESS, jobj.optString(PROGRESS));
                    map.put(PROGRESS_TEXT, jobj.optString(PROGRESS_TEXT));
                    map.put(BOOKID, jobj.optString(BOOKID));
                    map.put(USERID, jobj.optString(USERID));
                    map.put(IMAGE, jobj.optString(IMAGE));
                    map.put(NAME, jobj.optString(NAME));
                    map.put(UPDATETIME, jobj.optLong(UPDATETIME));
                    map.put(DOWNLOADSIZE, jobj.optLong(DOWNLOADSIZE));
                    cloudBooks.add(map);
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop; maps added before it are still returned.
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return cloudBooks;
    }
    /**
     * get book ids from cloudBooks
     * @return book ids
     */
    public ArrayList<String> getBookIds(ArrayList<HashMap<String, Object>> cloudBooks) {
        // Keeps the input order and duplicates; null or empty input gives an empty list.
        ArrayList<String> bookIds = new ArrayList<String>();
        
        if (cloudBooks != null && cloudBooks.size() > 0) {
            for (HashMap<String, Object> map : cloudBooks) {
                bookIds.add((String) map.get(BOOKID));
            }
        }
        
        return bookIds;
    }

    /**
     * get cloudsync book ids 
     */
    public ArrayList<String> getBookIds() {
        JSONObject jobj = null;
        JSONArray jarray = null;
        // Same range request as getBooks, but it goes through the Context-based HttpUtils overload
        // and collects only the ids.
        int total = 135;
        int start = 0;
        ArrayList<String> bookIds = new ArrayList<String>();

        try {
            String url = String.format("http://sync.example/book/user/books/%s/%s-%s.html", BookStringUtils.encode(userName),
                    start, total);
            jarray = HttpUtils.getHttpJSONArrayResult(url, null, HttpGet.METHOD_NAME, mContext);

            if (jarray != null) {
                for (int i = 0; i < jarray.length(); i++) {
                    jobj = jarray.getJSONObject(i);
                    bookIds.add(jobj.optString(BOOKID));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bookIds;
    }

    /**
     * Changes cloudBooks in place: each cloud entry matched by a local id is removed whether or
     * not its progress is uploaded. Example: local A and B, cloud A and C, with A read later
     * locally; A's progress is batched, A is removed, and [C] is returned. Empty localBooks
     * returns cloudBooks untouched.
     */
    public ArrayList<HashMap<String, Object>> getDownloadBookIds(ArrayList<LocalBook> localBooks,
            ArrayList<HashMap<String, Object>> cloudBooks) {

        if (!localBooks.isEmpty()) {
            int size = localBooks.size();
            LocalBook lbook;
            Iterator<HashMap<String, Object>> iterator;
            String cid;
            String lid;
            JSONObject jobj;
            JSONArray ja = new JSONArray();
            HashMap<String, Object> map;

            for (int i = 0; i < size; i++) {
                lbook = localBooks.get(i);
                lid = lbook.getProductID();
                iterator = cloudBooks.iterator();

                while (iterator.hasNext()) {
                    map = iterator.next();
                    cid = (String) map.get(BOOKID);

                    // Calls equals on the cloud id, which getBooks always sets to a String.
                    if (cid.equals(lid)) {
                        // update the progress
                        if (lbook.getReadUpdateTime() > (Long) map.get(UPDATETIME)) {
                            jobj = new JSONObject();

                            try {
                                jobj.put(BOOKID, lid);
                                jobj.put(PROGRESS, String.valueOf(lbook.getReadWords()));
                                jobj.put(PROGRESS_TEXT, String.valueOf(lbook.getReadProgressText()));
                                ja.put(jobj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Removing through the iterator avoids a ConcurrentModificationException.
                        // The break means each local book consumes at most one cloud entry.
                        iterator.remove();
                        break;
                    }

                }
            }

            if (ja.length() > 0) {
                // One batch request for all newer progress; its result is not checked.
                updateProgresses(ja.toString());
            }

            if (cloudBooks.isEmpty()) {
                // Null tells the caller there is nothing left to download.
                cloudBooks = null;
            }

        }

        return cloudBooks;
    }

    /**
     * add books for cloud
     */
    public boolean addBook(ArrayList<String> bookIds) {
        // Uses the Context-based request path through handleBook.
        return handleBook(bookIds, "http://sync.example/book/user/books/add/");
    }

    public boolean addBook(ArrayList<String> bookIds, DefaultHttpClient httpClient) {
        // The given client is shut down after this call.
        return handleBook(bookIds, "http://sync.example/book/user/books/add/", httpClient);
    }

    public boolean deleteBook(ArrayList<String> bookIds) {
        return handleBook(bookIds, "http://sync.example/book/user/books/del/");
    }

    /**
     * Returns false when no JSON comes back or it has no true result.
     */
    private boolean handleBook(ArrayList<String> bookIds, String url) {
        JSONObject json = null;
        boolean result = false;

        json = HttpUtils.getHttpJSONObjectResult(url, formatParams(bookIds), HttpPost.METHOD_NAME,
                mContext);

        if (json != null) {
            result = json.optBoolean(RESULT, false);
        }

        return result;

    }

    /*
	 * 使用传入的DefaultHttpClient对象，请求结束后关闭它
	 */
    private boolean handleBook(ArrayList<String> bookIds, String url, DefaultHttpClient httpClient) {
        // Any exception thrown by the request or parsing is caught and gives false.
        JSONObject json = null;
        boolean result = false;

        try {
            json = HttpUtils.getHttpJSONObjectResult(httpClient, url, formatParams(bookIds),
                    HttpPost.METHOD_NAME);
            if (json != null) {
                result = json.optBoolean(RESULT, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;

    }

    /**
     * Joins the ids with "|" and drops the trailing separator, so [a, b] becomes "a|b" and an
     * empty list becomes "". The user id goes alongside in encoded form.
     */
    private ArrayList<NameValuePair> formatParams(ArrayList<String> bookIds) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        
        //格式化 bookIds
        int size = bookIds.size();
        StringBuilder bids = new StringBuilder();

        for (int i = 0; i < size; i++) {
            bids.append(bookIds.get(i) + "|");
        }

        if (bids.length() > 0) {
            // Removes the "|" left after the last id.
            bids.deleteCharAt(bids.length() - 1);
        }

        params.add(new BasicNameValuePair(USERID, BookStringUtils.encode(userName)));
        params.add(new BasicNameValuePair("bookids", bids.toString()));

        return params;
    }

    /**
	 * 同步某一阅读进度到服务器
	 * */
    public boolean updateProgress(String bookId, String progress, String progressText,
            DefaultHttpClient httpClient) {
        // The stored progress is not changed locally; only the server reply decides the return
        // value.
        boolean retVal = false;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USERID, BookStringUtils.encode(userName)));
        params.add(new BasicNameValuePair(BOOKID, bookId));
        params.add(new BasicNameValuePair(PROGRESS, progress));
        params.add(new BasicNameValuePair(PROGRESS_TEXT, progressText));
        
        JSONObject json = null;
        // A null client takes the Context-based path; otherwise the given client is used and then
        // shut down.
        if(httpClient == null){
        	json = HttpUtils.getHttpJSONObjectResult("http://sync.example/book/user/books/update/", params, HttpPost.METHOD_NAME,
        			mContext);
        }else{
        	try{
        		json = HttpUtils.getHttpJSONObjectResult(httpClient, "http://sync.example/book/user/books/update/", params, HttpPost.METHOD_NAME);
        	}catch(Exception e){
        		e.printStackTrace(); 
        	}finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        

        if (json != null) {
            retVal = json.optBoolean(RESULT, false);
        }

        return retVal;
    }

    /**
     * 同步批量进度到服务器
     */
    public boolean updateProgresses(String jsondata) {
        boolean retVal = false;
        // Owned here and shut down in the finally block; any exception gives false.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USERID, BookStringUtils.encode(userName)));
        params.add(new BasicNameValuePair("jsondata", jsondata));
        JSONObject json = null;

        try {
            json = HttpUtils.getHttpJSONObjectResult(httpClient,
                    "http://sync.example/book/user/books/batchupdate/", params, HttpPost.METHOD_NAME);

            if (json != null) {
                retVal = json.optBoolean(RESULT, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return retVal;
    }

    /**
     * 同步书本笔记到服务器
     */
    public boolean addBookMark(String bookId, String mark, String progress, String markId) {
        // The mark id comes from the caller; this method generates none.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USERID, BookStringUtils.encode(userName)));
        params.add(new BasicNameValuePair(BOOKID, bookId));
        params.add(new BasicNameValuePair(PROGRESS, progress));
        params.add(new BasicNameValuePair(MARK, mark));
        params.add(new BasicNameValuePair(MARKID, markId));

        JSONObject json = HttpUtils.getHttpJSONObjectResult("http://sync.example/book/user/marks/add/",
                params, HttpPost.METHOD_NAME, mContext);

        // Also false when no JSON reply comes back.
        return json != null && json.optBoolean(RESULT, false);
    }

    /**
     * 同步删除笔记的信息到服务器
     */
    public boolean deleteBookMark(String bookId, ArrayList<String> markIds) {
        
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // Same pipe join as formatParams: ["1", "2"] becomes "1|2", sent under markids.
        int size = markIds.size();
        StringBuilder mids = new StringBuilder();

        for (int i = 0; i < size; i++) {
            mids.append(markIds.get(i) + "|");
        }

        if (mids.length() > 0) {
            mids.deleteCharAt(mids.length() - 1);
        }

        params.add(new BasicNameValuePair(USERID, BookStringUtils.encode(userName)));
        params.add(new BasicNameValuePair(BOOKID, bookId));
        params.add(new BasicNameValuePair(MARKIDS, mids.toString()));

        JSONObject json = HttpUtils.getHttpJSONObjectResult(
                "http://sync.example/book/user/marks/del/", params, HttpPost.METHOD_NAME, mContext);

        return json != null && json.optBoolean(RESULT, false);

    }

    /**
     * 获取某一本书的书签信息
     */
    public ArrayList<BookMark> getBookMarks(String bookId, DefaultHttpClient httpClient) {
        // Returns null when the fetch gives nothing or parsing throws, and an empty list when the
        // array is empty.
        JSONArray jsonArray = null;
        ArrayList<BookMark> list = null;
        // The bookmark path puts the book id before the encoded user, unlike the shelf path.
        String url = String.format("http://sync.example/book/user/marks/%s/%s.html", bookId,
                BookStringUtils.encode(userName));

        try {
            jsonArray = HttpUtils.getHttpJSONArrayResult(httpClient, url, null, HttpGet.METHOD_NAME);
            list = getBookMarks(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return list;
    }
    /**
     * 获取某一本书的书签信息
     */
    public ArrayList<BookMark> getBookMarks(String bookId) {
        JSONArray jsonArray = null;
        ArrayList<BookMark> list = null;
        String url = String.format("http://sync.example/book/user/marks/%s/%s.html", bookId,
                BookStringUtils.encode(userName));

        try {
            jsonArray = HttpUtils.getHttpJSONArrayResult(url, null, HttpGet.METHOD_NAME, mContext);
            list = getBookMarks(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns null only when the array is null. Each entry maps progress to the mark's start as an
     * int, and createtime as a long turned into a string for the read date.
     */
    private ArrayList<BookMark> getBookMarks(JSONArray jsonArray) throws JSONException {
        ArrayList<BookMark> list = null;
        BookMark mark;
        JSONObject jobj;

        if (jsonArray != null) {
            list = new ArrayList<BookMark>();
            int size = jsonArray.length();

            // At most BOOK_MARK_COUNT entries are read, so a reply with 15 marks gives the first
            // 10.
            for (int i = 0; i < size && i < BOOK_MARK_COUNT; i++) {
                jobj = jsonArray.getJSONObject(i);
                mark = new BookMark();
                mark.setBookId(jobj.optString(BOOKID));
                mark.setMarkBegin(jobj.optInt(PROGRESS));
                mark.setContent(jobj.optString(MARK));
                mark.setReadDate(String.valueOf(jobj.optLong(CREATETIME)));
                mark.setBookMarkId(jobj.optString(ID));
                list.add(mark);
            }

        }

        return list;
    }

    /**
     * Returns the progress string of the first cloud entry with the same id, or null when there is
     * no match or the list is null or empty.
     */
    public static String getProgress(LocalBook book, ArrayList<HashMap<String, Object>> cloudbooks) {
        if (cloudbooks != null && !cloudbooks.isEmpty()) {
            String bookid = book.getProductID();
            for (HashMap<String, Object> map : cloudbooks) {
                if (((String) map.get(BOOKID)).equals(bookid)) {
                    return (String) map.get(PROGRESS);
                }
            }
        }

        return null;
    }

    /**
     * 比较本地笔记和云笔记的信息，保存新的笔记信息
     */
    public ArrayList<BookMark> getLatestMarks(ArrayList<BookMark> lmarks, String bookId) {

        try {
            // A null cloud list makes the size call throw; the catch below absorbs it, so sorting
            // and trimming still run on lmarks alone.
            ArrayList<BookMark> cmarks = getBookMarks(bookId);
            int csize = cmarks.size();
            if(csize==0){
                // Returns early, so the local list is neither sorted nor trimmed when the cloud
                // has no marks.
                return lmarks;
            }
            
            if (lmarks.size() == 0) {
                // Changes the caller's list in place.
                lmarks.addAll(cmarks);
            } else {
                for (int i = 0; i < csize; i++) {
                    // Duplicate detection depends on BookMark's equals.
                    if (!lmarks.contains(cmarks.get(i))) {
                        lmarks.add(cmarks.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sorts the caller's list in place with BookMarkComparator; trimming then keeps its head.
        Collections.sort(lmarks, new BookMarkComparator());

        // Example: 12 merged marks gives a new list holding the first 10 in sorted order, while
        // the caller's list still holds all 12, sorted.
        if (lmarks.size() > BOOK_MARK_COUNT) {
            Iterator<BookMark> iterator = lmarks.iterator();
            ArrayList<BookMark> tMarks = new ArrayList<BookMark>();
            BookMark mark;

            for (int i = 0; iterator.hasNext() && i < BOOK_MARK_COUNT; i++) {

                mark = iterator.next();
                tMarks.add(mark);
            }

            lmarks = tMarks;
        }

        return lmarks;
    }

    /**
     * Required by DataAsyncCallback; no request code triggers any action here.
     */
    @Override
    public void onCancelled(int what) {

    }

    @Override
    public void onPostExecute(int what, Object result) {

    }

    @Override
    public void onPreExecute(int what) {

    }

    @Override
    public void onProgressUpdate(int what, Object progress) {

    }
}
