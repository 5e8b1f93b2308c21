/*
 * Central store of app-wide static final values: action and status strings, map and bundle keys,
 * size limits, URL templates and on-device storage paths. The class is final and holds only
 * constants, so nothing here changes at run time. Most URL templates carry %s or %d placeholders
 * in java.util.Formatter syntax and must be filled with String.format, giving arguments in
 * placeholder order. The FILE_* paths are computed once, when the class is first loaded, from the
 * external storage directory, and each later path is built on an earlier one.
 */
package com.netease.book.util;

import android.os.Environment;

public final class Constant {

	/**
	 * Action names. Some values collide with status values below: ACTION_DOWNLOAD_START and
	 * BOOK_DOWNLOAD_STATUS_START are both "start", and ACTION_DOWNLOAD_FAILURE and
	 * BOOK_DOWNLOAD_STATUS_FAILURE are both "failure". A string comparison alone cannot tell which
	 * group a value came from.
	 */
	public static final String ACTION_LOGOUT = "logout";
	public static final String ACTION_DOWNLOAD_START = "start";
	public static final String ACTION_DOWNLOAD_FAILURE = "failure";
	public static final String ACTION_DOWNLOAD_DONE = "success";
    public static final String ACTION_CLOUD_DOWNLOAD_START = "cloud_start";
    public static final String ACTION_CLOUD_DONE = "cloud_done";
	public static final String ACTION_BOOK_CLOUD_DONE = "action.book.cloud.done";
	public static final String ACTION_READ_PROGRESS = "action_read_progress";
	public static final String ACTION_COMMENT_HIDE = "action_comment_hide";
	public static final String ACTION_CLOUD_CHANGED = "action_cloud_changed";
	public static final String ACTION_LOADIMAGE_FAILED = "action_loadimage_failed";
	public static final String ACTION_DOWNLOAD_BOOK_NOT_EXIST = "action_download_book_not_exist";
	public static final String ACTION_DELETE_BOOK = "action_delete_book";

	/**
	 * Values stored under BOOK_ITEM_DOWNLOAD_STATUS. They are Strings, so compare them with
	 * equals, not ==.
	 */
	public static final String BOOK_DOWNLOAD_STATUS_DONE = "done";// 下载完成
	public static final String BOOK_DOWNLOAD_STATUS_WAIT = "wait";// 等待下载
	public static final String BOOK_DOWNLOAD_STATUS_FAILURE = "failure";// 下载失败
	public static final String BOOK_DOWNLOAD_STATUS_START = "start";// 正在下载
	public static final String BOOK_DOWNLOAD_STATUS_PAUSE = "pause";// 下载暂停

	/**
	 * BOOK_TYPE_NULL is the four-letter text "null", not a Java null reference, so a test such as
	 * value == null will never match it.
	 */
	public static final String BOOK_TYPE_NULL = "null";
	public static final String BOOK_TYPE_BOOK = "book";// 书籍
	public static final String BOOK_TYPE_DOWNLOAD = "download";

	public static final String BOOK_ITEM_TYPE = "bookType";// 与bookType，即BOOK_TYPE_*相同
	public static final String BOOK_ITEM_IMAGE = "image";
	public static final String BOOK_ITEM_PROGRESSBAR = "progressbar";
	public static final String BOOK_ITEM_PROGRESSTEXT = "progresstext";
	public static final String BOOK_ITEM_FOREGROUND = "foreground";
	public static final String BOOK_ITEM_DOWNLOAD_STATUS = "status";// 书籍下载状态，含开始、停止、完毕、等待等
	public static final String BOOK_ITEM_SELECTED = "isSelected";// 是否被选中
	public static final String BOOK_ITEM_CHECKBOX = "checkbox";
	public static final String BOOK_ITEM_ORDER = "order";

	/**
	 * AUTHOR here and AUTHOR_TAG further down hold the same text, "author". Changing one does not
	 * change the other.
	 */
	public static final String AUTHOR = "author";
	public static final String BID = "bid";
	public static final String BNAME = "bname";
	public static final String BOOK_IMG = "book_img";
	public static final int SHELF_BOOK_NUMBER = 9;
	/**
	 * Position codes 0 to 3. FIRST_AND_LAST (3) is the bitwise OR of FIRST (1) and LAST (2), so
	 * keep these values if any code tests the two bits separately.
	 */
	public static final int BOOK_POSITION_NORMAL = 0;
	public static final int BOOK_POSITION_FIRST = 1;
	public static final int BOOK_POSITION_LAST = 2;
	public static final int BOOK_POSITION_FIRST_AND_LAST = 3;

