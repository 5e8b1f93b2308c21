/*
 * Shows adapter items as a grid split into pages, one PageGrid child per page, placed side by side
 * horizontally or stacked vertically, and moves between them by scrolling this view. setAdapter,
 * the data-set observer and row or column changes clear mBlockLayouts and request layout. The next
 * onLayout then rebuilds the pages and fills the current one with item views. Touch goes through a
 * GestureDetector whose callbacks drag the pages, while ScrollRunnable animates snaps to a whole
 * page. Only the one or two pages under the viewport (mLeftScreen, mRightScreen) hold item views;
 * the others give theirs to the shared RecycleBin. drawScreens paints those pages with the chosen
 * transition style.
 */
package com.netease.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.adapter.LocalShelfAdapter;

import java.util.ArrayList;

/**
 * The grid is its own gesture listener, so the GestureDetector built in initWorkspace calls back
 * into onDown, onScroll, onFling, onShowPress, onSingleTapUp and onLongPress below. As touch-mode
 * listener it clears the key selection whenever touch mode begins.
 */
public class SlidePageGrid extends AdapterView<BaseAdapter> implements
        GestureDetector.OnGestureListener, ViewTreeObserver.OnTouchModeChangeListener {

    /**
     * trackMotionScroll stores RIGHT in mMoveDirection when the scroll offset grows and LEFT when
     * it shrinks; drawScreens uses that to decide which page is leaving.
     */
    public static final int                        MOVE_DIRECTION_LEFT           = -1;
    public static final int                        MOVE_DIRECTION_RIGHT          = 1;
    public static final int                        MOVE_DIRECTION                = 0;

    /**
     * Accepted by updateDrawScreenStyle, which turns any other value into CLASSIC; CLASSIC draws
     * the visible pages as they are laid out, with no transition effect.
     */
    public static final int                        SCREEN_DRAW_STYLE_CLASSIC     = 1;
    public static final int                        SCREEN_DRAW_STYLE_FADE_IN_OUT = 2;
    public static final int                        SCREEN_DRAW_STYLE_TURN_TABLE  = 3;
    public static final int                        SCREEN_DRAW_STYLE_ZOOM_IN_OUT = 4;
    public static final int                        SCREEN_DRAW_STYLE_TENSILE     = 5;
    public static final int                        SCREEN_DRAW_STYLE_SQUARE      = 6;

    public static final int                        INVALID_IMAGE                 = -1;
    private int                                    mDrawScreenStyle              = SCREEN_DRAW_STYLE_CLASSIC;

    private static final String                    TAG                           = "NewSlideGridView";
    /**
     * Fling speed, in the pixels per second GestureDetector reports, that onFling must exceed
     * before it moves to a neighbouring page rather than to the nearest page.
     */
    private static final int                       SNAP_VELOCITY                 = 300;

    /**
     * REST means idle; DOWN means a finger touched while idle, so a tap, press or long press may
     * follow; SCROLLING covers both a drag and a running snap animation, and in that state taps
     * and long presses are ignored.
     */
    private static final int                       TOUCH_STATE_REST              = 0;
    private static final int                       TOUCH_STATE_SCROLLING         = 1;
    private static final int                       TOUCH_STATE_DOWN              = 3;

    /**
     * Vibration length in milliseconds, used by performItemLongClick before the long-click
     * listener runs.
     */
    private static final int                       VIBRATE_DURATION              = 35;

    private static final int                       DEFAULT_SCREEN                = 0;
    /**
     * Index of the page the grid rests on or is snapping to, -1 when there are no pages;
     * ScrollRunnable.start sets it to the target before the animation begins, so it can lead the
     * visible scroll position.
     */
    int                                            mCurrentScreen;
    /**
     * Number of pages, computed by getPageCount from the adapter and the rows and columns, or
     * raised by addPage.
     */
    int                                            mTotalScreens;

    private int                                    mTouchState                   = TOUCH_STATE_REST;

    private GestureDetector                        mGestureDetector;

    private Camera                                 mCamera;

    /**
     * Target of the last snap that changed page; endScroll and a touch that interrupts a snap set
     * it back to -1.
     */
    int                                            mNextScreen                   = -1;

    private OnSlidePageGridListener                mListener;

    /**
     * One scrap list shared by all pages; recycleViewFromScreen fills it and obtainView draws from
     * it.
     */
    private final RecycleBin                       mRecycler                     = new RecycleBin();

    /**
     * Absolute adapter position of the key-selected item, or -1 (INVALID_POSITION) when nothing is
     * selected.
     */
    private int                                    mSelectedPosition             = -1;

    private BaseAdapter                            mAdapter;

    /**
     * False means the pages must be rebuilt on the next onLayout, which sets it back to true.
     * While it is false, touch input, taps, long presses and snap animation are ignored.
     */
    public boolean                                 mBlockLayouts;

    /**
     * Adapter count cached at setAdapter, onChanged or addPage; onInvalidated zeroes it, which
     * also makes ScrollRunnable.run stop.
     */
    int                                            mItemCount;

    private AdapterDataSetObserver                 mDataSetObserver;

    /**
     * Item view under the finger from onDown until the gesture ends; removePressedView clears its
     * pressed state and the reference.
     */
    private View                                   mPressedChild;

    protected int                                  mNumColumns;

    protected int                                  mNumRows;

    protected int                                  mPageHorizontalMargin         = 0;
    protected int                                  mPageVerticalMargin           = 0;

    protected int                                  mBackgroundRes;

    /**
     * When true the pages are stacked vertically and every scroll, fling and snap uses Y and the
     * height instead of X and the width.
     */
    private boolean                                mVerticalScroll;

    /**
     * Pending delayed click posted by onSingleTapUp; kept so that a new touch in onDown can cancel
     * it.
     */
    private Runnable                               mClickRunnable;

    private ScrollRunnable                         mScrollRunnable;

    private int                                    mScrollingBounce              = 50;

    private int                                    mMoveDirection;
    
    protected int                                    mPagePaddingBottom            = 0;
    protected int                                    mPagePaddingTop               = 0;
    protected int                                    mPagePaddingLeft              = 0;
    protected int                                    mPagePaddingRight             = 0;

    /**
     * Book and shelf sizes read from XML and handed to each PageGrid, which derives its cell size
     * and spacing from them in onMeasure.
     */
    private int                                    mBookWidth                    = 0;
    private int                                    mBookHeight                   = 0;
    private int                                    mShelfTopHeight               = 0;
    private int                                    mShelfBottomHeight            = 0;
    private int                                    mShelfFloorHeight             = 0;
    private int                                    mToBottomSpace                = 0;

    /**
     * Child indices of the page at the start of the viewport and of the following page when the
     * viewport straddles two; -1 when absent. computePosition refreshes them, and both drawing and
     * item filling look only at these two pages.
     */
    int                                            mLeftScreen                   = -1;
    int                                            mRightScreen                  = -1;

    /**
     * Field initializers run after the AdapterView super constructor, so getContext() already
     * returns the context here.
     */
    private final Vibrator                         mVibrator                     = (Vibrator) getContext()
            .getSystemService(Context.VIBRATOR_SERVICE);

    public SlidePageGrid(Context context) {

        super(context);

        initWorkspace();
    }

    public SlidePageGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttr(context, attrs, defStyle);

        initWorkspace();
    }

    public int getmCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Stores the index without scrolling or clamping; onLayout clamps it to the valid page range
     * on the next full layout.
     */
    public void setmCurrentScreen(int mCurrentScreen) {
        this.mCurrentScreen = mCurrentScreen;
    }

    public int getmTotalScreens() {
        return mTotalScreens;
    }

    /**
     * Stores the count without adding or removing pages; layoutChildren matches the child pages to
     * it on the next full layout.
     */
    public void setmTotalScreens(int mTotalScreens) {
        this.mTotalScreens = mTotalScreens;
    }

    public SlidePageGrid(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor with the list-view default style, then loads
        // the attributes again with no default style; values from that second load replace the
        // first.
        this(context, attrs, android.R.attr.absListViewStyle);
        loadAttr(context, attrs, 0);

        initWorkspace();
    }

    private void loadAttr(Context context, AttributeSet attrs, int defStyle) {

        // Reads the ShelfView styleable; rows and columns default to 3 and every size defaults to
        // 0 pixels when the attribute is missing.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelfView,
                defStyle, 0);
        mBackgroundRes = a.getResourceId(R.styleable.ShelfView_shelfBackground, 0);
        mNumColumns = a.getInteger(R.styleable.ShelfView_numColumns, 3);
        mNumRows = a.getInteger(R.styleable.ShelfView_numRows, 3);
        mPageHorizontalMargin = a.getDimensionPixelSize(R.styleable.ShelfView_horizontalSpacing, 0);
        mPageVerticalMargin = a.getDimensionPixelSize(R.styleable.ShelfView_verticalSpacing, 0);

        mPagePaddingTop = a.getDimensionPixelSize(R.styleable.ShelfView_paddingTop, 0);
        mPagePaddingLeft = a.getDimensionPixelSize(R.styleable.ShelfView_paddingLeft, 0);
        mPagePaddingBottom = a.getDimensionPixelSize(R.styleable.ShelfView_paddingBottom, 0);
        mPagePaddingRight = a.getDimensionPixelSize(R.styleable.ShelfView_paddingRight, 0);

        mBookWidth = a.getDimensionPixelSize(R.styleable.ShelfView_bookWidth, 0);
        mBookHeight = a.getDimensionPixelSize(R.styleable.ShelfView_bookHeight, 0);
        mShelfTopHeight = a.getDimensionPixelSize(R.styleable.ShelfView_shelfTopHeight, 0);
        mShelfBottomHeight = a.getDimensionPixelSize(R.styleable.ShelfView_shelfBottomHeight, 0);
        mShelfFloorHeight = a.getDimensionPixelSize(R.styleable.ShelfView_shelfFloorHeight, 0);
        mToBottomSpace = a.getDimensionPixelSize(R.styleable.ShelfView_toBottomSpace, 0);

        if (a != null)
            a.recycle();
    }

    /**
     * Turns off scroll bars and fading edges, since paging is done by scrollTo and not by a
     * scrolling container, and starts on page 0.
     */
    private void initWorkspace() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);

        // The grid paints nothing of its own, and its background is removed; all pixels come from
        // child pages in dispatchDraw.
        setWillNotDraw(true);
        setAlwaysDrawnWithCacheEnabled(false);
        setBackgroundDrawable(null);

        getViewTreeObserver().addOnTouchModeChangeListener(this);

        mCurrentScreen = DEFAULT_SCREEN;

        // The listener is this view; the null handler makes GestureDetector post its timed events,
        // such as show-press and long-press, on the calling thread's looper.
        mGestureDetector = new GestureDetector(getContext(), this, null);
    }

    /**
     * 
     * 设置监听
     * 
     * @param l
     */
    public void setListener(OnSlidePageGridListener l) {
        mListener = l;
    }

    public void setVerticalScroll(boolean b) {
        this.mVerticalScroll = b;
    }

    /**
     * Clips to the viewport in scrolled coordinates, for example scrollX 960 and width 480 give
     * the clip 960 to 1440, so transition styles that scale, rotate or stretch a page cannot paint
     * outside the visible area.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Draw the pages within the current scroll region
        canvas.save();

        if (mVerticalScroll) {
            int sy = getScrollY();
            canvas.clipRect(0, sy, getWidth(), getHeight() + sy);
        }
        else {
            int sx = getScrollX();
            canvas.clipRect(sx, 0, getWidth() + sx, getHeight());
        }

        drawScreens(canvas);

        canvas.restore();

    }

    /**
     * Works out how far the transition between the two visible pages has gone, as a fraction of
     * the page width, and hands it to the style's drawing method; page-aligned scrolling or the
     * classic style draw plainly.
     */
    void drawScreens(Canvas canvas) {
        long drawingTime = getDrawingTime();
        View leftScreen = null;
        View rightScreen = null;

        float offset = 0;

        if (mLeftScreen != -1) {
            leftScreen = getChildAt(mLeftScreen);
        }

        if (mRightScreen != -1) {
            rightScreen = getChildAt(mRightScreen);
        }

        // The offset is only measured for transition styles, so CLASSIC always reaches
        // drawScreenNormal.
        if (mDrawScreenStyle != SCREEN_DRAW_STYLE_CLASSIC) {
            if (mMoveDirection == MOVE_DIRECTION_RIGHT) {
                if (leftScreen != null) {
                    // Scrolling forward: the part of the left page already passed. With width 480,
                    // left page at 480 and scrollX 600, offset is 120, which becomes 0.25 below.
                    offset = getScrollX() - leftScreen.getLeft();
                }
                else if (rightScreen != null) {
                    offset = getWidth() - rightScreen.getLeft() + getScrollX();
                }
            }
            else if (mMoveDirection == MOVE_DIRECTION_LEFT) {
                if (rightScreen != null) {
                    // Scrolling back: the distance from the viewport start to the right page,
                    // measured from the other side. With right page at 960 and scrollX 600 the
                    // offset is 360, 0.75 after division, and the styles below turn that into the
                    // same picture as 0.25 going forward.
                    offset = rightScreen.getLeft() - getScrollX();
                }
                else if (leftScreen != null) {
                    offset = getWidth() - getScrollX() + leftScreen.getLeft();
                }
            }
        }

        // Zero occurs in the classic style, when the pages are aligned, or when neither visible
        // page exists.
        if (offset == 0) {
            drawScreenNormal(canvas, leftScreen, rightScreen, drawingTime);
        }
        else {

            offset = offset / getWidth();

            switch (mDrawScreenStyle) {
                case SCREEN_DRAW_STYLE_FADE_IN_OUT:
                    drawScreenFadeInOut(canvas, leftScreen, rightScreen,
                            mMoveDirection == MOVE_DIRECTION_RIGHT, offset, drawingTime);
                    break;
                case SCREEN_DRAW_STYLE_TURN_TABLE:
                    drawScreenTurntable(canvas, leftScreen, rightScreen,
                            mMoveDirection == MOVE_DIRECTION_RIGHT, offset, drawingTime);
                    break;
                case SCREEN_DRAW_STYLE_ZOOM_IN_OUT:
                    drawScreenZoomInOut(canvas, leftScreen, rightScreen,
                            mMoveDirection == MOVE_DIRECTION_RIGHT, offset, drawingTime);
                    break;
                case SCREEN_DRAW_STYLE_TENSILE:
                    drawScreenTensile(canvas, leftScreen, rightScreen,
                            mMoveDirection == MOVE_DIRECTION_RIGHT, offset, drawingTime);
                    break;
                case SCREEN_DRAW_STYLE_SQUARE:
                    drawScreenSquare(canvas, leftScreen, rightScreen,
                            mMoveDirection == MOVE_DIRECTION_RIGHT, offset, drawingTime);
                    break;
                default:
                    drawScreenNormal(canvas, leftScreen, rightScreen, drawingTime);
            }

        }
    }

    /**
     * Draws each visible page at its laid-out position; a null page is skipped.
     */
    private void drawScreenNormal(Canvas canvas, View leftScreen, View rightScreen,
            long drawingTime) {

        if (leftScreen != null) {
            drawChild(canvas, leftScreen, drawingTime);
        }

        if (rightScreen != null) {
            drawChild(canvas, rightScreen, drawingTime);
        }

    }

    /**
     * Rotates both pages about their bottom centres like cards on a turntable, 45 degrees apart.
     * Forward at offset 0.25 the left page turns by -11.25 and the right page by 33.75.
     */
    private void drawScreenTurntable(Canvas canvas, View leftScreen, View rightScreen,
            boolean isRight, float offset, long drawingTime) {

        final float degreesPerScreen = 45F;

        float offsetDegrees = offset * degreesPerScreen;

        if (isRight) {
            offsetDegrees = -offsetDegrees;
        }
        else {
            // Backward the offset runs from 1 down to 0, so subtracting 45 lands on the same
            // angle: 0.75 × 45 − 45 = −11.25.
            offsetDegrees -= degreesPerScreen;
        }

        if (leftScreen != null) {
            int l = leftScreen.getLeft();
            int r = leftScreen.getRight();
            int b = leftScreen.getBottom();

            float cw = (r - l) / 2F;

            canvas.save();
            canvas.rotate(offsetDegrees, l + cw, b);
            drawChild(canvas, leftScreen, drawingTime);
            canvas.restore();
        }

        if (rightScreen != null) {
            int l = rightScreen.getLeft();
            int r = rightScreen.getRight();
            int b = rightScreen.getBottom();

            float cw = (r - l) / 2F;
            canvas.save();
            canvas.rotate(degreesPerScreen + offsetDegrees, l + cw, b);
            drawChild(canvas, rightScreen, drawingTime);
            canvas.restore();
        }

    }

    /**
     * Squeezes each page into the part of it that is still visible and cross-fades the two pages,
     * so the leaving page compresses while the arriving page grows.
     */
    private void drawScreenTensile(Canvas canvas, View leftScreen, View rightScreen,
            boolean isRight, float offset, long drawingTime) {

        final int scrollX = getScrollX();

        int alpha = 255;
        if (isRight) {
            // Forward at offset 0.25 the left page gets alpha 192 and the right page 63; backward
            // the offset is 0.75, which gives nearly the same split.
            alpha = 255 - (int) (255F * offset);
        }
        else {
            alpha = (int) (255F * offset);
        }

        if (leftScreen != null) {

            int l = leftScreen.getLeft();
            int t = leftScreen.getTop();
            int r = leftScreen.getRight();
            int b = leftScreen.getBottom();

            canvas.save();
            float src[] = { l, t, l, b, r, t, r, b };
            // Moves the page's left edge to the viewport's left edge and keeps its right edge, so
            // the page is squeezed into its visible strip.
            float dst[] = { scrollX, t, scrollX, b, r, t, r, b };

            Matrix m = new Matrix();
            // Four point pairs, the page's corners, define the mapping; src.length >> 1 is the
            // pair count, 4.
            m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
            canvas.concat(m);

            // The alpha layer is saved after the transform, so its bounds are in the page's own
            // coordinates; the two restores then drop the layer and the matrix in reverse order.
            canvas.saveLayerAlpha(l, t, r, b, alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            drawChild(canvas, leftScreen, drawingTime);

            canvas.restore();
            canvas.restore();
        }

        if (rightScreen != null) {

            int l = rightScreen.getLeft();
            int t = rightScreen.getTop();
            int r = rightScreen.getRight();
            int b = rightScreen.getBottom();

            canvas.save();

            float src[] = { l, t, l, b, r, t, r, b };
            // Keeps the right page's left edge and moves its right edge to the viewport's right
            // edge, scrollX plus the page width.
            float dst[] = { l, t, l, b, scrollX + r - l, t, scrollX + r - l, b };

            Matrix m = new Matrix();
            m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
            canvas.concat(m);

            canvas.saveLayerAlpha(l, t, r, b, 255 - alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

            drawChild(canvas, rightScreen, drawingTime);

            canvas.restore();
            canvas.restore();
        }

    }

    /**
     * Cross-fades the two pages at their laid-out positions, with the leaving page's alpha falling
     * as the arriving page's rises, using the same alpha arithmetic as drawScreenTensile.
     */
    private void drawScreenFadeInOut(Canvas canvas, View leftScreen, View rightScreen,
            boolean isRight, float offset, long drawingTime) {

        int alpha = 255;

        if (isRight) {
            alpha = 255 - (int) (255F * offset);
        }
        else {
            alpha = (int) (255F * offset);
        }

        if (leftScreen != null) {
            final int l = leftScreen.getLeft(), t = leftScreen.getTop(), r = leftScreen
                    .getRight(), b = leftScreen.getBottom();
            canvas.saveLayerAlpha(l, t, r, b, alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            drawChild(canvas, leftScreen, drawingTime);
            canvas.restore();
        }
        if (rightScreen != null) {
            final int l = rightScreen.getLeft(), t = rightScreen.getTop(), r = rightScreen
                    .getRight(), b = rightScreen.getBottom();
            canvas.saveLayerAlpha(l, t, r, b, 255 - alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            drawChild(canvas, rightScreen, drawingTime);
            canvas.restore();
        }

    }

    /**
     * Holds the left page still in the viewport while it shrinks and fades about its centre, and
     * slides the right page in unchanged. Forward at offset 0.25 the left page is drawn at scale
     * 0.75 and alpha 192.
     */
    private void drawScreenZoomInOut(Canvas canvas, View leftScreen, View rightScreen,
            boolean isRight, float offset, long drawingTime) {

        final int scrollX = getScrollX();
        float zoomRate = isRight ? 1 - offset : offset;
        int alpha = 255;
        if (isRight) {
            alpha = 255 - (int) (255F * offset);
        }
        else {
            alpha = (int) (255F * offset);
        }

        if (leftScreen != null) {

            int offsetX = scrollX - leftScreen.getLeft();

            // Moves the view's frame to the viewport only while it is drawn; the matching negative
            // offset after drawing puts it back, so layout and hit testing are unchanged.
            leftScreen.offsetLeftAndRight(offsetX);

            int l = leftScreen.getLeft();
            int t = leftScreen.getTop();
            int r = leftScreen.getRight();
            int b = leftScreen.getBottom();

            float cw = (r - l) / 2F;
            float ch = (b - t) / 2F;

            canvas.save();
            canvas.scale(zoomRate, zoomRate, l + cw, t + ch);

            canvas.saveLayerAlpha(l, t, r, b, alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            drawChild(canvas, leftScreen, drawingTime);
            canvas.restore();
            canvas.restore();

            leftScreen.offsetLeftAndRight(-offsetX);
        }

        if (rightScreen != null) {

            // The arriving page is drawn without scale or fade, sliding in with the scroll.
            drawChild(canvas, rightScreen, drawingTime);

        }

    }

    /**
     * Turns the two pages like two faces of a cube about a vertical axis, both pinned to the
     * viewport, with Camera for the 3D rotation and a cross-fade on top.
     */
    private void drawScreenSquare(Canvas canvas, View leftScreen, View rightScreen,
            boolean isRight, float offset, long drawingTime) {

        final int scrollX = getScrollX();

        int alpha = 255;
        if (isRight) {
            alpha = 255 - (int) (255F * offset);
        }
        else {
            alpha = (int) (255F * offset);
        }

        // Forward at offset 0.25 this gives 22.5 degrees: the left page turns to −22.5 and the
        // right page to 90 − 22.5 = 67.5.
        float offsetDegrees = isRight ? 90F * offset : 90F * (1F - offset);

        // Created here as well as in updateDrawScreenStyle, because that method drops the camera
        // whenever another style is chosen.
        if (mCamera == null) {
            mCamera = new Camera();
        }

        Camera camera = mCamera;

        if (leftScreen != null) {

            int offsetX = scrollX - leftScreen.getLeft();

            leftScreen.offsetLeftAndRight(offsetX);

            int l = leftScreen.getLeft(), t = leftScreen.getTop(), r = leftScreen
                    .getRight(), b = leftScreen.getBottom();

            float cw = (r - l) / 2F;
            float ch = (b - t) / 2F;

            Matrix matrix = new Matrix();
            camera.save();
            // Pushing the page half its width away, rotating, then pulling it back rotates it
            // about an axis half a width behind the page, which is the centre of the cube.
            camera.translate(0, 0, cw);
            camera.rotateY(-offsetDegrees);
            camera.translate(0, 0, -cw);
            camera.getMatrix(matrix);
            camera.restore();

            // Camera rotates about the origin, so the matrix is wrapped in a move to the page's
            // centre and a move back, turning the page about its own middle.
            matrix.preTranslate(-(l + cw), -ch);
            matrix.postTranslate(l + cw, ch);
            canvas.save();
            canvas.concat(matrix);
            canvas.saveLayerAlpha(l, t, r, b, alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

            drawChild(canvas, leftScreen, drawingTime);
            canvas.restore();
            canvas.restore();

            leftScreen.offsetLeftAndRight(-offsetX);
        }

        if (rightScreen != null) {
            int offsetX = scrollX - rightScreen.getLeft();
            rightScreen.offsetLeftAndRight(offsetX);

            int l = rightScreen.getLeft(), t = rightScreen.getTop(), r = rightScreen
                    .getRight(), b = rightScreen.getBottom();
            float cw = (r - l) / 2F;
            float ch = (b - t) / 2F;

            Matrix matrix = new Matrix();
            camera.save();
            camera.translate(0, 0, cw);
            camera.rotateY(90F - (offsetDegrees));
            camera.translate(0, 0, -cw);
            camera.getMatrix(matrix);
            camera.restore();

            matrix.preTranslate(-(l + cw), -ch);
            matrix.postTranslate(l + cw, ch);
            canvas.save();
            canvas.concat(matrix);
            canvas.saveLayerAlpha(l, t, r, b, 255 - alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

            drawChild(canvas, rightScreen, drawingTime);
            canvas.restore();
            canvas.restore();

            rightScreen.offsetLeftAndRight(-offsetX);
        }

    }

    /**
     * Stores the style and keeps a Camera only for the square style; an unknown value becomes
     * CLASSIC.
     */
    public void updateDrawScreenStyle(int style) {

        mDrawScreenStyle = style;

        if (mDrawScreenStyle != SCREEN_DRAW_STYLE_SQUARE) {
            mCamera = null;
        }

        switch (mDrawScreenStyle) {
            case SCREEN_DRAW_STYLE_FADE_IN_OUT:
            case SCREEN_DRAW_STYLE_TURN_TABLE:
            case SCREEN_DRAW_STYLE_ZOOM_IN_OUT:
            case SCREEN_DRAW_STYLE_TENSILE:
                break;
            case SCREEN_DRAW_STYLE_SQUARE:
                if (mCamera == null) {
                    mCamera = new Camera();
                }
                break;
            default:
                mDrawScreenStyle = SCREEN_DRAW_STYLE_CLASSIC;
                break;
        }
    }

    /**
     * A full rebuild runs only when mBlockLayouts is false. Other layout passes only invalidate,
     * so scrolling and item views are not reset on each request.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!mBlockLayouts) {
            // Clamps the current page to the new count, so three pages with a current index of 5
            // land on page 2; with no pages the index is -1.
            if (mTotalScreens == 0) {
                mCurrentScreen = -1;
            }
            else if (mCurrentScreen < 0) {
                mCurrentScreen = 0;
            }
            else if (mCurrentScreen >= mTotalScreens) {
                mCurrentScreen = mTotalScreens - 1;
            }
            // Pages are built before scrolling, and scrollTo then shows the current page, for
            // example page 2 at width 480 is at scrollX 960.
            layoutChildren();
            if (mCurrentScreen != -1) {
                if (mVerticalScroll) {
                    scrollTo(0, mCurrentScreen * getHeight());
                }
                else {
                    scrollTo(mCurrentScreen * getWidth(), 0);
                }
                if (mListener != null) {
                    mListener.onTotalPagesChanged(mTotalScreens);
                    mListener.onCurrentPagesChanged(mCurrentScreen);
                }
            }
            else {
                scrollTo(0, 0);
                if (mListener != null) {
                    mListener.onTotalPagesChanged(-1);
                    mListener.onCurrentPagesChanged(-1);
                }
            }
            // Blocks further rebuilds until setAdapter, the observer or a row or column change
            // clears the flag.
            mBlockLayouts = true;
        }
        invalidate();
    }

    /**
     * Gives every page's item views to the RecycleBin, makes the child pages match mTotalScreens,
     * and fills only the current page with items; scrolling fills neighbours later through
     * makeVisibleScreen.
     */
    protected void layoutChildren() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            // Recycling runs first over all the old pages, so views from pages removed below are
            // also returned to the scrap list.
            recycleViewFromScreen(i);
        }

        if (mTotalScreens <= 0) {
            removeAllViewsInLayout();
            mLeftScreen = -1;
            mRightScreen = -1;
            mCurrentScreen = -1;
            mNextScreen = -1;
            mTouchState = TOUCH_STATE_REST;
        }
        else {
            // Extra pages are removed from the end; missing ones are appended, each placed at its
            // own page offset by makePage.
            if (childCount > mTotalScreens) {
                removeViewsInLayout(mTotalScreens, childCount - mTotalScreens);
            }
            else if (childCount < mTotalScreens) {
                for (int i = childCount; i < mTotalScreens; i++) {
                    makePage(i);
                }
            }

            setFocusable(true);
            setFocusableInTouchMode(true);

            // Only the current page is marked visible here; computePosition sets the real pair on
            // the next scroll.
            mLeftScreen = mCurrentScreen;
            mRightScreen = -1;
            addViewToScreen(mCurrentScreen);
        }
    }

    /**
     * Package-private factory used by makePage and addPage for each page container.
     */
    PageGrid createPageGrid() {
        return new PageGrid(getContext());
    }

    /**
     * Creates page pageNum with the grid's shelf attributes, adds it as the last child and lays it
     * out at its page offset, one viewport size per page.
     */
    public void makePage(int pageNum) {

        // Page numbers outside 0 to mTotalScreens − 1 are ignored.
        if (pageNum < 0 || pageNum > mTotalScreens - 1) {
            return;
        }

        final boolean vertical = mVerticalScroll;
        final int w = this.getWidth();
        final int h = this.getHeight();

        // Page 2 at width 480 starts at x 960, or at y 2 × height when vertical.
        final int pageSpacing = pageNum * (vertical ? h : w);

        final PageGrid layout = createPageGrid();

        layout.setDrawingCacheBackgroundColor(this.getDrawingCacheBackgroundColor());
        layout.setBackgroundResource(mBackgroundRes);

        layout.setTag(pageNum);

        layout.setRowAndColumn(pageNum, mNumRows, mNumColumns);
        layout.setMargin(mPagePaddingLeft, mPagePaddingTop, mPagePaddingRight,
                mPagePaddingBottom);

        layout.setShelfAttrs(mShelfTopHeight, mShelfBottomHeight, mShelfFloorHeight,
                mToBottomSpace);

        layout.setBookSize(mBookWidth, mBookHeight);

        layout.setSpacing(mPageHorizontalMargin, mPageVerticalMargin);

        // addViewInLayout with preventRequestLayout set adds the page without asking for another
        // layout, since this runs inside onLayout.
        this.addViewInLayout(layout, getChildCount(), layout.getLayoutParams(), true);

        // Each page is measured to the grid's exact size; PageGrid.onMeasure derives cell size and
        // spacing from it.
        layout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        if (vertical) {
            layout.layout(0, pageSpacing, w, h + pageSpacing);
        }
        else {
            layout.layout(pageSpacing, 0, pageSpacing + w, h);
        }

    }

    /**
     * Fills page pageNum with item views row by row, starting at its first adapter position. A
     * three-by-three page 1 shows positions 9 to 17; positions past mItemCount leave their cells
     * empty.
     */
    private void addViewToScreen(int pageNum) {

        PageGrid layout = (PageGrid) getChildAt(pageNum);
        layout.detachAllViewsFromParent();
        int[] l_t = new int[2];
        int adapterCount = mItemCount;
        int numRows = mNumRows;
        int numCols = mNumColumns;
        int pos = layout.getStartPosition();

        for (int i = 0; i < numRows; ++i) {
            for (int j = 0; j < numCols; ++j) {
                if (pos < adapterCount) {

                    View child = obtainView(pos, pageNum);
                    // Views may come back from the scrap list, so state left over from another
                    // position is reset before they are shown.
                    child.setSelected(false);
                    child.setPressed(false);
                    child.clearAnimation();
                    child.setFocusable(false);

                    child.setVisibility(View.VISIBLE);

                    int index = layout.getChildCount();
                    // A zero measured width marks a view that has never been measured, so it is
                    // added, measured and laid out in its cell through PageGrid.
                    if (child.getMeasuredWidth() == 0) {
                        layout.addViewInLayout(child, index, child.getLayoutParams(), true);
                        layout.measureChild(child);
                        layout.layoutChild(index);
                    }
                    else {
                        int w = layout.getItemWidth();
                        int h = layout.getItemHeight();
                        int cw = child.getMeasuredWidth();
                        int ch = child.getMeasuredHeight();

                        layout.attachViewToParent(child, index, child.getLayoutParams());
                        layout.getChildLeftAndTop(index, l_t);
                        // A measured view is reattached and moved so that it is centred in its
                        // cell. A cell at x 30 and 120 wide holding a 100-wide view puts its left
                        // edge at 30 + 10 = 40.
                        child.offsetLeftAndRight(l_t[0] + (w - cw) / 2
                                - child.getLeft());
                        child.offsetTopAndBottom(l_t[1] + (h - ch) / 2
                                - child.getTop());
                    }

                    pos++;

                }
            }
        }

    }

    /**
     * Appends an empty page after the last page, always in the horizontal direction, raises the
     * page count and notifies the listener.
     */
    public void addPage() {

        int pageNum = mTotalScreens;

        final int w = this.getWidth();
        final int h = this.getHeight();

        // Page offsets use the width only, so the new page sits right of the last horizontal page.
        final int pageSpacing = pageNum * w;

        PageGrid layout = createPageGrid();

        layout.setDrawingCacheBackgroundColor(this.getDrawingCacheBackgroundColor());
        layout.setBackgroundResource(R.drawable.local_shelf_bg);
        layout.setTag(pageNum);
        layout.setRowAndColumn(pageNum, mNumRows, mNumColumns);
        layout.setMargin(mPagePaddingLeft, mPagePaddingTop, mPagePaddingRight,
                mPagePaddingBottom);
        layout.setSpacing(mPageHorizontalMargin, mPageVerticalMargin);
        layout.setShelfAttrs(mShelfTopHeight, mShelfBottomHeight, mShelfFloorHeight,
                mToBottomSpace);
        layout.setBookSize(mBookWidth, mBookHeight);

        this.addViewInLayout(layout, getChildCount(), layout.getLayoutParams(), true);

        layout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        layout.layout(pageSpacing, 0, pageSpacing + w, h);

        mTotalScreens++;

        if (mListener != null) {
            mListener.onAddPage(mTotalScreens);
            mListener.onTotalPagesChanged(mTotalScreens);
        }

        // Refreshes the item count from the adapter, which is assumed to be set.
        mItemCount = getAdapter().getCount();

    }

    /**
     * Gives every item view of page pageNum to the RecycleBin and detaches them, leaving the page
     * empty until addViewToScreen fills it again.
     */
    private void recycleViewFromScreen(int pageNum) {
        RecycleBin recycler = this.mRecycler;
        PageGrid layout = (PageGrid) getChildAt(pageNum);
        int childCount = layout.getChildCount();
        if (childCount > 0) {
            View child;
            for (int i = 0; i < childCount; ++i) {
                child = layout.getChildAt(i);
                child.clearAnimation();
                recycler.addScrapView(child);
            }
            // Detaching instead of removing keeps the views reusable by attachViewToParent without
            // a full remove and add cycle.
            layout.detachAllViewsFromParent();
        }
    }

    /**
     * Recomputes which pages intersect the viewport, recycles the item views of all others and
     * fills the visible ones that are empty. Called after each scroll step, so at most two pages
     * hold items at any time.
     */
    private void makeVisibleScreen() {
        computePosition();
        int leftScreen = this.mLeftScreen;
        int rightScreen = this.mRightScreen;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // recycle the items of screens that are not visible
            if (i != leftScreen && i != rightScreen) {
                recycleViewFromScreen(i);
            }
        }

        // A visible page that still holds views is left as it is, so views are not rebuilt on
        // every scroll step.
        if (leftScreen != -1 && ((ViewGroup) getChildAt(leftScreen)).getChildCount() == 0) {
            addViewToScreen(leftScreen);
        }
        if (rightScreen != -1 && ((ViewGroup) getChildAt(rightScreen)).getChildCount() == 0) {
            addViewToScreen(rightScreen);
        }
        // Applies the selection again because the selected item may have been replaced by a
        // recycled view.
        if (mSelectedPosition != -1) {
            setSelection(mSelectedPosition);
        }
    }

    /**
     * Turns the scroll offset into the pair of pages under the viewport. With width 480 and
     * scrollX 720, screenPos is 1.5, so the left page is 1 and the right page 2.
     */
    void computePosition() {
        int leftScreen = -1;
        int rightScreen = -1;
        int childCount = getChildCount();

        if (childCount > 0) {

            float screenPos;

            if (mVerticalScroll) {
                screenPos = (float) getScrollY() / getHeight();
            }
            else {
                screenPos = (float) getScrollX() / getWidth();
            }

            // Casting truncates towards zero, so one is subtracted for negative positions: −0.3
            // becomes −1.3, giving left −1, which is dropped, and right 0.
            if (screenPos < 0) {
                screenPos = screenPos - 1;
            }

            leftScreen = (int) screenPos;
            rightScreen = leftScreen + 1;

            if (leftScreen < 0 || leftScreen >= childCount) {
                leftScreen = -1;
            }

            // At an exact page boundary, such as screenPos 2.0, only one page is visible, so the
            // right page is dropped; it is also dropped past the last page.
            if (screenPos == leftScreen || (leftScreen == rightScreen)// impossibility
                    || rightScreen < 0 || rightScreen >= childCount) {
                rightScreen = -1;
            }

        }

        mLeftScreen = leftScreen;
        mRightScreen = rightScreen;
    }

    /**
     * Entering touch mode clears the key selection, so no item stays highlighted during touch use.
     */
    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        if (isInTouchMode) {
            hideSelector();
        }
    }

    /**
     * Losing focus clears the selection as well.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (!gainFocus) {
            setSelection(INVALID_POSITION);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return commonKey(keyCode, 1, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return commonKey(keyCode, repeatCount, event);
    }

    /**
     * Handles navigation through commonKey, then on release of centre or enter clicks the selected
     * item if it is on the current page.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = commonKey(keyCode, 1, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // The selection must be a valid adapter position; handled is set true even when
                // the item is not on the current page.
                if (mSelectedPosition >= 0
                        && mAdapter != null
                        && mSelectedPosition < mAdapter.getCount()) {
                    final View view = getViewAtPosition(mSelectedPosition);
                    if (view != null) {
                        performItemClick(view, mSelectedPosition,
                                mAdapter.getItemId(mSelectedPosition));
                        view.setPressed(false);
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Shared key handling: D-pad keys move the selection with arrowScroll, centre or enter show
     * the pressed state, and anything unhandled goes to the AdapterView method matching the
     * event's action. Without an adapter no key is handled.
     */
    private boolean commonKey(int keyCode, int repeatCount, KeyEvent event) {
        if (mAdapter == null) {
            return false;
        }

        // Rebuilds the pages first when a layout is pending, so the selection works on current
        // pages.
        if (!mBlockLayouts) {
            layoutChildren();
        }

        boolean handled = false;
        int action = event.getAction();

        if (action != KeyEvent.ACTION_UP) {
            // With no selection, the first navigation or confirm key only selects the first item
            // on the current page and consumes the event.
            if (mSelectedPosition == -1) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SPACE:
                        resurrectSelection();
                        return true;
                }
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = arrowScroll(FOCUS_LEFT);
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = arrowScroll(FOCUS_RIGHT);
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    handled = arrowScroll(FOCUS_UP);
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = arrowScroll(FOCUS_DOWN);
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Only the first event of a held key shows the pressed state; the click itself
                    // is done in onKeyUp.
                    if (getChildCount() > 0) {
                        if (event.getRepeatCount() == 0) {
                            keyPressed();
                        }
                    }
                    return true;
            }
        }

        if (handled) {
            return true;
        }
        else {
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    return super.onKeyDown(keyCode, event);

                case KeyEvent.ACTION_UP:
                    return super.onKeyUp(keyCode, event);

                case KeyEvent.ACTION_MULTIPLE:
                    return super.onKeyMultiple(keyCode, repeatCount, event);

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Moves the selection one cell in the given direction within the current page, crossing to the
     * next or previous page at the left and right edges. The position is made page-relative first,
     * so cell index = row × columns + column.
     */
    boolean arrowScroll(int direction) {
        int pos = mSelectedPosition;
        int numColumns = mNumColumns;
        int numRows = mNumRows;
        boolean handled = false;
        PageGrid layout = (PageGrid) getChildAt(mCurrentScreen);

        if (pos == -1) {
            pos = 0;
        }
        else {
            // Subtracting the page's first position gives the cell index, for example absolute 13
            // on a three-by-three page 1 is cell 4, row 1, column 1.
            pos -= layout.getStartPosition();
        }

        int colPos = pos % numColumns;
        int lastColPos = mNumColumns;
        int rowPos = pos / numColumns;
        int lastRowPos = mNumRows;

        switch (direction) {
            case View.FOCUS_LEFT:
                if (colPos > 0) {
                    --colPos;
                    handled = true;
                }
                else {
                    if (mCurrentScreen > 0) {
                        layout = (PageGrid) getChildAt(mCurrentScreen - 1);
                        pos = layout.getStartPosition();
                        // Moving left from column 0 selects the last column of the same row on the
                        // previous page: row 1 with 3 columns and that page starting at 9 gives (1
                        // + 1) × 3 + 9 − 1 = 14.
                        pos = (rowPos + 1) * numColumns + pos - 1;
                        setSelection(pos);
                        snapToScreen(mCurrentScreen - 1);
                        return true;
                    }
                }
                break;
            case View.FOCUS_RIGHT:
                if (colPos < numColumns - 1 && colPos < lastColPos) {
                    ++colPos;
                    handled = true;
                }
                else {
                    if (mCurrentScreen < mTotalScreens - 1) {
                        layout = (PageGrid) getChildAt(mCurrentScreen + 1);
                        pos = layout.getStartPosition();
                        // Moving right from the last column selects column 0 of the same row on
                        // the next page, clamped to the last adapter item when that page is
                        // shorter.
                        pos = rowPos * numColumns + pos;
                        pos = Math.min(pos, mItemCount - 1);
                        setSelection(pos);
                        snapToScreen(mCurrentScreen + 1);
                        return true;
                    }
                }
                break;
            case View.FOCUS_UP:
                if (rowPos > 0) {
                    --rowPos;
                    handled = true;
                }
                break;
            case View.FOCUS_DOWN:
                if (rowPos < numRows - 1 && rowPos < lastRowPos) {
                    ++rowPos;
                    handled = true;
                }
                break;
        }

        if (handled) {
            pos = rowPos * numColumns + colPos;
            // The new cell must hold an item view, so on a partly filled page the selection cannot
            // move into empty cells.
            if (pos < layout.getChildCount()) {
                this.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
                setSelection(layout.getStartPosition() + Math.max(0, pos));
            }
        }

        return handled;
    }

    /**
     * Selects the first item of the current page after clearing any pressed state. Returns false
     * only when there are no pages or the current page has no items.
     */
    boolean resurrectSelection() {

        boolean result = false;

        int childCount = this.getChildCount();
        if (childCount > 0) {

            PageGrid layout = (PageGrid) getChildAt(mCurrentScreen);
            if (layout != null) {
                childCount = layout.getChildCount();
                if (childCount <= 0) {
                    return result;
                }

                for (int i = 0; i < childCount; ++i) {
                    View child = layout.getChildAt(i);
                    child.setPressed(false);
                }
                setSelection(layout.getStartPosition());
            }

            result = true;

        }
        return result;
    }

    /**
     * Shows the pressed state on the selected item unless it holds its own focusable views.
     */
    void keyPressed() {
        View v = getViewAtPosition(mSelectedPosition);
        if (v != null) {
            if (!v.hasFocusable()) {
                v.setPressed(true);
            }
        }
    }

    /**
     * Finds the item view for an adapter position by subtracting the positions on earlier pages
     * and indexing the current page's children. Position 20 on a three-by-three page 2 is child 2;
     * positions on other pages give a wrong child index or null.
     */
    public View getViewAtPosition(int pos) {

        View result = null;

        int position = pos;
        int realScreen = mCurrentScreen;

        if (realScreen > 0) {
            position -= mNumColumns * mNumRows * realScreen;
        }

        ViewGroup layout = (ViewGroup) getChildAt(realScreen);
        if (layout != null) {
            result = layout.getChildAt(position);
        }

        return result;
    }

    /**
     * Every touch is taken from the children, so item views never receive touches themselves; the
     * grid finds the touched item with pointToView and drives pressed state, clicks and long
     * presses itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        return true;

    }

    /**
     * Sends touch events to the GestureDetector while the pages are built and nonempty; otherwise
     * it only clears the pressed item. Returns true so the rest of the gesture keeps arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (mBlockLayouts && getChildCount() != 0) {

            int action = ev.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                hideSelector();
                // A touch during a snap stops the animation where it is and stays in SCROLLING
                // with long press off, so catching a moving page is treated as a drag and not as a
                // press.
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    stop();
                    mNextScreen = -1;
                    mTouchState = TOUCH_STATE_SCROLLING;
                    mGestureDetector.setIsLongpressEnabled(false);
                }
                else {
                    mTouchState = TOUCH_STATE_DOWN;
                    mGestureDetector.setIsLongpressEnabled(true);
                }
            }

            boolean consumed = mGestureDetector.onTouchEvent(ev);

            switch (action) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // When the detector did not use the release, a fling or tap did not occur; a
                    // drag left between pages then snaps to the nearest page.
                    if (!consumed) {
                        removePressedView();
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            snapToDestination();
                        }
                    }
                    this.invalidate();
                    break;
            }

        }
        else {
            removePressedView();
            mTouchState = TOUCH_STATE_REST;
        }

        return true;
    }

    /**
     * Cancels a pending click and, only when the touch started at rest, remembers the item under
     * the finger for press, tap and long-press handling.
     */
    @Override
    public boolean onDown(MotionEvent e) {

        removePressedView();

        if (mClickRunnable != null) {
            removeCallbacks(mClickRunnable);
        }

        if (mTouchState == TOUCH_STATE_DOWN) {
            mPressedChild = pointToView((int) e.getX(), (int) e.getY());
        }

        return true;
    }

    /**
     * Picks the page to settle on after a fling. page is the page nearest the current scroll; a
     * fast fling back goes to at most the previous page and a fast fling forward to at least the
     * next page, and slower flings go to the nearest page.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        removePressedView();

        final int velocity = SNAP_VELOCITY;

        final boolean vertical = mVerticalScroll;

        final int s = vertical ? this.getHeight() : this.getWidth();
        final int scroll = vertical ? this.getScrollY() : this.getScrollX();
        // Adding half a page rounds to the nearest page: width 480 and scrollX 400 give page (400
        // + 240) / 480 = 1 and screenPos 0.83.
        final int page = (scroll + s / 2) / s;
        final float screenPos = (float) scroll / s;
        final float velocityV = vertical ? velocityY : velocityX;

        // Positive velocity means the finger moves right or down, towards earlier pages. In the
        // example with current page 1, screenPos 0.83 < 1 selects 0, and min(1, 0) = 0.
        if (velocityV > velocity && mCurrentScreen > 0) {
            this.snapToScreen(Math.min(page,
                    screenPos < page ? mCurrentScreen - 1 : mCurrentScreen),
                    (int) velocityV, true);
        }
        else if (velocityV < -velocity && mCurrentScreen < getChildCount() - 1) {
            this.snapToScreen(Math.max(page,
                    screenPos > page ? mCurrentScreen + 1 : mCurrentScreen),
                    (int) velocityV, true);
        }
        else {
            this.snapToScreen(page, (int) velocityV, true);
        }

        return true;
    }

    /**
     * GestureDetector gives the change as previous minus current finger position, so a positive
     * distance moves the content towards later pages. Entering this method marks the gesture as a
     * drag and blocks parent interception.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        mTouchState = TOUCH_STATE_SCROLLING;
        requestDisallowInterceptTouchEvent(true);

        removePressedView();

        final boolean vertical = mVerticalScroll;

        final int s = vertical ? this.getHeight() : this.getWidth();
        final int scroll = vertical ? this.getScrollY() : this.getScrollX();
        float distance = vertical ? distanceY : distanceX;

        // The scroll may go at most one page before the first page: at scrollX 0 and width 480 a
        // distance of −600 is clamped to −480.
        if (distance < 0) {

            float off = 0 - s - scroll;// left border
            distance = Math.max(off, distance);
        }
        else if (distance > 0) {

            // Forward, the scroll may reach the last page's far edge, one page beyond its start.
            View child = getChildAt(getChildCount() - 1);
            float off = (vertical ? child.getBottom() : child.getRight()) - scroll;
            distance = Math.min(off, distance);
        }

        if (distance != 0) {

            trackMotionScroll((int) distance);

            if (mListener != null) {
                mListener.onScroll(distance);
            }

        }

        return true;
    }

    /**
     * Shows the pressed state on the touched item only while the grid is built and the touch began
     * at rest.
     */
    @Override
    public void onShowPress(MotionEvent e) {
        if (mBlockLayouts && mTouchState == TOUCH_STATE_DOWN) {
            if (mPressedChild != null) {
                mPressedChild.setPressed(true);
            }
        }
        else {
            removePressedView();
        }
    }

    /**
     * Confirms a tap on an item by keeping it pressed for the platform's pressed-state duration
     * and then posting the click, so the pressed look stays visible. A tap during a drag or before
     * layout is ignored and returns false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (!mBlockLayouts || mTouchState == TOUCH_STATE_SCROLLING) {
            removePressedView();
            return false;
        }

        if (mPressedChild != null) {
            mPressedChild.setPressed(true);

            if (mClickRunnable != null) {
                removeCallbacks(mClickRunnable);
            }

            mClickRunnable = new Runnable() {

                @Override
                public void run() {
                    // Layout may have been rebuilt or the press cleared during the delay, so both
                    // are checked again before clicking.
                    if (!mBlockLayouts || mPressedChild == null) {
                        removePressedView();
                    }
                    else {
                        View child = mPressedChild;
                        removePressedView();
                        PageGrid layout = (PageGrid) getChildAt(mCurrentScreen);
                        if (layout != null) {
                            // The child index on the current page plus the page's first position
                            // gives the adapter position; a view no longer on the page gives −1
                            // and no click.
                            int index = layout.indexOfChild(child);
                            if (index != -1) {
                                int position = index + layout.getStartPosition();
                                performItemClick(child, position, mAdapter.getItemId(position));
                            }
                        }
                    }
                }
            };
            postDelayed(mClickRunnable, ViewConfiguration.getPressedStateDuration());

        }

        // Any tap, with or without an item under it, returns the touch state to rest.
        mTouchState = TOUCH_STATE_REST;
        return true;
    }

    /**
     * Turns a long press on an item of the current page into performItemLongClick with its adapter
     * position; it does nothing while dragging, before layout, or with no item under the finger.
     */
    @Override
    public void onLongPress(MotionEvent e) {

        if (!mBlockLayouts || mTouchState == TOUCH_STATE_SCROLLING
                || mPressedChild == null) {
            return;
        }

        View child = mPressedChild;
        removePressedView();
        PageGrid layout = (PageGrid) getChildAt(mCurrentScreen);

        if (layout != null) {
            int index = layout.indexOfChild(child);
            if (index != -1) {
                int position = index + layout.getStartPosition();
                performItemLongClick(child, position, mAdapter.getItemId(position));
            }
        }

    }

    /**
     * Scrolls by the given amount, on Y when mVerticalScroll is set, remembers the direction for
     * the transition styles, and refreshes which pages hold item views.
     */
    void trackMotionScroll(int deltaX) {

        if (mVerticalScroll) {
            scrollBy(0, deltaX);
        }
        else {
            scrollBy(deltaX, 0);
        }

        if (deltaX > 0) {
            mMoveDirection = MOVE_DIRECTION_RIGHT;
        }
        else if (deltaX < 0) {
            mMoveDirection = MOVE_DIRECTION_LEFT;
        }

        makeVisibleScreen();
        invalidate();

    }

    /**
     * Clears the pressed item's highlight, if any, and forgets it.
     */
    private void removePressedView() {
        if (mPressedChild != null) {
            if (mPressedChild.isPressed()) {
                mPressedChild.setPressed(false);
            }
            mPressedChild = null;
        }
    }

    /**
     * Snaps to the page nearest the current scroll, rounding at half a page: width 480 and scrollX
     * 700 give (700 + 240) / 480 = 1. It does nothing at rest or before the view has a size.
     */
    public void snapToDestination() {
        if (mTouchState == TOUCH_STATE_REST) {
            return;
        }
        final int screenWidth = mVerticalScroll ? this.getHeight() : this.getWidth();
        if (screenWidth <= 0) {
            return;
        }
        final int scrollX = mVerticalScroll ? this.getScrollY() : this.getScrollX();
        final int whichScreen = (scrollX + (screenWidth / 2)) / screenWidth;
        snapToScreen(whichScreen, 0, false);
    }

    public void snapToScreen(int whichScreen) {
        snapToScreen(whichScreen, 0, true);
    }

    /**
     * Reuses one ScrollRunnable, so a new snap replaces any snap in progress.
     */
    public void snapToScreen(int whichScreen, int velocity, boolean settle) {
        if (mScrollRunnable == null) {
            mScrollRunnable = new ScrollRunnable();
        }
        mScrollRunnable.start(whichScreen, velocity, settle);
    }

    /**
     * Animates a snap with a Scroller by posting itself every frame and scrolling the grid by each
     * frame's change through trackMotionScroll, which keeps visible pages filled during the
     * animation.
     */
    private class ScrollRunnable implements Runnable {
        Scroller mScroller;
        int      mLastPos;

        public ScrollRunnable() {
            mScroller = new Scroller(getContext());
        }

        /**
         * Removes pending frames and returns to the idle state.
         */
        private void endScroll() {
            removeCallbacks(this);
            mTouchState = TOUCH_STATE_REST;
            mNextScreen = -1;
        }

        /**
         * Clamps the target page, makes it current at once and starts a 500 millisecond scroll to
         * it; with no distance to travel the snap ends immediately.
         */
        void start(int whichScreen, int velocity, boolean settle) {

            // Targets below 0 become 0 and targets past the end become the last page, so −1
            // becomes 0 and 7 with five pages becomes 4.
            whichScreen = Math.max(0, Math.min(whichScreen, mTotalScreens - 1));

            View focusedChild = getFocusedChild();
            // Focus is cleared from the page being left, so it does not stay on a page that
            // scrolls away.
            if (focusedChild != null && whichScreen != mCurrentScreen
                    && focusedChild == getChildAt(mCurrentScreen)) {
                focusedChild.clearFocus();
            }

            if (mCurrentScreen != whichScreen) {
                mCurrentScreen = whichScreen;
                mNextScreen = whichScreen;
            }

            if (mListener != null) {
                mListener.onCurrentPagesChanged(mCurrentScreen);
            }

            final boolean vertical = mVerticalScroll;
            final int currentScroll = vertical ? getScrollY() : getScrollX();
            final int newX = whichScreen * (vertical ? getHeight() : getWidth());
            // The Scroller runs from the current scroll the other way by delta, and run applies
            // each step negated. From 600 to page 1 at width 480, delta is 120, the Scroller moves
            // 600 to 720, and the view scrolls by a total of −120, ending at 480.
            final int delta = currentScroll - newX;

            if (delta != 0) {

                mTouchState = TOUCH_STATE_SCROLLING;
                mLastPos = currentScroll;
                if (vertical) {
                    mScroller.startScroll(0, currentScroll, 0, delta, 500);
                }
                else {
                    mScroller.startScroll(currentScroll, 0, delta, 0, 500);
                }
                post(this);
            }
            else {
                endScroll();
            }

        }

        @Override
        public void run() {
            // Stops the animation when the pages are being rebuilt or there is nothing to show.
            if (!mBlockLayouts || mItemCount == 0 || getChildCount() == 0) {
                endScroll();
                return;
            }

            Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            if (more) {
                final int pos = mVerticalScroll ? scroller.getCurrY() : scroller.getCurrX();
                final int delta = mLastPos - pos;
                if (delta != 0) {
                    trackMotionScroll(delta);
                    mLastPos = pos;
                }
                post(this);
            }
            else {
                endScroll();
            }
        }
    }

    void hideSelector() {
        setSelection(INVALID_POSITION);
    }

    /**
     * The selected item view, found only on the current page; null when there are no items or
     * nothing is selected.
     */
    @Override
    public View getSelectedView() {
        return mItemCount > 0 && mSelectedPosition >= 0 ? getViewAtPosition(mSelectedPosition)
                : null;
    }

    /**
     * Clears the selected state on the old item and sets it on the new one; positions not on the
     * current page change mSelectedPosition without highlighting a view.
     */
    @Override
    public void setSelection(int position) {
        if (mSelectedPosition != INVALID_POSITION) {
            View v = getViewAtPosition(mSelectedPosition);
            if (v != null) {
                v.setSelected(false);
            }
        }
        mSelectedPosition = position;
        View v = getViewAtPosition(position);
        if (v != null) {
            v.setSelected(true);
        }
    }

    /**
     * Swaps observers, empties the scrap list because its views came from the old adapter,
     * computes the page count and forces a full rebuild on the next layout. A null adapter leaves
     * zero pages.
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;
        mRecycler.clear();

        if (adapter != null) {
            mItemCount = adapter.getCount();
            mTotalScreens = getPageCount();
            mDataSetObserver = new AdapterDataSetObserver();
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        else {
            mItemCount = 0;
            mTotalScreens = 0;
        }

        mBlockLayouts = false;
        requestLayout();
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Takes the most recent scrap view for any position and lets the adapter bind it; if the
     * adapter returns a different view, the scrap goes back to the list.
     */
    View obtainView(int position, int pageNum) {
        RecycleBin recycler = mRecycler;
        View scrapView = recycler.getScrapView(position);
        View view;
        if (scrapView != null) {
            view = mAdapter.getView(position, scrapView, (ViewGroup) this.getChildAt(pageNum));
            if (view != scrapView) {
                recycler.addScrapView(scrapView);
            }
        }
        else {
            view = mAdapter.getView(position, null, (ViewGroup) this.getChildAt(pageNum));
        }
        return view;
    }

    /**
     * Rounds the item count up to whole pages: 10 items on three-by-three pages give 1 + 1 = 2
     * pages, and 0 items give 0. Needs a non-null adapter.
     */
    public int getPageCount() {
        int count = mAdapter.getCount();
        int n = mNumColumns * mNumRows;
        int result = count / n;
        result += (count % n) > 0 ? 1 : 0;
        return result;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Changing the column count recomputes the pages, returns to page 0, notifies the listener and
     * discards all pages and scrap for a full rebuild.
     */
    public void setNumColumns(int numColumns) {
        if (mNumColumns != numColumns) {
            mNumColumns = numColumns;
            if (mAdapter != null) {
                mTotalScreens = getPageCount();
                mCurrentScreen = 0;
                if (mListener != null) {
                    mListener.onTotalPagesChanged(mTotalScreens);
                    mListener.onCurrentPagesChanged(0);
                }
                mBlockLayouts = false;
                mRecycler.clear();
                removeAllViewsInLayout();
                requestLayout();
            }

        }
    }

    public int getNumRows() {
        return mNumRows;
    }

    /**
     * Same reset as setNumColumns, triggered by a change in the row count.
     */
    public void setNumRows(int numRows) {
        if (mNumRows != numRows) {
            mNumRows = numRows;
            if (mAdapter != null) {
                mTotalScreens = getPageCount();
                mCurrentScreen = 0;
                if (mListener != null) {
                    mListener.onTotalPagesChanged(mTotalScreens);
                    mListener.onCurrentPagesChanged(0);
                }
                mBlockLayouts = false;
                mRecycler.clear();
                removeAllViewsInLayout();
                requestLayout();
            }

        }
    }

    /**
     * Ends a running snap where it is, without snapping to a page.
     */
    void stop() {
        if (mScrollRunnable != null) {
            mScrollRunnable.endScroll();
        }
    }

    public int getTotalPages() {
        return mTotalScreens;
    }

    /**
     * Applies the drawing-cache background colour to the grid and to every page; PageGrid drops
     * its cached bitmap when the colour changes.
     */
    public void setCacheColorHint(int color) {
        this.setDrawingCacheBackgroundColor(color);
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            this.getChildAt(i).setDrawingCacheBackgroundColor(color);
        }
    }

    public int getCacheColorHint() {
        return this.getDrawingCacheBackgroundColor();
    }

    /**
     * stop() ends any snap first. The page already holds the previous snap's target, because
     * ScrollRunnable.start sets mCurrentScreen up front, so repeated calls move one page each.
     */
    public void scrollLeft() {
        stop();
        if (mNextScreen == -1) {
            if (mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            }
        }
        else {
            if (mNextScreen > 0) {
                snapToScreen(mNextScreen - 1);
            }
        }
    }

    /**
     * Moves one page forward in the same way, bounded by the number of child pages.
     */
    public void scrollRight() {
        stop();
        if (mNextScreen == -1) {
            if (mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            }
        }
        else {
            if (mNextScreen < getChildCount() - 1) {
                snapToScreen(mNextScreen + 1);
            }
        }
    }

    /**
     * Finds the page under a point given in view coordinates by adding the scroll, then asks that
     * page for the item. The point is passed on unscrolled, which matches the page's own
     * coordinates when the viewport is aligned to it.
     */
    public View pointToView(int x, int y) {
        int sx = getScrollX();
        int sy = getScrollY();
        PageGrid layout = (PageGrid) pointToLayout(x + sx, y + sy);
        if (layout != null) {
            return layout.pointToView(x, y);
        }
        return null;
    }

    /**
     * Returns the first visible child page whose frame contains the point, given in content
     * coordinates, or null.
     */
    public View pointToLayout(int x, int y) {
        int childCount = getChildCount();
        if (childCount > 0) {

            Rect frame = new Rect();
            View child;
            for (int i = 0; i < childCount; i++) {
                child = getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    child.getHitRect(frame);
                    if (frame.contains(x, y)) {
                        return child;
                    }
                }
            }

        }
        return null;
    }

    /**
     * A single last-in, first-out pool of detached item views shared by all pages; positions are
     * not tracked.
     */
    class RecycleBin {
        private ArrayList<View> mCurrentScrap = new ArrayList<View>();

        /**
         * Removes every pooled view from the end of the list, calling removeDetachedView for each
         * without animation.
         */
        void clear() {
            final ArrayList<View> scrap = mCurrentScrap;
            int itemCount = scrap.size();
            for (int i = 0; i < itemCount; ++i) {
                removeDetachedView(scrap.remove(itemCount - 1 - i), false);
            }
        }

        /**
         * Returns the most recently added view whatever the position asked for, or null when the
         * pool is empty.
         */
        View getScrapView(int position) {
            final ArrayList<View> scrap = mCurrentScrap;
            int itemCount = scrap.size();
            if (itemCount > 0) {
                return scrap.remove(itemCount - 1);
            }
            return null;
        }

        void addScrapView(View view) {
            mCurrentScrap.add(view);
        }
    }

    /**
     * Keeps the page count and item count in step with the adapter; onInvalidated can save view
     * state that onChanged restores when data comes back.
     */
    class AdapterDataSetObserver extends DataSetObserver {
        private Parcelable mInstanceState = null;

        /**
         * Recounts items and pages and forces a full rebuild. Saved state is restored only with
         * stable IDs and when the data goes from empty to nonempty.
         */
        @Override
        public void onChanged() {
            int oldItemCount = mItemCount;
            mItemCount = getAdapter().getCount();
            mTotalScreens = getPageCount();

            // TODO: Consider matching these back up if we have stable IDs.
            if (getAdapter().hasStableIds() && mInstanceState != null && oldItemCount == 0
                    && mItemCount > 0) {
                onRestoreInstanceState(mInstanceState);
                mInstanceState = null;
            }

            mBlockLayouts = false;
            requestLayout();
        }

        /**
         * Zeroes the item count and clears the selection; no layout is requested here.
         */
        @Override
        public void onInvalidated() {
            // With stable ids, keep the view state so it can be restored once data returns
            if (getAdapter().hasStableIds()) {
                mInstanceState = onSaveInstanceState();
            }

            mItemCount = 0;
            mSelectedPosition = INVALID_POSITION;
        }

        public void clearSavedState() {
            mInstanceState = null;
        }
    }

    /**
     * Holds one page of item cells; its onMeasure works out cell size and spacing from the shelf
     * dimensions, and the outer grid places items with layoutChild or getChildLeftAndTop.
     */
    public static class PageGrid extends ViewGroup {

        private static final String TAG = "PageGrid";

        private int                 mNumColumns;
        private int                 mNumRows;
        private int                 mPageNum;

        private int                 mVerticalSpacing;
        private int                 mHorizontalSpacing;

        private int                 mShelfBottomHeight;
        private int                 mShelfTopHeight;
        private int                 mShelfFloorHeight;
        private int                 mToBottomSpace;

        private int                 mMarginLeft;
        private int                 mMarginTop;
        private int                 mMarginRight;
        private int                 mMarginBottom;

        private int                 mItemWidth;
        private int                 mItemHeight;

        private int                 mBookWidth;
        private int                 mBookHeight;

        public PageGrid(Context context) {
            super(context);
            this.init(context);
        }

        /**
         * Enables drawing caches for the page and its children so pages can be drawn from cached
         * bitmaps while scrolling.
         */
        private void init(Context context) {
            setWillNotDraw(true);
            setBackgroundDrawable(null);
            setDrawingCacheEnabled(true);

            setChildrenDrawingCacheEnabled(true);
            setChildrenDrawnWithCacheEnabled(true);
            setAlwaysDrawnWithCacheEnabled(false);
        }

        /**
         * Derives the cell size and spacing from the measured size and shelf attributes, replacing
         * the top margin and spacings set earlier by setMargin and setSpacing.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int shelfWidth = getMeasuredWidth();
            int shelfHeight = getMeasuredHeight();

            mItemWidth = mBookWidth;
            mItemHeight = mBookHeight;

            int floorHeight;

            // Divides the height left after the top, bottom and the separators between rows into
            // equal rows: 900 high with top 50, bottom 50, separator 20 and 3 rows gives (900 −
            // 100 − 40) / 3 = 253.
            floorHeight = (shelfHeight - mShelfTopHeight - mShelfBottomHeight - mShelfFloorHeight
                    * (mNumRows - 1))
                    / mNumRows;

            if (floorHeight - mToBottomSpace <= mItemHeight) {

                // the book does not fit on a floor: shrink it, keeping a 7:5 height-to-width ratio
                mItemHeight = floorHeight - mToBottomSpace - 10;
                // With a 230 high book and 30 bottom space, 223 is too small, so the height
                // becomes 253 − 30 − 10 = 213 and the width 213 × 5 / 7 = 152.
                mItemWidth = mItemHeight * 5 / 7;
            }

            // Splits the width left after both side margins and the items among the gaps between
            // columns: 720 wide, margin 30 and three items 150 wide give (720 − 60 − 450) / 2 =
            // 105. The column count must exceed one here.
            mHorizontalSpacing = (shelfWidth - mMarginLeft * 2 - mItemWidth * mNumColumns)
                    / (mNumColumns - 1);

            // Makes the row pitch (item height plus spacing) equal to one row plus one separator
            // plus one pixel, so each book lines up with its own row.
            mVerticalSpacing = floorHeight - mItemHeight + mShelfFloorHeight + 1;

            // Puts the first row's books so their bottoms sit mToBottomSpace above the bottom of
            // the first row below the top band.
            mMarginTop = floorHeight - mItemHeight - mToBottomSpace + mShelfTopHeight;

        }

        /**
         * Left empty because item views are positioned by layoutChild and by the outer grid's
         * offsets, not by layout passes.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

        }

        /**
         * Centres the child in its cell, shrinking it to the cell size at most: a 100 by 140 child
         * in a 152 by 213 cell is inset by 26 and 36.
         */
        public void layoutChild(int position) {
            if (position >= 0 && position < getChildCount()) {
                View child = getChildAt(position);
                int w = mItemWidth;
                int h = mItemHeight;
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                cw = Math.min(cw, w);
                ch = Math.min(ch, h);
                int[] l_t = new int[2];
                getChildLeftAndTop(position, l_t);
                int left = l_t[0] + (w - cw) / 2;
                int top = l_t[1] + (h - ch) / 2;
                int right = left + cw;
                int bottom = top + ch;

                child.layout(left, top, right, bottom);
            }
        }

        /**
         * Gives the child exactly the cell size, creating cell-sized LayoutParams when it has
         * none.
         */
        public void measureChild(View child) {
            LayoutParams p = child.getLayoutParams();
            if (p == null) {
                p = new LayoutParams(mItemWidth, mItemHeight);
                child.setLayoutParams(p);
            }
            int heightSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
            int widthSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);

        }

        /**
         * These overrides keep the ViewGroup behaviour but make the protected methods callable
         * from the enclosing grid in the same package.
         */
        @Override
        protected boolean addViewInLayout(View child, int index,
                LayoutParams params, boolean preventRequestLayout) {

            return super.addViewInLayout(child, index, params, preventRequestLayout);
        }

        @Override
        protected void detachAllViewsFromParent() {

            super.detachAllViewsFromParent();
        }

        @Override
        protected void detachViewFromParent(int index) {

            super.detachViewFromParent(index);
        }

        @Override
        protected void detachViewFromParent(View child) {

            super.detachViewFromParent(child);
        }

        @Override
        protected void detachViewsFromParent(int start, int count) {

            super.detachViewsFromParent(start, count);
        }

        @Override
        protected void attachViewToParent(View child, int index, LayoutParams params) {

            super.attachViewToParent(child, index, params);
        }

        /**
         * Only a changed colour is stored, and the cached bitmap is dropped so it is redrawn with
         * the new colour.
         */
        @Override
        public void setDrawingCacheBackgroundColor(int color) {
            if (color != getDrawingCacheBackgroundColor()) {
                super.setDrawingCacheBackgroundColor(color);
                destroyDrawingCache();
            }
        }

        /**
         * Forwards the flag to setChildrenDrawingCacheEnabled rather than to the superclass method
         * of the same name.
         */
        @Override
        protected void setChildrenDrawnWithCacheEnabled(boolean enabled) {
            super.setChildrenDrawingCacheEnabled(enabled);
        }

        /**
         * Right and bottom are stored as given; the top margin is replaced in onMeasure.
         */
        public void setMargin(int left, int top, int right, int bottom) {
            mMarginLeft = left;
            mMarginTop = top;
            mMarginRight = right;
            mMarginBottom = bottom;
        }

        /**
         * Both values are replaced when onMeasure runs.
         */
        public void setSpacing(int horizontal, int vertical) {
            mHorizontalSpacing = horizontal;
            mVerticalSpacing = vertical;
        }

        public void setRowAndColumn(int pagenum, int r, int c) {
            mNumRows = r;
            mNumColumns = c;
            mPageNum = pagenum;
        }

        public void setShelfAttrs(int shelfTopHeight, int shelfBottomHeight,
                int shelfFloorHeight, int toBottomSpace) {
            mShelfTopHeight = shelfTopHeight;
            mShelfBottomHeight = shelfBottomHeight;
            mShelfFloorHeight = shelfFloorHeight;
            mToBottomSpace = toBottomSpace;
        }

        private void setBookSize(int bookWidth, int bookHeight) {
            mBookWidth = bookWidth;
            mBookHeight = bookHeight;
        }

        /**
         * Gives a cell's top-left corner as margin plus the cell's column or row times the cell
         * size plus spacing: column 2 with margin 30, spacing 105 and width 150 starts at 30 + 2 ×
         * 255 = 540. Cells outside the page give −1, −1.
         */
        public void getChildLeftAndTop(int position, int[] l_t) {
            int[] r_c = new int[2];
            getChildRowAndCol(position, r_c);

            if (r_c[0] == -1 || r_c[1] == -1) {
                l_t[0] = -1;
                l_t[1] = -1;
                return;
            }

            if (r_c[1] != 0) {
                l_t[0] = mMarginLeft + (mHorizontalSpacing * r_c[1]) + (mItemWidth * r_c[1]);
            }
            else {
                l_t[0] = mMarginLeft + (mItemWidth * r_c[1]);
            }

            if (r_c[0] != 0) {
                l_t[1] = mMarginTop + (mVerticalSpacing * r_c[0]) + (mItemHeight * r_c[0]);
            }
            else {
                l_t[1] = mMarginTop + (mItemHeight * r_c[0]);
            }

        }

        /**
         * Turns a cell index into row and column, for example 7 with three columns gives row 2,
         * column 1; indices outside the page give −1, −1.
         */
        public void getChildRowAndCol(int position, int[] r_c) {
            int itemCount = mNumRows * mNumColumns;
            if (position < 0 || position >= itemCount) {
                r_c[0] = -1;
                r_c[1] = -1;
                return;
            }
            r_c[0] = position / mNumColumns;
            r_c[1] = r_c[0] != 0 ? position % mNumColumns : position;
        }

        public int getPageNum() {
            return mPageNum;
        }

        /**
         * Adapter position of the page's first cell: page 2 of a three-by-three grid starts at 18.
         */
        public int getStartPosition() {
            return mPageNum * mNumColumns * mNumRows;
        }

        /**
         * Returns the first item view whose frame contains the point in this page's coordinates,
         * or null.
         */
        public View pointToView(int x, int y) {
            int childCount = getChildCount();

            if (childCount > 0) {
                Rect frame = new Rect();
                View child;
                for (int i = 0; i < childCount; ++i) {
                    child = getChildAt(i);
                    child.getHitRect(frame);
                    if (frame.contains(x, y)) {
                        return child;
                    }
                }
            }
            return null;
        }

        /**
         * Like pointToView, but returns the adapter position, that is the page's first position
         * plus the child index, or INVALID_POSITION.
         */
        public int pointToPosition(int x, int y) {
            int childCount = getChildCount();
            if (childCount > 0) {
                Rect frame = new Rect();
                for (int i = 0; i < childCount; ++i) {
                    View child = getChildAt(i);
                    child.getHitRect(frame);
                    if (frame.contains(x, y)) {
                        return getStartPosition() + i;
                    }
                }
            }
            return INVALID_POSITION;
        }

        public int getItemHeight() {
            return mItemHeight;
        }

        public int getItemWidth() {
            return mItemWidth;
        }

    }

    /**
     * Told about pages the grid adds, current and total page changes (−1 when there are none), and
     * each drag step's clamped distance.
     */
    public interface OnSlidePageGridListener {

        public void onAddPage(int page);

        public void onCurrentPagesChanged(int page);

        public void onTotalPagesChanged(int page);

        public void onScroll(float distance);

    }

    /**
     * Ease-out curve with overshoot: o(t) = 1 + (t − 1)²((tension + 1)(t − 1) + tension), which
     * starts at 0, ends at 1 and passes 1 on the way when tension is positive.
     */
    static class SlideOvershootInterpolator implements Interpolator {
        private static final float DEFAULT_TENSION = 1.3f;
        private float              mTension        = DEFAULT_TENSION;

        public SlideOvershootInterpolator() {
        }

        /**
         * A longer distance gives proportionally less tension, and so less overshoot; zero or
         * negative distance keeps the default.
         */
        public void setDistance(int distance) {
            mTension = distance > 0 ? DEFAULT_TENSION / distance : DEFAULT_TENSION;
        }

        /**
         * Zero tension leaves the plain cubic 1 + (t − 1)³ with no overshoot; at t = 0.5 that is
         * 0.875.
         */
        public void disableSettle() {
            mTension = 0.f;
        }

        public float getInterpolation(float t) {
            // _o(t) = t * t * ((tension + 1) * t + tension)
            // o(t) = _o(t - 1) + 1
            t -= 1.0f;
            return t * t * ((mTension + 1) * t + mTension) + 1.0f;
        }
    }

    /**
     * On a long press of an item whose image is not tagged empty under tag_empty, adds a page
     * while there are fewer than 15, or shows the shelf-full message. It then vibrates and calls
     * the long-click listener. The view's tag must be LocalShelfAdapter's ViewHolder.
     */
    private void performItemLongClick(View v, int position, long id) {
        if (!(Boolean) ((LocalShelfAdapter.ViewHolder) v.getTag()).image.getTag(R.id.tag_empty)) {
            if (mTotalScreens < 15) {
                addPage();
                if (mListener != null) {
                    mListener.onCurrentPagesChanged(mCurrentScreen);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.book_shelf_full, Toast.LENGTH_SHORT).show();
            }
            AdapterView.OnItemLongClickListener listener = getOnItemLongClickListener();
            if (listener != null) {
                mVibrator.vibrate(VIBRATE_DURATION);
                listener.onItemLongClick(this, v, position, id);
            }
        }
    }

}
