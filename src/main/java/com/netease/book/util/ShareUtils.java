/*
 * Shows a share menu and launches the chosen share route. showShareBox passes the tapped dialog
 * position straight into share, so ShareListAdapter's row order must match share's cases 0 to 5.
 * Positions 0 to 3 open the edit screen with a different share-type int. Position 4 opens an SMS
 * composer, and position 5 opens an email chooser if any mail target was found. weiboComments
 * opens the comment screen only when both stored token strings are non-empty; otherwise it shows a
 * hint and starts the login screen for a result.
 */
package com.netease.book.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.activity.WeiboCommentActivity;
import com.netease.book.adapter.ShareListAdapter;
import com.netease.book.model.ShareAccountInfo;
import com.netease.book.weibo.EditWeiboActivity;
import com.netease.book.weibo.WeiboLogin;
import com.netease.util.EventManager;
import com.netease.util.PrefHelper;
import com.netease.util.SystemUtils;

import java.util.List;

public class ShareUtils {

	/**
	 * Replaced on every showShareBox call, so this static field keeps only the most recent
	 * adapter.
	 */
	private static ShareListAdapter shareAdapter;

	/**
	 * 弹出Dialog，选择分享方式
	 */
	public static void showShareBox(final Context context,
			final Resources resource, final String nameKey,
			final String downloadurlKey) {
		shareAdapter = new ShareListAdapter(context);
		// Email targets are looked up once, when the dialog opens, not when the item is tapped.
		final List<ResolveInfo> sharelist = SystemUtils.getShareTargets(context, "message/rfc822");
		new AlertDialog.Builder(context)
				.setTitle(
						R.string.setting_weibo_title)
				.setAdapter(shareAdapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int clickitem) {
								share(context,nameKey, downloadurlKey, clickitem,sharelist);
						
							}
		}).setNegativeButton(R.string.cancel, null).show();
	}
	
	public static void share(final Context context,final String namekey,final String downloadurlkey,final int clickitem,final List<ResolveInfo> sharelist){
		/**
		 * 微博
		 */
		final Intent intent = new Intent(context,
				EditWeiboActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putString(Constant.SHARE_NAME_KEY, namekey);
		bundle.putString(Constant.SHARE_DOWNLOAD_URL_KEY, downloadurlkey);
		// The event is recorded for every tap, including positions that fall to the default case
		// and launch nothing.
		EventManager.CollectEvent(context, "share", "share");
		// Cases 0 to 3 share one intent and bundle and differ only in the sharetype int.
		switch (clickitem) {
		case 0:
			bundle.putInt("sharetype", ShareAccountInfo.PARAM_WEIBO_TYPE_NETEASE);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		case 1:
			bundle.putInt("sharetype", ShareAccountInfo.PARAM_WEIBO_TYPE_SINA);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		case 2:
			bundle.putInt("sharetype", ShareAccountInfo.PARAM_WEIBO_TYPE_QQ);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		case 3:
			bundle.putInt("sharetype", ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		case 4:
			Intent sendIntent = new Intent(
					Intent.ACTION_VIEW);
			// The SMS body is the name, a single space, then the link.
			sendIntent.putExtra("sms_body", namekey
					+ " "
					+ downloadurlkey);
			sendIntent.setType("vnd.android-dir/mms-sms");
			context.startActivity(sendIntent);
			break;
		case 5:
			// A null or empty list of mail targets leads to a toast instead of an intent.
			if (sharelist != null && sharelist.size() > 0) {
				final Intent shareEmailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareEmailIntent.setType("message/rfc822");
				shareEmailIntent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						"示例读书分享");
				// Html.fromHtml(...).toString() strips the anchor tag. The body becomes the name
				// immediately followed by the link text, with no space between them.
				shareEmailIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								Html.fromHtml(
										namekey
												+ "<a href=\""
												+ downloadurlkey
												+ "\">"
												+ downloadurlkey + "</a>")
										.toString());
				context.startActivity(Intent.createChooser(
						shareEmailIntent, "选择邮件客户端"));
			} else {
				Toast.makeText(context, "未配置邮件客户端",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	public static void weiboComments(final Context context, final String nameKey) {
		String token = PrefHelper
				.getString(

				context, "netease_oauth_token", "");
		String tokenSecret = PrefHelper
				.getString(

				context, "netease_oauth_token_secret", "");
		// Both the token and the secret must be non-empty. If either is missing, the user is sent
		// to log in.
		if (!TextUtils.isEmpty(token)
				&& !TextUtils.isEmpty(tokenSecret)) {
			context.startActivity(new Intent(context,
					WeiboCommentActivity.class).putExtra(
					Constant.WEIBO_COMMENT_KEY_QUERY, nameKey));
		} else {
			Toast.makeText(context, R.string.go_to_bind, Toast.LENGTH_SHORT).show();
			// The cast below requires an Activity context for startActivityForResult with request
			// code 0. A plain Context here throws ClassCastException.
			Intent intent = new Intent(context, WeiboLogin.class);
			intent.putExtra("weibo_type", ShareAccountInfo.PARAM_WEIBO_TYPE_NETEASE);
			((Activity) context).startActivityForResult(intent, 0);
		}



	}
}
