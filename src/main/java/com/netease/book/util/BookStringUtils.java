package com.netease.book.util;

import android.text.Html;
import android.util.Base64;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BookStringUtils {

    private static final String UTF_8 = "utf-8";

    /**
     * The user name as it goes into the cloud addresses and the userid field: URL-safe Base64 of
     * its UTF-8 bytes, one line, no padding, so the same text fits a path segment and a form
     * field ("user@163.com" gives "dXNlckAxNjMuY29t"). Null stays null.
     */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        return Base64.encodeToString(s.getBytes(Charset.forName(UTF_8)),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Plain Base64 of the string's bytes in charset, on one line.
     */
    public static String base64Encode(String s, String charset) {
        // An unknown charset name makes Charset.forName throw, and a null s throws
        // NullPointerException, unlike encode.
        return Base64.encodeToString(s.getBytes(Charset.forName(charset)), Base64.NO_WRAP);
    }

    /**
     * Turns HTML entities (and markup) into plain text, e.g. "&lt;&#8226;&gt;" gives "<•>". Null
     * stays null.
     */
    public static String htmlDecoder(String s) {
        if (s == null) {
            return null;
        }
        return Html.fromHtml(s).toString();
    }

    /**
     * A comment time "yyyy-MM-dd HH:mm:ss" shown as "MM-dd HH:mm"; any other text is returned as
     * it is.
     */
    public static String getDate(String time) {
        if (time == null) {
            return null;
        }
        try {
            // Locale.US fixes ASCII digits for any device locale. SimpleDateFormat is lenient by
            // default, so out-of-range fields roll over. parse reads only a leading match, so text
            // after the seconds is dropped instead of failing.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
            return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
        } catch (ParseException e) {
            return time;
        }
    }
}
