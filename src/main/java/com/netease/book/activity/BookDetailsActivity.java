/*
 * Shows one catalogue book's detail page. It fills the header from the launching intent, fetches
 * full details asynchronously and swaps a loading panel for either the content or a retry screen.
 * Results come back through onPostExecute: the details task fills text, cover, download state and
 * up to five related books, then starts a comment-count task. Download progress arrives by
 * broadcast to mReceiver, and UIHandler applies the panel switches and the related-book captions.
 * The layout is re-inflated and reloaded on retry or on the refresh menu item.
 */
package com.netease.book.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.model.Book;
import com.netease.book.model.CommentParams;
import com.netease.book.model.LocalBook;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.GetBookDetailsTask;
import com.netease.book.task.GetCommentCountTask;
import com.netease.book.task.ImageLoadingTask;
import com.netease.book.util.BookStringUtils;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.book.util.ShareUtils;
import com.netease.book.view.LoadingImageView;
import com.netease.book.weibo.WeiboLogin;
import com.netease.util.PrefHelper;
import com.netease.util.StringUtils;
import com.netease.util.activity.BaseActivity;
import com.meltavex.api.connect.android.Renren;

import java.io.File;
import java.util.ArrayList;

public class BookDetailsActivity extends BaseActivity {
	private String url;
	private LoadingImageView image;
	private LoadingImageView img1;
	private LoadingImageView img2;
	private LoadingImageView img3;
	private LoadingImageView img4;
	private LoadingImageView img5;
	private TextView rtx1;
	private TextView rtx2;
	private TextView rtx3;
	private TextView rtx4;
	private TextView rtx5;
	private Button expand;
	private TextView intro;
	private TextView category;
	private TextView author;
	private TextView title;
	private TextView keyWords;
	private TextView publisher;
	private TextView size;
	private Button localShelfBtn;
	private ImageView downloadBtn;
	private ImageView shareBtn;
	private TextView tips;
	private RelativeLayout weiboFirstLayout;
	private TextView commentsCount;
	private LinearLayout failedLayout;
	private ImageView errorImage;
	private TextView errorTips;
	private TextView commentsTips;
	private LinearLayout loadingContentLayout;
	private ScrollView contentLayout;
	private LinearLayout loadingLayout;
	private Button backBtn;
	
	private Book book;
	private GetCommentCountTask mGetCommentCountsTask;
	
	/**
	 * True while the intro shows the whole description; the expand button flips it and swaps its
	 * own icon to match.
	 */
	private boolean isUnfolded = false;
	private AnimationDrawable downloadedAnim;
	private AnimationDrawable downloadingAnim;
	private String bookId;
	private String bookName;
	private String bookKeyWords;
	private String bookAuthor;
	private Resources resources;
	private Context mContext;

	private String imgName;
	private int imageHeight;
	private int imageWidth;
	private int tmpImageWidth;
	private int tmpImageHeight;
	/**
	 * Cleared by setBookInfo when the small list cover is already cached, so onPostExecute reuses
	 * that file instead of loading the large cover.
	 */
	private boolean needDownloadImage = true;