	/**
	 * Keys for Parcelable extras. Readers must use the same key as writers, or the lookup yields
	 * nothing.
	 */
	public static final String PARCELABLE_KEY_BOOK = "parcelable_data_book";
	public static final String PARCELABLE_KEY_LIST = "data_parcelable_list";
	public static final String PARCELABLE_KEY_ITEM = "parcelable_data_item";
    public static final String CLOUD_DOWNLOAD_LIST_KEY = "cloud_download_list_key";

	public static final int TOTAL_SHELF_NUMBER = 15;//书架最大容量
	public static final int BOOK_DETAILS_DOWNLOAD_IMAGE = 1; // donwload cover for book details page

	/**
	 * An int request code. Activity request codes must fit in the low 16 bits, and 1010 does.
	 */
	public static final int LOGIN_REQUESTCODE = 1010;
	/**
	 * Account page addresses used as-is with no placeholders. XURL at the bottom of the class
	 * repeats URL_LOGIN's value as a separate constant.
	 */
	public static final String URL_LOGIN = "http://reg.portal.example/logins.jsp";
	public static final String URL_REGISTER_PATH = "http://reg.portal.example/reg/reg_mob2.jsp?product=newsclient";
	public static final String URL_FORGETPASSWORD_PATH = "http://reg.portal.example/reg/reg_mob2_retake_pw.jsp";
	public static final String ACCOUNT_KEY = "account";
	public static final String REGISTER_RESULTS_KEY = "register_results";
	public static final String REGISTER_USERNAME_KEY = "username";
	public static final String REGISTER_PASSWORD_KEY = "password";
	public static final String URL_FEEDBACK_PATH = "http://mobile.portal.example/bbs/bbs_news/3g/feedback.do";

	public static final String IP_TAG = "ip";
	public static final String USERID_TAG = "userid";
	public static final String USERNAME_TAG = "u";
	public static final String PI_TAG = "pi";
	public static final String NICKNAME_TAG = "nickname";
	public static final String CODE_TAG = "code";
	public static final String ERRMSG_TAG = "errMsg";

	/**
	 * Field-name tags for comment data. REPLYBOARD_TAG ("replyBoard") and REPLYBOARD
	 * ("replyboard") differ only in letter case, so swapping one for the other changes the name
	 * that is matched.
	 */
	public static final String FLOOR_TAG = "floor";
	public static final String LATEST_COMMENT_MAP = "latestCommentInfo";
	public static final String HOST_COMMENT_MAP = "hotCommentInfo";
	public static final String TIES_TAG = "ties";
	public static final String HOTPOSTS_TAG = "hotPosts";
	public static final String NEWPOSTS_TAG = "newPosts";
	public static final String QUOTE_TAG = "quote";
	public static final String TIME_TAG = "t";
	public static final String AUTHOR_TAG = "author";
	public static final String VOTE_TAG = "v";
	public static final String TID_NAME = "tid_name";
	public static final String TITLE_TAG = "title";
	public static final String TID = "tid";
	public static final String PRCOUNT_TAG = "prcount";
	public static final String PTCOUNT_TAG = "ptcount";
	public static final String DOCID_TAG = "docid";
	public static final String THREADID_TAG = "threadid";
	public static final String BOARDID_TAG = "bi";
	public static final String BODY_TAG = "body";
	public static final String TAG = "tag";
	public static final String REPLYID = "replyid";
	public static final String POSTID_TAG = "postid";
	public static final String HIDDENAME_TAG = "hidename";
	public static final String REPLYCOUNT_TAG = "replyCount";
	public static final String REPLYBOARD_TAG = "replyBoard";
	
