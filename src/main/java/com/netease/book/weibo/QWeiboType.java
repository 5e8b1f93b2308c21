/*
 * Two nested enums: a result format (XML or JSON) and a page position (first, next or last).
 */
package com.netease.book.weibo;

public class QWeiboType {
    public enum ResultType{
        ResultType_Xml,
        ResultType_Json
    }
    
    public enum PageFlag{
        PageFlag_First,
        PageFlag_Next,
        PageFlag_Last
    }
}