	/**
	 * Trimmed, decoded description kept for the expand toggle; it stays empty if decoding never
	 * runs.
	 */
	private String introText = "";
	/**
	 * Collapse limit: a 120-character intro shows its first 50 characters plus "...", while one of
	 * 50 or fewer shows whole.
	 */
	private static final int BOOKINTRO_TEXT_COUNT = 50;
	
	
	/**
	 * The pixel sizes are read before setBookDetailsLayout because setBookInfo builds the cached
	 * cover file name from tmpImageWidth and tmpImageHeight, and onPostExecute uses imageWidth and
	 * imageHeight in the cover size string.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		resources = getResources();
		imageWidth = resources.getDimensionPixelSize(R.dimen.high_resolution_item_width);
		imageHeight = resources.getDimensionPixelSize(R.dimen.high_resolution_item_height);
		tmpImageWidth = (int) resources.getDimension(R.dimen.list_item_img_width);
		tmpImageHeight = (int) resources.getDimension(R.dimen.list_item_img_height);
		setBookDetailsLayout();
	}
	
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init; the receiver stays live for the activity's whole
		// lifetime.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Every call re-inflates the layout and runs init again, which finds the views afresh and
	 * starts a new details fetch; retry and the refresh menu rely on this to reload.
	 */
	private void setBookDetailsLayout() {
		setContentView(R.layout.book_details_layout);
		init();
		loadingLayout.setVisibility(View.VISIBLE);
		loadingContentLayout.setVisibility(View.GONE);
		failedLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Reached when the details lack a product id or the back key is pressed while loading; it
	 * hides every other panel so only the error view shows.
	 */
	private void setFailedLayout() {
		contentLayout.setVisibility(View.GONE);
		loadingContentLayout.setVisibility(View.GONE);
		failedLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		
		errorImage = (ImageView)findViewById(R.id.error_image);
		errorTips = (TextView)findViewById(R.id.error_tips);
		errorImage.setImageResource(R.drawable.net_error_image);
		errorTips.setText(R.string.net_error);
		Button retryBtn = (Button)findViewById(R.id.retry_button);
		// This local lookup of mode_switcher gives the same back behaviour as the field in
		// setUpViews.
		Button backBtn = (Button)findViewById(R.id.mode_switcher);
		backBtn.setBackgroundResource(R.drawable.back_button_selector);
		backBtn.setText(R.string.str_go_back);
		backBtn.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.back_button_paddingLeft), 0, 0, 0);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button onlineLib = (Button)findViewById(R.id.online_library);
		// On the error screen the online_library button is relabelled and now just closes the
		// page, replacing the shelf listener set in setOnListeners.
		onlineLib.setOnClickListener(onlineLibListener);
		onlineLib.setText(R.string.localshelf_top_title_library);
		retryBtn.setOnClickListener(retryListener);
	}
	
	/**
	 * Order matters: views must be found before setBookInfo writes to them, and setBookInfo must
	 * set url before getData runs; the receiver is registered last.
	 */
	private void init() {
		setUpViews();
		setOnListeners();
		Intent intent = getIntent();
		setBookInfo(intent);
		getData(url);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_loadimage_failed");
		filter.addAction("success");
		filter.addAction("action_download_book_not_exist");
		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Reads the extras that list screens and relativeImgListener put on the intent. If any step in
	 * the try throws, the later assignments are skipped and url may stay unset.
	 */
	private void setBookInfo(Intent intent) {
		if(intent != null) {
			try {
				bookId = intent.getStringExtra("bid");
				bookName = BookStringUtils.htmlDecoder(intent.getStringExtra("bname"));
				bookKeyWords = BookStringUtils.htmlDecoder(intent.getStringExtra("tag"));
				bookAuthor = BookStringUtils.htmlDecoder(intent.getStringExtra("author"));
				imgName = StringUtils.getNameFromPath(intent.getStringExtra("book_img"));
				// Cached list-cover name: with a base name "cover" and list sizes 90 by 120 this
				// gives "cover.90x120.auto.jpg" under FILE_TMP_IMG.
				imgName = imgName + "." + tmpImageWidth + "x" + tmpImageHeight + ".auto.jpg";
				url = String.format("http://catalog.example/book/detail/%s.html", bookId);
			} catch( Exception e) {
				e.printStackTrace();
			}
			title.setText(bookName);
			keyWords.setText(bookKeyWords);
			author.setText(bookAuthor);
			// Share and download stay hidden until onPostExecute confirms a valid product id.
			shareBtn.setVisibility(View.INVISIBLE);
			downloadBtn.setVisibility(View.INVISIBLE);
			if(!TextUtils.isEmpty(imgName)) {
				File srcFile = new File(Constant.FILE_TMP_IMG + imgName);
				if(srcFile != null && srcFile.exists()) {
					image.setImageURI(Uri.parse(Constant.FILE_TMP_IMG + imgName));
					needDownloadImage = false;
				} else {
					image.setImageResource(R.drawable.default_cover);
				}
			}
			// Covers the case where imgName is empty, so the cover is never left blank.
			if(image.getDrawable() == null) {
				image.setImageResource(R.drawable.default_cover);
			}
		}
	}
	
	/**
	 * Scans the local shelf list: it returns 0 when the first entry with this product id has type
	 * "book", 1 when it has type "download", and -1 when no matching entry has either type. The
	 * first such match decides the result.
	 */
	private int hasDownloaded(String bookId) {
		int result = -1;
		ArrayList<LocalBook> list = BookUtils.getRealAndDownloadBookList(mContext, getContentResolver());
		for(LocalBook book : list) {
			if(bookId.equals(book.getProductID())) {
				String type = book.getType();
				if(type.equals("book")) {
					result = 0;
					break;
				} else if(type.equals("download")) {
					result = 1;
					break;
				} 
			}
		}
		return result;
	}
	
	/**
	 * The activity is passed as the callback, so the parsed Book comes back to onPostExecute under
	 * TASK_GET_BOOK_DETAILS.
	 */
	private void getData(String url) {
		GetBookDetailsTask task = new GetBookDetailsTask(mContext, DataAsyncTask.TASK_GET_BOOK_DETAILS, this);
		task.execute(url);
	}
	
	private void setUpViews() {
		contentLayout = (ScrollView) findViewById(R.id.book_details_content);
		failedLayout = (LinearLayout) findViewById(R.id.book_details_failed);
		loadingContentLayout = (LinearLayout) findViewById(R.id.loading_content_layout);
		loadingLayout = (LinearLayout) findViewById(R.id.book_details_loading);

		image = (LoadingImageView) findViewById(R.id.book_image);
		expand = (Button) findViewById(R.id.expand);
		localShelfBtn = (Button) findViewById(R.id.online_library);
		// In normal mode this top-right button leads to the local shelf; setFailedLayout relabels
		// it.
		localShelfBtn.setText(R.string.book_shelf);
		title = (TextView) findViewById(R.id.top_title);
		tips = (TextView) findViewById(R.id.tips);
		tips.setVisibility(View.GONE);
		backBtn = (Button) findViewById(R.id.mode_switcher);
		backBtn.setBackgroundResource(R.drawable.back_button_selector);
		backBtn.setText(R.string.str_go_back);
		backBtn.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.back_button_paddingLeft), 0, 0, 0);
		
		author = (TextView) findViewById(R.id.author);
		publisher = (TextView) findViewById(R.id.publisher);
		category = (TextView) findViewById(R.id.category);
		keyWords = (TextView) findViewById(R.id.keywords);
		size = (TextView) findViewById(R.id.size);
		intro = (TextView) findViewById(R.id.intro);
		
		shareBtn = (ImageView) findViewById(R.id.book_share);
		downloadBtn = (ImageView) findViewById(R.id.book_download);
		// Both buttons start disabled so a click cannot reach a null book before the details
		// arrive.
		shareBtn.setEnabled(false);
		downloadBtn.setEnabled(false);
		
		weiboFirstLayout = (RelativeLayout) findViewById(R.id.weibo_first_layout);
		commentsCount = (TextView) findViewById(R.id.title_posts);
		commentsTips = (TextView) findViewById(R.id.comments_tips);
		
		img1 = (LoadingImageView) findViewById(R.id.relevance1);
		img2 = (LoadingImageView) findViewById(R.id.relevance2);
		img3 = (LoadingImageView) findViewById(R.id.relevance3);
		img4 = (LoadingImageView) findViewById(R.id.relevance4);
		img5 = (LoadingImageView) findViewById(R.id.relevance5);
		
		rtx1 = (TextView) findViewById(R.id.rtx1);
		rtx2 = (TextView) findViewById(R.id.rtx2);
		rtx3 = (TextView) findViewById(R.id.rtx3);
		rtx4 = (TextView) findViewById(R.id.rtx4);
		rtx5 = (TextView) findViewById(R.id.rtx5);
		// Related-book captions stay hidden until UIHandler message 1 shows the ones whose image
		// tag is true.
		rtx1.setVisibility(View.GONE);
		rtx2.setVisibility(View.GONE);
		rtx3.setVisibility(View.GONE);
		rtx4.setVisibility(View.GONE);
		rtx5.setVisibility(View.GONE);
	}
	
	private void setOnListeners() {
		expand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The eight leading spaces act as a paragraph indent, in both the folded and the
				// unfolded text.
				if(!isUnfolded) {
					intro.setText("        " + introText);
					expand.setBackgroundResource(R.drawable.details_button_close);
					isUnfolded = true;
				} else {
					if(introText.length() > BOOKINTRO_TEXT_COUNT) {
						intro.setText("        " + introText.substring(0, BOOKINTRO_TEXT_COUNT) + "...");
					} else {
						intro.setText("        " + introText);
					}
					expand.setBackgroundResource(R.drawable.details_button_expand);
					isUnfolded = false;
				}
			}
		});
		
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are ignored until the details have loaded. The button is disabled at once
				// to block repeat downloads and only comes back when mReceiver gets
				// "action_download_book_not_exist".
				if(book != null) {
					downloadBtn.setEnabled(false);
					downloadBtn.setBackgroundResource(R.anim.book_details_downloading);
					downloadingAnim = (AnimationDrawable)downloadBtn.getBackground();
					if(downloadingAnim != null) {
						downloadingAnim.start();
					}
					// The large cover is fetched along with the book; then a "start" broadcast
					// carries the Book parcelable to whichever component runs the download.
					downloadBookCover();
					Intent intent = new Intent("start");
					intent.putExtra("parcelable_data_book", book);
					sendBroadcast(intent);
				}
			}
		});
		
		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				String shareText1 = resources.getString(R.string.share_book_text1);
				// book is set here, because the share button is only enabled in onPostExecute
				// after a valid result.
				String bookName = book.getShortName();
				String bookAuthor = book.getAuthor();
				ShareUtils.showShareBox(mContext, resources, shareText1 + bookName + "》，" + bookAuthor + "。", book.getWebUrl());
			}
		});
		
		weiboFirstLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the comment thread and board ids from the loaded Book;
				// startGetCommentCountsTask uses the same pair for the count.
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("comments_id", book.getCommentsId());
				intent.putExtra("board_id", book.getBoardId());
				intent.putExtra("book_name", book.getShortName());
				startActivity(intent);
			}
		});
		
		localShelfBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, LocalShelfActivity.class));
				// Finishing keeps this detail page off the back stack once the user jumps to the
				// shelf.
				finish();
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		img1.setOnClickListener(relativeImgListener);
		img2.setOnClickListener(relativeImgListener);
		img3.setOnClickListener(relativeImgListener);
		img4.setOnClickListener(relativeImgListener);
		img5.setOnClickListener(relativeImgListener);
	}
	
	private View.OnClickListener relativeImgListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the Book.Relative stored by onPostExecute; only slots with a non-null
			// entry receive one.
			Book.Relative relative = (Book.Relative) v.getTag(R.id.tag_relative_id);
			// Opens a fresh detail page using the same extra keys setBookInfo reads, then finishes
			// this one so browsing related books does not stack pages.
			Intent intent = new Intent(mContext, BookDetailsActivity.class);
			intent.putExtra("bid", relative.getProductId());
			intent.putExtra("bname", relative.getShortName());
			intent.putExtra("author", relative.getAuthor());
			intent.putExtra("tag", relative.getKeyName());
			intent.putExtra("book_img", relative.getSphoto());
			startActivity(intent);
			finish();
		}
	};
	
	private View.OnClickListener retryListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A retry rebuilds the whole screen and fetch, including the loading panel.
			setBookDetailsLayout();
		}
	};
	
	private View.OnClickListener onlineLibListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * No callback: the larger cover is saved to the book image directory
	 * alongside the download.
	 */
	private void downloadBookCover() {
		// The size string is "width x height" of the large cover; 300 by 400 pixels would give
		// "300x400".
		ImageLoadingTask task = new ImageLoadingTask(mContext, DataAsyncTask.TASK_GET_BOOK_DETAILS_IMAGE, null);
		task.setSavePath(Constant.FILE_DIR_BOOK_IMG);
		task.execute(book.getImage(), imageWidth + "x" + imageHeight);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// An image-load failure makes UIHandler recheck the related images and show captions
			// for those tagged as loaded.
			if(action.equals("action_loadimage_failed")) {
				UIHandler.sendEmptyMessage(1);
			}
			if(action.equals("success")) {
				String bookId = intent.getStringExtra("book_id");
				// Ignores completions that come before the details load or that belong to another
				// book.
				if(book == null || !bookId.equals(book.getProductID()))
					return;
				if(downloadingAnim != null) {
					downloadingAnim.stop();
				}
				// The downloading animation is swapped for the downloaded one; the button stays
				// disabled.
				downloadBtn.setBackgroundResource(R.anim.book_details_downloaded);
				downloadedAnim = (AnimationDrawable)downloadBtn.getBackground();
				if(downloadedAnim != null) {
					downloadedAnim.start();
				}
			}
			if(action.equals("action_download_book_not_exist")) {
				// The download did not go ahead, so the idle icon returns and the button takes
				// clicks again.
				downloadBtn.setBackgroundResource(R.drawable.details_download_button_normal);
				downloadBtn.setEnabled(true);

			}
		}	
	};
	
	private void showBindSuc() {
		// Tips comes from BaseActivity and shows the given message resource.
		Tips(R.string.bind_suc_desc);
	}
	
	private void showBindFail() {
		Tips(R.string.bind_fail_desc);
	}
	
	/**
	 * Handles the result of the account-binding flow started with request code 0. Any other code,
	 * a cancelled result, or missing extras (type stays -1 and the tokens stay empty) is reported
	 * as a failed bind.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Bundle data0 = null;
			if (data != null){
				data0 = data.getExtras();
			}
			
			int type = -1;
			if(data0 != null) {
				type = data0.getInt("weibo_type");
			}
			
			String token = "";
			String tokenSecret = "";
			switch(type) {
			// Types 0 to 2 read a token and secret pair saved in preferences under per-service
			// keys.
			case 0:
				token = PrefHelper.getString(mContext, "netease_oauth_token", "");
				tokenSecret = PrefHelper.getString(mContext, "netease_oauth_token_secret", "");
				break;
			case 2:
				token = PrefHelper.getString(mContext, "qq_oauth_token", "");
				tokenSecret = PrefHelper.getString(mContext, "qq_oauth_token_secret", "");
				break;
			case 1:
				token = PrefHelper.getString(mContext, "sina_oauth_token", "");
				tokenSecret = PrefHelper.getString(mContext, "sina_oauth_token_secret", "");
				break;
			case 3:
				// For type 3 the client's access token fills both values, so the check below
				// passes whenever that token is non-empty.
				Renren renren = new Renren(WeiboLogin.RENREN_API_KEY, WeiboLogin.RENREN_SECRET_KEY, WeiboLogin.RENREN_APP_ID, mContext);
				token = renren.getAccessToken() == null ? "" : renren.getAccessToken();
				tokenSecret = renren.getAccessToken() == null ? "" : renren.getAccessToken();
				break;
				default :
					break;
			}
			
			// Both values must be non-empty; the default branch leaves them empty and so reports
			// failure.
			if(token.equals("") || tokenSecret.equals("")) {
				showBindFail();
			} else {
				showBindSuc();
			}
		} else {
			showBindFail();
		}
	}

	@Override
	public void onPostExecute(int what, Object o) {
		switch(what) {
			case DataAsyncTask.TASK_GET_BOOK_DETAILS :
				book = (Book)o;
				// A Book with a null or empty product id counts as a failed load and switches to
				// the error screen.
				if(book.getProductID() != null && !book.getProductID().equals("")) {
					shareBtn.setVisibility(View.VISIBLE);
					downloadBtn.setVisibility(View.VISIBLE);
					// 0 means already on the shelf (downloaded icon, button stays disabled), 1
					// means a download is in progress (animate, stay disabled), and -1 enables
					// downloading.
					int flag = hasDownloaded(book.getProductID());
					if(flag == 0) {
						shareBtn.setEnabled(true);
						downloadBtn.setBackgroundResource(R.drawable.details_downloaded_button_normal);
					} else if(flag == 1) {
						shareBtn.setEnabled(true);
						downloadBtn.setBackgroundResource(R.anim.book_details_downloading);
						downloadingAnim = (AnimationDrawable) downloadBtn.getBackground();
						downloadingAnim.start();
					} else {
						downloadBtn.setEnabled(true);
						shareBtn.setEnabled(true);
					}
					// Keeps the cached small cover shown earlier instead of loading the large one.
					if(needDownloadImage) {
						image.setLoadingDrawable(book.getImage(), imageWidth + "x" + imageHeight);
					} else {
						image.setImageURI(Uri.parse(Constant.FILE_TMP_IMG + imgName));
					}
					String name = book.getName();
					try {
						title.setText(BookStringUtils.htmlDecoder(name));
					} catch(Exception e) {
						e.printStackTrace();
					}
					try {
						author.setText(BookStringUtils.htmlDecoder(book.getAuthor()));
					}catch(Exception e) {
						e.printStackTrace();
					}
					publisher.setText(book.getPublisher());
					category.setText(book.getCategory());
					try {
						keyWords.setText(BookStringUtils.htmlDecoder(book.getKeyName()));
						String dSize = book.getDownloadSize();
						// A null size counts as 0. A non-numeric size throws here, which skips the
						// introText assignment, so the intro keeps its previous value.
						size.setText(StringUtils.getSizeStrNoB(dSize == null ? 0 : Long.valueOf(dSize), 2, -1));
						introText = BookStringUtils.htmlDecoder(book.getDescription());
					}catch(Exception e) {
						e.printStackTrace();
					}
					if(introText != null) {
						introText = introText.trim();
						if(introText.length() > BOOKINTRO_TEXT_COUNT) {
							intro.setText("        " + introText.substring(0, BOOKINTRO_TEXT_COUNT) + "...");
						} else {
							intro.setText("        " + introText);
						}
					}
					// The comment count from the details response is shown joined to a fixed text;
					// the title count is refreshed separately by the count task.
					commentsTips.setText((book.getCommentsCount()) + "人正在参与跟贴盖楼");
					
					// count tallies empty related slots: with all five null every frame is hidden
					// and the "tips" text shows instead.
					int count = 0;
					String sp;
					// All related thumbnails share one size string, such as "100x140".
					int rImageWidth = (int) resources.getDimension(R.dimen.relevance_high_resolution_item_width);
					int rImageHeight = (int) resources.getDimension(R.dimen.relevance_high_resolution_item_height);
					if(book.getRelativeList()[0] != null) {
						sp = book.getRelativeList()[0].getSphoto();
						img1.setTag(R.id.tag_relative_id, book.getRelativeList()[0]);
						img1.setLoadingDrawable(sp, 1, rImageWidth + "x" + rImageHeight);
					} else {
						findViewById(R.id.rf1).setVisibility(View.GONE);
						count++;
					}
					if(book.getRelativeList()[1] != null) {
						sp = book.getRelativeList()[1].getSphoto();
						img2.setTag(R.id.tag_relative_id, book.getRelativeList()[1]);
						img2.setLoadingDrawable(sp, 1, rImageWidth + "x" + rImageHeight);
					} else {
						findViewById(R.id.rf2).setVisibility(View.GONE);
						count++;
					}
					if(book.getRelativeList()[2] != null) {
						sp = book.getRelativeList()[2].getSphoto();
						img3.setTag(R.id.tag_relative_id, book.getRelativeList()[2]);
						img3.setLoadingDrawable(sp, 1, rImageWidth + "x" + rImageHeight);
					} else {
						findViewById(R.id.rf3).setVisibility(View.GONE);
						count++;
					}
					if(book.getRelativeList()[3] != null) {
						sp = book.getRelativeList()[3].getSphoto();
						img4.setTag(R.id.tag_relative_id, book.getRelativeList()[3]);
						img4.setLoadingDrawable(sp, 1, rImageWidth + "x" + rImageHeight);
					} else {
						findViewById(R.id.rf4).setVisibility(View.GONE);
						count++;
					}
					if(book.getRelativeList()[4] != null) {
						sp = book.getRelativeList()[4].getSphoto();
						img5.setTag(R.id.tag_relative_id, book.getRelativeList()[4]);
						img5.setLoadingDrawable(sp, 1, rImageWidth + "x" + rImageHeight);
					} else {
						findViewById(R.id.rf5).setVisibility(View.GONE);
						count++;
					}
					if(count == 5) {
						tips.setVisibility(View.VISIBLE);
					}
					
					// Posting to UIHandler reveals the content after all fields above are filled,
					// and the comment-count fetch starts after that.
					UIHandler.sendEmptyMessage(0);
					startGetCommentCountsTask();
				} else {
					setFailedLayout();
				}
				break;

			case DataAsyncTask.TASK_GET_COMMENTS_NUM:
				int commentCount = (Integer) o;
				// Zero shows the bare title; 12 comments shows the title followed by "(12)".
				if (commentCount == 0) {
					commentsCount.setText(resources.getString(R.string.book_details_comments_title));
				} else {
					commentsCount.setText(resources.getString(R.string.book_details_comments_title) + "(" + commentCount + ")");
				}
				break;
		}
		
	}
	
	/**
	 * Any earlier count task is cancelled first so only one is in flight; its result arrives in
	 * onPostExecute under TASK_GET_COMMENTS_NUM.
	 */
	private void startGetCommentCountsTask() {
		cancelGetCommentCountsTask();
		CommentParams params = new CommentParams();
		params.mReplyBoardId = book.getBoardId();
		params.mReplyId = book.getCommentsId();
		mGetCommentCountsTask = new GetCommentCountTask(this,
				DataAsyncTask.TASK_GET_COMMENTS_NUM, this);
		mGetCommentCountsTask.execute(params);
	}

	private void cancelGetCommentCountsTask() {
		if (mGetCommentCountsTask != null) {
			mGetCommentCountsTask.cancel(true, true);
		}
		// Cleared even when nothing was running, so the field only ever holds the latest task.
		mGetCommentCountsTask = null;
	}
	
	/**
	 * Runs on the main thread. Message 0 reveals the content panels, and message 1 (from
	 * mReceiver) shows captions for loaded related images. Slot N maps imgN and rtxN to relative
	 * list index N-1.
	 */
	private Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object obj = null;
			Object obj1 = null;
			Object obj2 = null;
			Object obj3 = null;
			Object obj4 = null;
			switch(msg.what) {
			case 0:
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				loadingContentLayout.setVisibility(View.VISIBLE);
				break;
			case 1:
				// Only a Boolean true in tag_relative_img_id shows the caption; a missing or false
				// tag leaves it hidden.
				if((obj = img1.getTag(R.id.tag_relative_img_id)) != null && ((Boolean)obj).booleanValue()) {
					rtx1.setVisibility(View.VISIBLE);
					rtx1.setText(book.getRelativeList()[0].getShortName());
				}
				if((obj1 = img2.getTag(R.id.tag_relative_img_id)) != null && ((Boolean)obj1).booleanValue()) {
					rtx2.setVisibility(View.VISIBLE);
					rtx2.setText(book.getRelativeList()[1].getShortName());
				}
				if((obj2 = img3.getTag(R.id.tag_relative_img_id)) != null && ((Boolean)obj2).booleanValue()) {
					rtx3.setVisibility(View.VISIBLE);
					rtx3.setText(book.getRelativeList()[2].getShortName());
				}
				if((obj3 = img4.getTag(R.id.tag_relative_img_id)) != null && ((Boolean)obj3).booleanValue()) {
					rtx4.setVisibility(View.VISIBLE);
					rtx4.setText(book.getRelativeList()[3].getShortName());
				}
				if((obj4 = img5.getTag(R.id.tag_relative_img_id)) != null && ((Boolean)obj4).booleanValue()) {
					rtx5.setVisibility(View.VISIBLE);
					rtx5.setText(book.getRelativeList()[4].getShortName());
				}
				break;
			}
			
		}
	};

	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		// Item ids 0 and 1 are matched by onMenuItemSelected: 0 reloads the page, 1 opens
		// microblog comments.
		MenuItem refresh = menu.add(0, 0, 0, R.string.menu_refresh);
		refresh.setIcon(R.drawable.icon_refresh);
		menu.add(0, 1, 0, R.string.weibo_comments_title).setIcon(R.drawable.icon_comments);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Refresh goes through the same full reload as the retry button.
			setBookDetailsLayout();
			break;
		case 1:
			// Microblog comments on the book; without a bound account this starts the binding,
			// whose result onActivityResult handles.
			if(book != null) ShareUtils.weiboComments(mContext, book.getShortName());
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the loading panel is visible, the first back press switches to the error screen
		// instead of leaving. Otherwise the page finishes, and the event still goes on to the
		// superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(loadingLayout.getVisibility() == View.VISIBLE) {
				setFailedLayout();
				return true;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
