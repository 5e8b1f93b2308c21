/*
 * A scroll view for reading a comic one image at a time. When the user drags past the top or
 * bottom edge, the inner child is shifted by hand. On release, a ViewFlipper swaps in the previous
 * or next page, or the child springs back. The flipper, image list, directory, page index and
 * bitmap cache are static, so every instance shares them. setViewFlipper, setImages and
 * setImagePath must be called before a page turn. Bitmaps are decoded on demand into the cache,
 * and those more than two pages from the current index are recycled each time a page is built.
 */
package com.netease.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.netease.book.R;
import com.netease.book.util.ImgUtils;

import java.io.File;
import java.util.HashMap;

public class ComicPageView extends ScrollView {
	
	/**
	 * Last touch Y, updated on every move, so deltaY is the change since the previous event rather
	 * than since the finger went down.
	 */
	private float y;
	
	// 滚动响应值  
    private int deltaY;  
    // 开始移动布局时记录的原始位置  
    private Rect normal = new Rect();
    
    private int mWidth=800;
    private Paint paint;
    
    private Bitmap mResBitmap;

	/**
	 * Static, so the last flipper set by any instance is the one used for page turns.
	 */
	private static ViewFlipper viewFlipper;
    
    private ImageView mImageView;

	private TextView mPrePageText;

	private TextView mNextPageText;

	private LayoutInflater mInflater;

	private View view;

	private View inner;

	private Context mContext;

	private static String[] images;

	private static String imagePath;
	

	/**
	 * Index into images of the page being shown; animation keeps it between 0 and images.length -
	 * 1.
	 */
	private static int currentIndex=0;
	
	/**
	 * Bitmaps keyed by image index, filled by getImage and pruned by releaseImage.
	 */
	private static HashMap<Integer, Bitmap> imgCache = new HashMap<Integer, Bitmap>();
	
	public ComicPageView(Context context) {
		super(context);
		init(context);
	}

