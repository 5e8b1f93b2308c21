package com.netease.book.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.book.R;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.ImageLoadingTask;
import com.netease.book.util.Constant;
import com.netease.util.StringUtils;
import com.netease.util.task.BaseDataAsyncTask;

import java.io.File;

/**
 * An ImageView that shows a network image. The image is saved under Constant.FILE_TMP_IMG as
 * "<name>.<WxH>.auto.jpg" and taken from there when it is already saved; default_cover is shown
 * until it arrives or when it cannot be had.
 */
public class LoadingImageView extends ImageView implements BaseDataAsyncTask.DataAsyncCallback {

	private ImageLoadingTask mTask;
	private int mFlag;

	public LoadingImageView(Context context) {
		super(context);
	}

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Same as the three-argument form with flag 0, so a failed load never sets the tag or
	 * broadcasts.
	 */
	public void setLoadingDrawable(String url, String size) {
		setLoadingDrawable(url, 0, size);
	}

	/**
	 * With flag Constant.BOOK_DETAILS_DOWNLOAD_IMAGE a failed load sets the tag
	 * R.id.tag_relative_img_id to true and broadcasts Constant.ACTION_LOADIMAGE_FAILED.
	 */
	public void setLoadingDrawable(String url, int flag, String size) {
		// A recycled row drops the image it was loading before.
		cancelTask();
		// Stored before the empty-url check, because loadFailed reads it.
		mFlag = flag;
		if (TextUtils.isEmpty(url)) {
			setImageResource(R.drawable.default_cover);
			// An empty url counts as a failed load, so the flagged caller still gets its
			// broadcast.
			loadFailed();
			return;
		}
		String path = Constant.FILE_TMP_IMG + StringUtils.getNameFromPath(url) + "." + size + ".auto.jpg";
		if (new File(path).exists()) {
			// A saved file for this url and size skips the network entirely.
			setImageURI(Uri.parse(path));
			return;
		}
		// Replaces whatever a recycled view showed until the download calls back.
		setImageResource(R.drawable.default_cover);
		mTask = new ImageLoadingTask(getContext(), DataAsyncTask.TASK_IMAGE_LOADING, this);
		mTask.setSavePath(Constant.FILE_TMP_IMG);
		mTask.execute(url, size);
	}

	private void cancelTask() {
		if (mTask != null) {
			mTask.cancel(true, true);
		}
		mTask = null;
	}

	private void loadFailed() {
		if (mFlag == Constant.BOOK_DETAILS_DOWNLOAD_IMAGE) {
			setTag(R.id.tag_relative_img_id, Boolean.TRUE);
			getContext().sendBroadcast(new Intent(Constant.ACTION_LOADIMAGE_FAILED));
		}
	}

	@Override
	public void onPostExecute(int what, Object data) {
		// Cleared first so a later cancelTask does not cancel a task that has already finished.
		mTask = null;
		if (data != null) {
			// Non-null data is taken as the saved file's path.
			setImageURI(Uri.parse(data.toString()));
		} else {
			loadFailed();
		}
	}

	@Override
	public void onPreExecute(int what) {
	}

	@Override
	public void onProgressUpdate(int what, Object data) {
	}

	@Override
	public void onCancelled(int what) {
	}
}
