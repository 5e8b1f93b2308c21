/*
 * Lays out a whole UTF-8 text book held in memory as pages of wrapped lines, and every position it
 * uses is a character index into the shared static buffer. openbook loads the text. getLineCount
 * works out lines per page and characters per line from the view size and font. getNewPage,
 * nextPage and prePage then move the window mMbBufBegin..mMbBufEnd and fill mLines through
 * pageDown, which calls layoutLine. pageUp walks backwards by laying out whole paragraphs again,
 * so a backward turn breaks lines the same way a forward one does. After each move, the section
 * name is found from where the "###" titles sit in the text.
 */
package com.netease.book.util;

import android.content.res.Resources;
import android.graphics.Paint;

import com.netease.book.model.Book;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文本分页：整本txt读入内存，按屏幕宽高和字号把文字排成行和页。位置都是字符下标。
 */
public class BookPageFactory {

    /** 整本书的文字 */
    public static StringBuffer mSBuffer = new StringBuffer();

    /** 整本书的字符数 */
    public static int mBufferLen;

    /** 章节名显示的最大长度 */
    public static int SECTION_NAME_MAX_LENGTH = 15;

    /** 章节标题在正文中的前缀 */
    private static final String SECTION_MARK = "###";

    /** 书签、进度文字截取的长度 */
    private static final int MARK_CONTENT_LENGTH = 30;

    /** 可选字号（像素） */
    private static final int[] FONT_SIZES = { 16, 20, 25, 30, 36, 42 };

    /**
     * Index into FONT_SIZES, so the starting size is 25 px.
     */
    private static final int DEFAULT_FONT_INDEX = 2;

    /** 左右留白，上下留给书名、进度和章节名（dp，与book_page布局的留白相当） */
    private static final int MARGIN_WIDTH = 18;

    private static final int MARGIN_HEIGHT = 40;

    private int mWidth;

    private int mHeight;

    private float mDensity;

    /**
     * Character index where the current page starts.
     */
    private int mMbBufBegin = 0;

    /**
     * Character index just past the current page, which is also where the next page starts.
     */
    private int mMbBufEnd = 0;

    /**
     * Counts page turns: it goes up by one per nextPage and down by one per prePage, never below
     * 0.
     */
    private int mCurrentPage = 0;

    private boolean mIsFirstPage = true;

    private boolean mIsLastPage = false;

    private int mFontIndex = DEFAULT_FONT_INDEX;

    private int mFontSize = FONT_SIZES[DEFAULT_FONT_INDEX];

    /**
     * Lines per page and estimated characters per line, both set by getLineCount and both at least
     * 1.
     */
    private int mLineCount;

    private int mSize;

    private String mSectionName;

    private List<Book.Section> mSectionList;

    /**
     * Parallel to mSectionList: each entry is the index of that section's "###" title, or -1.
     */
    private int[] mSectionBegins;

    /**
     * Lines of the current page as laid out by pageDown, with '\n' and '\r' already removed.
     */
    private List<String> mLines = new ArrayList<String>();

    private Paint mPaint;

    public BookPageFactory(int width, int height) {
        mWidth = width;
        mHeight = height;
        mDensity = Resources.getSystem().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(mFontSize);
        // Must come after the paint is created, since it measures text with mPaint.
        getLineCount();
    }

    /**
     * 读入整本书（UTF-8）
     */
    public void openbook(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        // The whole file is decoded at once, so a multi-byte character is never split across
        // buffer reads. A leading byte order mark is then dropped so it does not count as text.
        mSBuffer = new StringBuffer(out.toString("UTF-8"));
        if (mSBuffer.length() > 0 && mSBuffer.charAt(0) == '\uFEFF') {
            mSBuffer.deleteCharAt(0);
        }
        mBufferLen = mSBuffer.length();
        // The page window and lines are reset to the start; mCurrentPage and the section list are
        // left as they are.
        mMbBufBegin = 0;
        mMbBufEnd = 0;
        mLines.clear();
    }

    /**
     * 重新计算每页行数和每行字数
     */
    public int getLineCount() {
        mPaint.setTextSize(mFontSize);
        // 行高与阅读页TextView一致：字体行距加上字号一半的额外行距
        float lineHeight = Math.max(mPaint.getFontSpacing(), mFontSize) + (int) (mFontSize * 0.5);
        // Example: height 1280 at density 2 leaves 1280 - 160 = 1120 px. With size 25 and a font
        // spacing of 29, a line takes 29 + 12 = 41 px, giving 27 lines.
        mLineCount = Math.max(1, (int) ((mHeight - MARGIN_HEIGHT * 2 * mDensity) / lineHeight));
        // Based on the width of one CJK character, so it is only an estimate: wrapping itself
        // measures each character in layoutLine.
        mSize = Math.max(1, (int) (getVisibleWidth() / mPaint.measureText("中")));
        return mLineCount;
    }

