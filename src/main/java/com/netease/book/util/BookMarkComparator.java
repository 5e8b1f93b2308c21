/*
 * Orders bookmarks by getReadDate() converted with Long.valueOf, smaller values first, equal
 * values giving 0.
 */
package com.netease.book.util;

import com.netease.book.model.BookMark;

import java.util.Comparator;

public class BookMarkComparator implements Comparator<BookMark> {

    @Override
    public int compare(BookMark object1, BookMark object2) {
        long ltime = Long.valueOf(object1.getReadDate());
        long ctime = Long.valueOf(object2.getReadDate());
        return (ltime > ctime ? 1 : (ltime < ctime ? -1 : 0));
    }

}
