/*
 * Displays one comic page image in vertical mode, decoding it from a local file. The file path is
 * the configured image directory joined with the name passed to getBitmap.
 */
package com.netease.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import java.io.File;

public class ComicPage extends ImageViewer {
	
	private String imagePath;
	
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public ComicPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVertical(true);
	}

	public ComicPage(Context context) {
		super(context);
		setVertical(true);
	}

	@Override
	public Bitmap getBitmap(String url) {
		try {// 从本地文件解码图片
			// A failure that throws here makes the method return null, as decodeFile itself does
			// for an unreadable file.
			return BitmapFactory.decodeFile(imagePath + File.separator + url);
		} catch (Exception e) {
			return null;
		}
	}


}