    private float getVisibleWidth() {
        return mWidth - MARGIN_WIDTH * 2 * mDensity;
    }

    /**
     * 从pos排一行，line不为空时放入该行文字，返回下一行的起点
     */
    private int layoutLine(int pos, StringBuilder line) {
        float width = 0;
        int count = 0;
        // A '\n' ends the line and is consumed, and '\r' takes no width. A line always takes at
        // least one character, even one wider than the view, so the loop always moves forward.
        while (pos < mBufferLen) {
            char c = mSBuffer.charAt(pos);
            if (c == '\n') {
                pos++;
                break;
            }
            if (c != '\r') {
                float w = mPaint.measureText(mSBuffer, pos, pos + 1);
                if (count > 0 && width + w > getVisibleWidth()) {
                    break;
                }
                width += w;
                count++;
                if (line != null) {
                    line.append(c);
                }
            }
            pos++;
        }
        return pos;
    }

    /**
     * 从mMbBufEnd向后排满一页
     */
    private void pageDown() {
        mLines.clear();
        int pos = mMbBufEnd;
        // Near the end of the text the page gets fewer lines. When mMbBufEnd is already at the
        // end, mLines stays empty.
        while (mLines.size() < mLineCount && pos < mBufferLen) {
            StringBuilder line = new StringBuilder();
            pos = layoutLine(pos, line);
            mLines.add(line.toString());
        }
        mMbBufEnd = pos;
    }

    /**
     * 从mMbBufBegin往前数一页的行数，得到上一页的起点
     */
    private void pageUp() {
        int pos = mMbBufBegin;
        int count = 0;
        while (count < mLineCount && pos > 0) {
            // 所在段落从头排，保证与向后翻页的断行相同
            int paraStart = pos >= 2 ? mSBuffer.lastIndexOf("\n", pos - 2) + 1 : 0;
            List<Integer> starts = new ArrayList<Integer>();
            int p = paraStart;
            while (p < pos) {
                starts.add(p);
                p = layoutLine(p, null);
            }
            // Takes line starts from the back until a page's worth has been counted. Example: with
            // 3 lines per page and 5 starts before pos, mMbBufBegin becomes starts[2].
            for (int i = starts.size() - 1; i >= 0 && count < mLineCount; i--) {
                mMbBufBegin = starts.get(i);
                count++;
            }
            pos = paraStart;
        }
        // Reaching the start of the text with less than a page counted snaps back to the very
        // first character.
        if (count < mLineCount) {
            mMbBufBegin = 0;
        }
    }

    /**
     * 从mMbBufBegin排出当前页
     */
    public void getNewPage() throws IOException {
        if (mMbBufBegin < 0) {
            mMbBufBegin = 0;
        }
        if (mMbBufBegin > mBufferLen) {
            mMbBufBegin = mBufferLen;
        }
        // Lays out again from the same first character, which keeps the reading place after a font
        // change.
        mMbBufEnd = mMbBufBegin;
        pageDown();
        updateSectionName();
    }

    public void nextPage() throws IOException {
        mIsFirstPage = false;
        // At the end of the text only the flag changes; the page and the counter stay as they are.
        if (mMbBufEnd >= mBufferLen) {
            mIsLastPage = true;
            return;
        }
        mIsLastPage = false;
        mMbBufBegin = mMbBufEnd;
        pageDown();
        mCurrentPage++;
        updateSectionName();
    }

    public void prePage() throws IOException {
        mIsLastPage = false;
        if (mMbBufBegin <= 0) {
            mMbBufBegin = 0;
            mIsFirstPage = true;
            return;
        }
        mIsFirstPage = false;
        // pageUp only finds the new start; pageDown then fills mLines and mMbBufEnd from it.
        pageUp();
        mMbBufEnd = mMbBufBegin;
        pageDown();
        if (mCurrentPage > 0) {
            mCurrentPage--;
        }
        updateSectionName();
    }

    public boolean isfirstPage() {
        return mIsFirstPage;
    }

    public boolean islastPage() {
        return mIsLastPage;
    }