	public static final String NON_TAG="NON";
	public static final String REPLYBOARD="replyboard";
	public static final String URL_HOT_WORD = "http://book.portal.example/special/sp/bookapp_hot_keywords.html";
	/**
	 * Template with two %s placeholders, filled in order. For example, String.format(URL_BOOK_WEB,
	 * a, b) puts a in the first path segment and b before ".html".
	 */
	public static final String URL_BOOK_WEB = "http://data.book.portal.example/book/home/%s/%s.html";
	public static final String URL_BASE = "http://c.mobile.portal.example";
	public static final String URL_HEADLINE = "http://c.mobile.portal.example/v/headline.html";
	public static final String URL_CATEGORY_OPTIONS = "http://c.mobile.portal.example/v/%s/options.html";
	/**
	 * Template with six %s placeholders: one directory segment, then three dash-joined values,
	 * then two more dash-joined values. Passing fewer than six arguments makes String.format throw
	 * MissingFormatArgumentException.
	 */
	public static final String URL_CATEGORY_SEARCH_LIST = "http://c.mobile.portal.example/v/%s/list/%s-%s-%s/%s-%s.html";
	public static final String URL_GET_BOOK_DETAIL = "http://c.mobile.portal.example/book/detail/%s.html";
	/**
	 * One %s placeholder, placed before the ".zip" suffix.
	 */
	public static final String URL_DOWNLOAD_BOOK = "http://files.static.example/book/free/%s.zip";
	/**
	 * Addresses ending in a slash have no placeholders. Any parameters must be appended or sent
	 * separately, not formatted in.
	 */
	public static final String URL_DOWNLOAD_STATISTICS = "http://c.mobile.portal.example/book/stat/download/";
    public static final String URL_VIDEO_DETAIL = "http://c.mobile.portal.example/v/detail/%s.html";
    public static final String URL_PUSH = "http://p.mobile.portal.example/push/reader/lastid=%s";
	public static final String URL_GET_COMMENT_COUNTS = "http://comment.api.portal.example/api/json/thread/total/%s/%s";
	public static final String URL_POST_COMMENT = "http://comment.api.portal.example/api/jsonp/post/insert";
	public static final String URL_VOTE_COMMENT_UP = "http://comment.api.portal.example/api/reply/upvote/";
	public static final String Register_Url = "http://c.mobile.portal.example/urs/reg";	
	public static final String URL_HOT_COMMENTS_URL = "http://comment.api.portal.example/api/json/post/list/hot/";
	public static final String URL_LATEST_COMMENTS_URL = "http://comment.api.portal.example/api/json/post/list/normal/";
	public static final String URL_ONEBUILDING_URL = "http://comment.api.portal.example/api/json/post/load/";
	public static final String URL_WEB_ONE_COMMENT = "http://comment.book.portal.example/%s/%s/%s.html";
	public static final String URL_WEB_ALL_COMMENTS = "http://comment.book.portal.example/%s/%s.html";
	/**
	 * Three %s placeholders: a path segment, then two values joined by a dash.
	 */
	public static final String URL_CLOUD_GET_BOOK = "http://c.mobile.portal.example/book/user/books/%s/%s-%s.html";
	public static final String URL_CLOUD_GET_BOOKMARK = "http://c.mobile.portal.example/book/user/marks/%s/%s.html";
	public static final String URL_CLOUD_ADD_BOOK = "http://c.mobile.portal.example/book/user/books/add/";
	public static final String URL_CLOUD_UPDATE_PROGRESS = "http://c.mobile.portal.example/book/user/books/update/";
	public static final String URL_CLOUD_ADD_BOOKMARK = "http://c.mobile.portal.example/book/user/marks/add/";
	public static final String URL_CLOUD_DELETE_BOOKMARK = "http://c.mobile.portal.example/book/user/marks/del/";
	public static final String URL_CLOUD_DELETE_BOOK = "http://c.mobile.portal.example/book/user/books/del/";
	public static final String URL_CLOUD_BATCH_UPDATE_PROGRESS = "http://c.mobile.portal.example/book/user/books/batchupdate/";
	public static final String URL_GET_BOOK_RANK = "http://c.mobile.portal.example/book/rank/%s/%s-%s.html";
	public static final String URL_HOT_TV = "http://c.mobile.portal.example/v/tv/hot/0-10.html";
	public static final String URL_HOT_FILM ="http://c.mobile.portal.example/v/film/hot/0-10.html";
	public static final String URL_GET_BOOK_CATEGORY ="http://c.mobile.portal.example/book/category/%s/cover.html";
	public static final String URL_GET_BOOK_CATEGORY_DETAIL ="http://c.mobile.portal.example/book/category/list/%s/%s-%s.html";
	/**
	 * The last two placeholders are %d, so they need an integer type (Integer, Long and similar).
	 * Passing Strings there throws IllegalFormatConversionException. URL_GET_PLAY_RECORD has the
	 * same layout.
	 */
	public static final String URL_GET_SUBSCRIBE = "http://c.mobile.portal.example/v/user/subscribe/my/%s/%d-%d.html";
    public static final String URL_ADD_SUBSCRIBE = "http://c.mobile.portal.example/v/user/subscribe/";
    public static final String URL_DELETE_SUBSCRIBE = "http://c.mobile.portal.example/v/user/unsubscribe/";
    public static final String URL_GET_PLAY_RECORD = "http://c.mobile.portal.example/v/user/playrecord/my/%s/%d-%d.html";
    public static final String URL_ADD_PLAY_RECORD = "http://c.mobile.portal.example/v/playrecord/add/";
    public static final String URL_DELETE_PLAY_RECORD = "http://c.mobile.portal.example/v/user/playrecord/clear/";
    /**
     * The two %s placeholders sit next to each other with no separator. For example, arguments "x"
     * and "1" produce "...bookapp_tab_x1.html".
     */
    public static final String URL_GET_BOOK_RECOMMEND = "http://book.portal.example/special/sp/bookapp_tab_%s%s.html";
	public static final String URL_SEARCH_SUBMIT = "http://c.mobile.portal.example/book/search/%s/%s.html";
	/**
	 * The query and paging values are inserted as-is. Any URL encoding of the query has to happen
	 * before formatting.
	 */
	public static final String URL_SEARCH_WEIBO = "http://api.t.portal.example/1/statuses/search.json?q=%s&page=%s&per_page=%s";
	/**
	 * 分享微博接口
	 */
	public static final String SHARE_TO_MICROBLOG = "http://api.t.portal.example/statuses/update.json";
	/**
	 * Evaluated once, when the class is initialised. Every directory constant built from it ends
	 * in "/", so a file name can be appended directly. FILE_DIR_BOOK_TXT, for example, resolves to
	 * the base path followed by "book/txt/".
	 */
	public static final String FILE_SDCARD_BASE = Environment.getExternalStorageDirectory().toString() + "/netease/book/";
	/**
	 * Bare file names, not prefixed with FILE_SDCARD_BASE.
	 */
	public static final String FILE_DIR_BOOK_IMG_DEFAULT = "simple_default_cover.png" ;
	public static final String FILE_DIR_BOOK_IMG_NULL = "transparent.png" ;
	public static final String FILE_TMP_IMG = FILE_SDCARD_BASE + "netease_temp_pic/";
	public static final String FILE_DIR_BOOK_IMG = FILE_SDCARD_BASE + "book_pic/";
	public static final String FILE_DIR_BOOK = FILE_SDCARD_BASE+"book/";
	public static final String FILE_DIR_BOOK_TXT = FILE_DIR_BOOK+"txt/";
	public static final String FILE_DIR_BOOK_COMIC = FILE_DIR_BOOK+"comic/";
	
