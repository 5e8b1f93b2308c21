package com.netease.book.task;

/**
 * 请求上网Task的类型
 * 
 * 
 */
public final class DataAsyncTask {

    /**
     * 读取Image
     */
    public static final int TASK_IMAGE_LOADING                       = 0x1;
    /**
     * 登录
     */
    public static final int TASK_LOGIN                               = 0x2;
    /**
     * 分享给微博
     */
    public static final int TASK_SHARE_TO_WEIBO                      = 0x3;

    /**
     * 页首加载
     */
    public static final int TASK_ONE_WHOLE_BUILDING                 = 0x4;

    /**
     * 发表评论
     */
    public static final int TASK_POST_COMMENT                        = 0x5;

    /**
     * 获得最近一条评论
     */
    public static final int TASK_GET_LATEST_COMMENT_CONTENT           = 0x6;

    /**
     * 获得书籍等详细信息
     */
    public static final int TASK_GET_BOOK_DETAILS                    = 0x7;
    /**
     * 获得书籍图片详细信息
     */
    public static final int TASK_GET_BOOK_DETAILS_IMAGE              = 0x8;
    /**
     * 获得榜单首页信息
     */
    public static final int TASK_GET_BOOK_RANK                       = 0x9;
    /**
     * 获得榜单首页更多信息
     */
    public static final int TASK_GET_BOOK_RANK_MORE                  = 0xa;
    /**
     * 获得编辑推荐的信息
     */
    public static final int TASK_GET_BOOK_RECOMMEND                  = 0xb;
    /**
     * 获得编辑推更多荐的信息
     */
    public static final int TASK_GET_BOOK_RECOMMEND_MORE             = 0xc;
    /**
     * 获得分类的信息
     */
    public static final int TASK_GET_BOOK_CATEGORY                   = 0xd;
    /**
     * 获得某一类下面的所有的书籍
     */
    public static final int TASK_GET_BOOK_CATEGORYLIST               = 0xe;
    /**
     * 获得某一类下面的更多所有的书籍
     */
    public static final int TASK_GET_BOOK_CATEGORYLIST_MORE               = 0xf;
    /**
     * 搜索
     */
    public static final int TASK_ONLINE_SEARCH                       = 0x10;

    /**
     * 搜索更多
     */
    public static final int TASK_ONLINE_SEARCH_MORE                  = 0x11;

    /**
     * 获得微博评论
     */
    public static final int TASK_GET_WEIBO_COMMENT                   = 0x12;

    /**
     * 获得更多微博评论
     */
    public static final int TASK_GET_WEIBO_COMMENT_MORE              = 0x13;

    /**
     * 获得微博首页
     */
    public static final int TASK_GET_WEIBO_FIRST                     = 0x14;

    /**
     * 云同步，添加书籍
     */
    public static final int TASK_CLOUD_TYPE_ADD                      = 0x15;
    /**
     * 云同步，删除书籍
     */
    public static final int TASK_CLOUD_TYPE_DELETE                   = 0x16;
    /**
     * 云同步，获取云端书架书籍
     */
    public static final int TASK_CLOUD_TYPE_GET                      = 0x17;
    /**
     * 云同步，更新阅读进度
     */
    public static final int TASK_CLOUD_TYPE_UPDATE_PROGRESS          = 0x18;
    /**
     * 云同步，添加书签
     */
    public static final int TASK_CLOUD_TYPE_ADD_BOOKMARK             = 0x19;
    /**
     * 云同步，删除单个书签
     */
    public static final int TASK_CLOUD_TYPE_DELETE_BOOKMARK_SINGLE   = 0x1a;
    /**
     * 云同步，删除多个书签
     */
    public static final int TASK_CLOUD_TYPE_DELETE_BOOKMARK_BATCH    = 0x1b;

    /**
     * 获取评论数目
     */
    public static final int TASK_GET_COMMENTS_NUM                    = 0x1e;
    /**
     * 获取搜索关键词
     */
    public static final int TASK_GET_HOT_WORD                        = 0x1f;

    /**
     * 获取档期热评
     */
    public static final int TASK_GETCOMMENT_COUNTS                   = 0x20;

    /**
     * 发送反馈
     */
    public static final int TASK_POST_FEEDBACK                       = 0x22;

    /**
     * 获取评论内容
     */
    public static final int TASK_GET_COMMENT_CONTENT                  = 0x21;
    /** 清理书籍缓存 */
    public static final int TASK_CLEAR_MEMORY                        = 0x23;

    /**
     * 检测升级
     */
    public static final int TASK_CHECK_SOFTWARE_UPDATE               = 0x24;
}