    /**
     * 当前页的文字，按排好的行换行
     */
    public String getContent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mLines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(mLines.get(i));
        }
        // Section titles are shown without their "###" prefix.
        return sb.toString().replace(SECTION_MARK, "");
    }

    /**
     * 当前页开头的一小段文字，用作书签内容和进度说明
     */
    public String getContentByMark() {
        int begin = Math.max(0, Math.min(mMbBufBegin, mBufferLen));
        // Takes up to 30 characters from the page start, with line breaks turned into spaces and
        // the result trimmed.
        int end = Math.min(begin + MARK_CONTENT_LENGTH, mBufferLen);
        return mSBuffer.substring(begin, end).replace(SECTION_MARK, "")
                .replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * 阅读进度，如"12.5%"，最后一页为"100.0%"
     */
    public String getReadPercent() {
        float percent;
        if (mMbBufEnd >= mBufferLen) {
            percent = 100f;
        } else {
            // Truncates to one decimal. Example: begin 1234 of 10000 gives 1234 * 1000 / 10000 =
            // 1234, shown as 12.3.
            percent = (int) ((float) mMbBufBegin * 1000 / mBufferLen) / 10f;
        }
        return String.format(Locale.US, "%.1f%%", percent);
    }

    public void setBookList(List<Book.Section> list) {
        mSectionList = list;
        mSectionBegins = findSectionBegins(list);
    }

    /**
     * 章节标题"###章节名"在正文中的位置，找不到为-1
     */
    private int[] findSectionBegins(List<Book.Section> list) {
        int[] begins = new int[list == null ? 0 : list.size()];
        int from = 0;
        for (int i = 0; i < begins.length; i++) {
            // Each search starts one past the previous hit, so titles are matched in list order. A
            // title that is not found leaves the search start where it was.
            begins[i] = mSBuffer.indexOf(SECTION_MARK + list.get(i).getSectionName(), from);
            if (begins[i] >= 0) {
                from = begins[i] + 1;
            }
        }
        return begins;
    }

    /**
     * begin处（含）之前最后一个章节标题的章节名，没有则为""
     */
    public String getSectionNameWithBufBegin(List<Book.Section> list, int begin) {
        // Reuses the cached positions only for the very list instance passed to setBookList.
        int[] begins = (list == mSectionList && mSectionBegins != null) ? mSectionBegins : findSectionBegins(list);
        String name = "";
        int last = -1;
        for (int i = 0; i < begins.length; i++) {
            // Keeps the title closest before begin. When two entries share a position, the later
            // one in the list wins.
            if (begins[i] >= 0 && begins[i] <= begin && begins[i] >= last) {
                last = begins[i];
                name = list.get(i).getSectionName();
            }
        }
        return name;
    }

    private void updateSectionName() {
        if (mSectionList == null) {
            return;
        }
        String name = getSectionNameWithBufBegin(mSectionList, mMbBufBegin);
        // When no title comes before the page, the last shown name is kept. Longer names are cut
        // to 15 characters.
        if (name != null && name.length() > 0) {
            if (name.length() > SECTION_NAME_MAX_LENGTH) {
                name = name.substring(0, SECTION_NAME_MAX_LENGTH);
            }
            mSectionName = name;
        }
    }

    public int increasefontSize() throws IOException {
        if (mFontIndex < FONT_SIZES.length - 1) {
            mFontIndex++;
        }
        // Lays out again even when the size is already at its limit.
        changeFontSize();
        return mFontIndex;
    }

    public int decreaseFontSize() throws IOException {
        if (mFontIndex > 0) {
            mFontIndex--;
        }
        changeFontSize();
        return mFontIndex;
    }

    private void changeFontSize() throws IOException {
        mFontSize = FONT_SIZES[mFontIndex];
        // Lines per page must be recomputed before the page is laid out again.
        getLineCount();
        getNewPage();
    }

    public int getFontSizeLength() {
        return FONT_SIZES.length;
    }

    public int getMinFontSize() {
        return FONT_SIZES[0];
    }

    public int getMaxFontSize() {
        return FONT_SIZES[FONT_SIZES.length - 1];
    }

    public int getMfontSize() {
        return mFontSize;
    }

    /**
     * 设为最接近的可选字号
     */
    public void setMfontSize(int fontSize) {
        int index = 0;
        for (int i = 1; i < FONT_SIZES.length; i++) {
            // Strict comparison, so on a tie the smaller size wins: 18 gives 16, not 20. Only the
            // size and paint change here; line and page figures come from the next getLineCount
            // call.
            if (Math.abs(FONT_SIZES[i] - fontSize) < Math.abs(FONT_SIZES[index] - fontSize)) {
                index = i;
            }
        }
        mFontIndex = index;
        mFontSize = FONT_SIZES[index];
        mPaint.setTextSize(mFontSize);
    }

    public int getmLineCount() {
        return mLineCount;
    }

    public int getmSize() {
        return mSize;
    }

    public int getmMbBufBegin() {
        return mMbBufBegin;
    }

    public void setmMbBufBegin(int mbBufBegin) {
        mMbBufBegin = mbBufBegin;
    }

    public void setmMbBufEnd(int mbBufEnd) {
        mMbBufEnd = mbBufEnd;
    }

    public int getmBufferLen() {
        return mBufferLen;
    }

    public int getmCurrentPage() {
        return mCurrentPage;
    }

    public void setmCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    public String getmSectionName() {
        return mSectionName;
    }

    public void setmSectionName(String sectionName) {
        mSectionName = sectionName;
    }
}