	public static final String B_TAG = "b";
	public static final String F_TAG = "f";
	public static final String L_TAG = "l";
	public static final String P_TAG = "p";
	public static final String BOA_TAG = "board";

	public static final String FIRST_OPEN_APP = "first_open_app";
	public static final String SHOW_GUIDE = "show_guide";
	public static final String SHOW_SOFTINPUT = "show_softinput";

	public static final String IS_PUSHING = "is_pushing";
	public static final String IS_MERGED = "is_merged";
	public static final String IS_NEED_MERGE = "need_merge_info";
	public static final int TOTAL_SCORE_CONSTANT = 10;
	/**
	 * Holds HTML anchor markup with escaped quotes. It reads correctly only where the text is
	 * treated as HTML.
	 */
	public static final String CLIENT_SOURCE = "<a href=\"http://m.portal.example/\">示例影视Android版</a>";
	public static final String NOTICEURL = "http://m.portal.example/special/book/notice_android.html";
	/*
	 * 评论bookIntro限制字数
	 */
	public static final int BOOKINTRO_TEXT_COUNT = 50;
	/*
	 * 评论隐藏
	 */
	public static final int HIDE_CONDITION_NUMS = 10;                                                                    
	public static final int PERTIME_SHOW_COMMENT_NUMS = 10;
	public static final int HIDE_TOP_NUM = 2;
	public static final int HIDE_BOTTOM_NUM = 2;
	/*
	 * 热门评论
	 */
	public static final int HOT_COMMENT_NUMS = 5;
	public static final int LATEST_COMMENT_NUMS = 10;
	/*
	 * weibo share menu
	 */
	public static final String SHARE_DOWNLOAD_URL_KEY = "share_download_url_key";
	/**
	 * Bundle keys that ShareUtils.share fills with the name and link before starting the edit
	 * screen. WEIBO_COMMENT_KEY_QUERY is likewise the extra key ShareUtils.weiboComments puts the
	 * name under.
	 */
	public static final String SHARE_NAME_KEY = "share_name_key";
	/*
	 * weibo comment query
	 */
	public static final String WEIBO_COMMENT_KEY_QUERY = "weibo_comment_key_query";
	/*
	 * start bookdetails activity
	 */
	public static final String BOOKDETAILS_KEY_URL = "bookdetails_key_url";
    public static final String IMG_URL_PREFEX = "";
	// 点击“我的影院”进入“下载专区”
	public static final String ACTIVITY_KEY_DOWNLOAD = "activity_key_download";
	/**
	 * ACTIVITY_VALUE_DOWNLOAD (0) and ACTIVITY_TYPE_PERSONAL_CENTER (10) are distinct values, so a
	 * reader can tell which of the two keys' meanings was sent.
	 */
	public static final int ACTIVITY_VALUE_DOWNLOAD = 0;
	// 点击“我的影院”进入“个人中心”（需判断是否登录）
	public static final String ACTIVITY_KEY_PERSONAL_CENTER = "activity_key_personal_center";
	public static final int ACTIVITY_TYPE_PERSONAL_CENTER = 10;
	
	public static final String XURL = "http://reg.portal.example/logins.jsp";
}