	public ComicPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			// The first child is the content that gets shifted during edge drags; without it,
			// touch handling falls through to ScrollView alone.
			inner = getChildAt(0);
		}
	}
	
    @Override  
    public boolean onTouchEvent(MotionEvent ev) {  
        if (inner == null) {  
            return super.onTouchEvent(ev);  
        } else {  
        	// The extra handling runs before the normal ScrollView scrolling, not instead of it.
        	commOnTouchEvent(ev);  
            return super.onTouchEvent(ev);  
        }  
    }  
	
	public void commOnTouchEvent(MotionEvent ev) {  
        switch (ev.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
            y = ev.getY();  
            break;  
        case MotionEvent.ACTION_UP:  
            // 手指松开.  
            // 开启移动动画  
            if (isNeedAnimation()) {  
                animation();
            }  
            break;  
        case MotionEvent.ACTION_MOVE:  
            float nowY = ev.getY();  
            /** 
             * deltaY=偏移量 
             */  
            deltaY = (int) (y - nowY);  
            scrollBy(0, deltaY / 2);  
            y = nowY;  
            // 当滚动到最上或者最下时就不会再滚动，这时移动布局  
            if (isNeedMove()) {  
                // Only the first edge move of a drag records the resting bounds; later moves must
                // not overwrite them with shifted ones.
                if (normal.isEmpty()) {  
                    normal.set(inner.getLeft(), inner.getTop(),
                    		inner.getRight(),inner.getBottom());  
                }  
                inner.layout(inner.getLeft(), inner.getTop() - deltaY, inner  
                        .getRight(), inner.getBottom() - deltaY);
                
                // Dragging downward off the top of any page but the first reveals the
                // previous-page hint.
                if(currentIndex != 0 && deltaY < 0){
                	inner.findViewById(R.id.pre_page).setVisibility(View.VISIBLE);
                }
            }  
            break;  
        default:  
            break;  
        }  
    }

    /** 
     * 回缩动画 
     */  
    private void onReset() {  
        // Translates from the child's current top to its resting top, then lays the child back at
        // the saved bounds and clears them so the next drag records afresh.
        TranslateAnimation ta = new TranslateAnimation(0, 0, inner.getTop(),  
                normal.top);  
        ta.setDuration(200);  
        inner.startAnimation(ta);  
        inner.layout(normal.left, normal.top, normal.right, normal.bottom);  
        normal.setEmpty();  
          
    }  
      
    /** 
     * 开启动画移动 
     */  
    public void animation() {  
    	
    	//向上滑动,加载下一页
        if (deltaY > 0) {
        	// deltaY holds only the last move's change, so the final movement direction picks the
        	// page, not the whole drag. On the last image there is nothing further, so the child
        	// springs back.
        	if(currentIndex==images.length-1){
        		onReset();
        	}else{
                // The increment is clamped, so currentIndex cannot pass the last image.
                if (currentIndex<images.length) {  
                	currentIndex++;
    				if(currentIndex>=images.length){
    					currentIndex=images.length-1;
    				}
                }  
                // The new page is added after the current one, shown with upward slide animations,
                // then index 0, the page that was showing, is removed.
                viewFlipper.addView(getNextPage());  
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_in));  
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));  
                viewFlipper.showNext();  
                viewFlipper.removeViewAt(0); 
        	}
		//向下滑动,加载上一页
        } else if (deltaY < 0) {
        	// The first page has no predecessor, so the child only springs back.
        	if(currentIndex==0){
                onReset();  
        	}else{
                // The decrement is clamped at 0, mirroring the forward case.
                if (currentIndex<images.length) { 
                	currentIndex--;
    				if(currentIndex<0){
    					currentIndex=0;
    				}
                } 
                viewFlipper.addView(getPrePage());
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,  
                        R.anim.push_down_in));  
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,  
                        R.anim.push_down_out));  
                viewFlipper.showNext();  
                viewFlipper.removeViewAt(0);  
        	}
        } else {
            // A release whose last move had no vertical change just restores the child.
            onReset();
        }  
    }  
  
    /** 
     * 是否可以开启移动动画 
     *  
     * @return 
     */  
    public boolean isNeedAnimation() {  
        // True only after an edge drag recorded resting bounds in normal.
        return !normal.isEmpty();  
    }  
  
    /** 
     * 判断是否需要移动（内部view是否滑动到顶或底部） 
     * @return 
     */  
    public boolean isNeedMove() {  
        // offset is the largest scroll position, so scrollY of 0 or offset means the top or
        // bottom. For a child 3000 px tall in a 1000 px view, offset is 2000.
        int offset = inner.getMeasuredHeight() - getHeight();  
        int scrollY = getScrollY();  
        if (scrollY == 0 || scrollY == offset) {  
            return true;  
        }  
        return false;  
    }  
    
  	
  	/**
  	 * Builds a new page view for currentIndex and keeps its hint and image views in the fields.
  	 * Out-of-window bitmaps are released first, then the current image comes from the cache. An
  	 * OutOfMemoryError leaves the page without an image.
  	 */
  	public View getPrePage() {
  		view = mInflater.inflate(R.layout.comic_page_item_view, null);
  		mPrePageText = (TextView) view.findViewById(R.id.pre_page);
  		mNextPageText = (TextView) view.findViewById(R.id.next_page);
  		mImageView = (ImageView) view.findViewById(R.id.img);
  		// For an index outside the image list, the inflated layout is returned with no image and
  		// its hints untouched.
  		if(currentIndex>=0 && currentIndex<images.length){
  			try {
  				releaseImage();
				mResBitmap = getImage(currentIndex, imagePath + File.separator + images[currentIndex]);
				mImageView.setImageBitmap(mResBitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
  			mPrePageText.setVisibility(View.GONE);
  		}
  		return view;
  	}

  	
  	/**
  	 * Same as getPrePage, but also hides the next-page hint on the last image.
  	 */
  	public View getNextPage() {
  		view = mInflater.inflate(R.layout.comic_page_item_view, null);
  		mPrePageText = (TextView) view.findViewById(R.id.pre_page);
  		mNextPageText = (TextView) view.findViewById(R.id.next_page);
  		mImageView = (ImageView) view.findViewById(R.id.img);
  		if(currentIndex>=0 && currentIndex<images.length){
  			try {
  				releaseImage();
  				mResBitmap = getImage(currentIndex, imagePath + File.separator + images[currentIndex]);
				mImageView.setImageBitmap(mResBitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
  			mPrePageText.setVisibility(View.GONE);
  			if(currentIndex==images.length-1){
  				mNextPageText.setVisibility(View.GONE);
  			}
  		}
  		return view;
  	}
  	
  	/**
  	 * Turns the page with the stored deltaY without changing currentIndex. Index and direction
  	 * must be set first, for example through setCurrentIndex and setDeltaY. A deltaY of 0 does
  	 * nothing.
  	 */
  	public void getNewComicPage() {
		
		if (deltaY > 0) {//向上滑动 加载下一页
			viewFlipper.addView(getNextPage());
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));
            viewFlipper.showNext();  
            viewFlipper.removeViewAt(0);    
        } else if (deltaY < 0) {//向下滑动 加载上一页
            viewFlipper.addView(getPrePage());//添加上一页
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_down_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_down_out));
            viewFlipper.showNext();    //显示新添加的一屏
            viewFlipper.removeViewAt(0); //移除第一屏
        }
	}
  	
	/**
	 * Returns the cached bitmap for the index or decodes the file on a miss. A null decode is
	 * stored, but being null it is decoded again on the next request.
	 */
	private Bitmap getImage(int position,String path) {
		Bitmap currentBitmap = imgCache.get(position);
		if(currentBitmap==null){
			currentBitmap = ImgUtils.getBitmap(path, 1);
			imgCache.put(position, currentBitmap);
		}
		return currentBitmap;
	}
	
	/**
	 * With currentIndex 5, indexes 0..2 and 8 up to the last image are released, keeping 3..7.
	 */
	private void releaseImage() {
		// Recycles every cached bitmap outside currentIndex - 2 to currentIndex + 2. Near either
		// end of the list, the loop on that side does not run.
		int start = currentIndex-2;
		int end = currentIndex+2;
		for(int i=0;i<start;i++){
			recycleImage(imgCache.get(i), i);		
		}
		for(int i=end+1;i<images.length;i++){
			recycleImage(imgCache.get(i), i);		
		}
	}

	private void recycleImage(Bitmap bitmap,int position) {
		// Only live bitmaps are dropped. A recycled bitmap cannot be drawn again, so it is removed
		// from the cache before recycling.
		if (bitmap != null && !bitmap.isRecycled()) {
			imgCache.remove(position);
			bitmap.recycle();
		}
	}

	/**
	 * Writes the static field, affecting every instance.
	 */
	public void setViewFlipper(ViewFlipper viewFlipper) {
		ComicPageView.viewFlipper = viewFlipper;
	}
	public void setmPrePageText(TextView mPrePageText) {
		this.mPrePageText = mPrePageText;
	}
	public void setmNextPageText(TextView mNextPageText) {
		this.mNextPageText = mNextPageText;
	}
	public void setmImageView(ImageView mImageView) {
		this.mImageView = mImageView;
	}
	
	
	public void setmWidth(int mWidth) {
		this.mWidth = mWidth;
	}


	/**
	 * Shared by every instance and read with the static imagePath to build file paths.
	 */
	public void setImages(String[] images) {
		ComicPageView.images = images;
	}

	public void setImagePath(String imagePath) {
		ComicPageView.imagePath = imagePath;
	}


	public static int getCurrentIndex() {
		return currentIndex;
	}

	public void setDeltaY(int deltaY) {
		this.deltaY = deltaY;
	}


	/**
	 * Changing the index alone shows nothing; getNewComicPage or a page build must follow.
	 */
	public static void setCurrentIndex(int currentIndex) {
		ComicPageView.currentIndex = currentIndex;
	}


}
