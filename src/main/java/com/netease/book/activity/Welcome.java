/*
 * Shows the welcome screen and decides whether to prompt about an update or notice before opening
 * the local shelf. Only when the network is available and on Wi-Fi, onCreate runs
 * CheckSoftWareUpdateTask, and its JSON result arrives in onPostExecute. onPostExecute turns that
 * result into one of three handler messages, and the fields it fills (version, title, message,
 * type) are later read by setAlertContent and the checkbox listener. UPDATE and NOTICE show a
 * non-cancelable dialog whose buttons all end by sending NORMAL. NORMAL, like the no-network path,
 * runs goRunnable after a 2000 ms delay; goRunnable starts optional services, opens the shelf and
 * finishes this activity.
 */
package com.netease.book.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.netease.book.R;
import com.netease.book.service.CloudSyncBookService;
import com.netease.book.service.PushService;
import com.netease.book.service.UpdateSoftWareService;
import com.netease.book.task.CheckSoftWareUpdateTask;
import com.netease.book.task.DataAsyncTask;
import com.netease.mobileanalysis.MobileAgent;
import com.netease.util.NetUtils;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;

import org.json.JSONObject;

public class Welcome extends BaseActivity {

	private Context context = null;

	private final String UPDATETYPE = "update";
	private final int UPDATE = 1;
	private final int NOTICE = 2;
	private final int NORMAL = 3;
	private String version;
	private String title;
	private String message;
	private String type;

	private AlertDialog dialog = null;

	/**
	 * 启动业务服务
	 */
	private Runnable goRunnable = new Runnable() {

		public void run() {
			if (PrefHelper.getBoolean(context,
					"cloud_open", false)) {
				startService(new Intent(context, CloudSyncBookService.class));
			}

			if (PrefHelper.getBoolean(context,
					"first_open_app", true)) {
				// While first_open_app reads true (true is also the default when the key is
				// unset), push is switched on here, so the check below starts PushService.
				PrefHelper.putBoolean(context, "is_pushing",
						true);
			}

			if (PrefHelper.getBoolean(context, "is_pushing",
					false)) {
				startService(new Intent(context, PushService.class));
			}

			// finish() removes the welcome screen from the back stack, so Back from the shelf does
			// not return here.
			startActivity(new Intent(context, LocalShelfActivity.class));
			finish();
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE: {
				setAlertContent();
				dialog.show();
			}
				break;
			case NOTICE: {
				setAlertContent();
				dialog.show();

			}
				break;
			case NORMAL:
				// A fresh main-thread Handler delays the move on by 2000 ms; it is the same delay
				// used when no update check runs.
				new Handler().postDelayed(goRunnable, 2000);

				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		context = this;

		// The analytics calls run on a separate thread rather than inside onCreate's main-thread
		// work.
		new Thread() {
			@Override
			public void run() {
				MobileAgent.getErrorOnCreate(context);
				MobileAgent.sessionStart(context);
			}
		}.start();
		boolean isAvailable = NetUtils.isAvailable(getApplicationContext());
		// Without Wi-Fi the update check is skipped entirely and the app proceeds after the same
		// 2000 ms delay.
		if (isAvailable && NetUtils.isWIFI(context)) {
			CheckSoftWareUpdateTask updateTask = new CheckSoftWareUpdateTask(
					getApplicationContext(), DataAsyncTask.TASK_CHECK_SOFTWARE_UPDATE,
					this);
			updateTask
					.execute(new String[] { "http://m.example/special/book/notice_android.html" });
		} else {
			new Handler().postDelayed(goRunnable, 2000);
		}
	}

	@Override
	public void onPostExecute(int what, Object result) {
		super.onPostExecute(what, result);
		JSONObject obj = (JSONObject) result;

		if (obj == null) {
			handler.sendEmptyMessage(NORMAL);
		} else {
			try {
				version = obj.getString("app_version");
				title = obj.getString("title");
				message = obj.getString("content");
				type = obj.getString("type");

				// The first character of the versionnum string is dropped before comparing, so the
				// resource is expected to carry a one-character prefix before the dotted number.
				String oversion = getResources()
						.getString(R.string.versionnum).substring(1);

				boolean tipNever = PrefHelper.getBoolean(context, "tip_never",
						false);
				// With tip_never set, a prompt is suppressed when its version or notice text
				// matches what the checkbox stored. Without it, notices are always shown and
				// updates are shown whenever they are newer.
				if (tipNever) {
					if (UPDATETYPE.equals(type)) {
						String preVersion = PrefHelper.getString(context,
								"version", "");
						// Versions are compared by deleting the dots and parsing the rest as a
						// number. For example, "1.3.0" becomes 130 and "1.2.5" becomes 125, so the
						// update is offered because 130 > 125.
						long nv = Long.parseLong(version.replace(".", ""));
						long ov = Long.parseLong(oversion.replace(".", ""));
						if (!preVersion.equals(version) && (nv > ov)) {
							handler.sendEmptyMessage(UPDATE);
						} else {
							handler.sendEmptyMessage(NORMAL);
						}
					} else {
						String preNotice = PrefHelper.getString(context,
								"notice", "");
						if (!preNotice.equals(message)) {
							handler.sendEmptyMessage(NOTICE);
						} else {
							handler.sendEmptyMessage(NORMAL);
						}
					}
				} else {
					if (UPDATETYPE.equals(type)) {
						long nv = Long.parseLong(version.replace(".", ""));
						long ov = Long.parseLong(oversion.replace(".", ""));
						if (nv > ov) {
							handler.sendEmptyMessage(UPDATE);
						} else {
							handler.sendEmptyMessage(NORMAL);
						}
					} else {
						// Any non-update type counts as a notice and is shown on every launch
						// while tip_never is false.
						handler.sendEmptyMessage(NOTICE);
					}
				}
			} catch (Exception e) {
				// A missing JSON key, a non-numeric version, or an empty versionnum string throws
				// here, and the app simply continues as if there were nothing to show.
				handler.sendEmptyMessage(NORMAL);
			}
		}
	}

	private void setAlertContent() {
		// The dialog is built only once, so title, message, type and the button layout are taken
		// from the values present at the first call.
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			dialog = builder.create();
			dialog.setIcon(getResources().getDrawable(
					android.R.drawable.ic_dialog_alert));
			dialog.setTitle(title);
			dialog.setMessage(message);
			// Because the dialog cannot be cancelled, only its buttons dismiss it, and each of
			// them sends NORMAL so startup still reaches the shelf.
			dialog.setCancelable(false);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.accountnotice, null);
			dialog.setView(v);

			CheckBox checkBox = (CheckBox) v.findViewById(R.id.n_checkbox);
			Button update = (Button) v.findViewById(R.id.n_udpate);
			Button ok = (Button) v.findViewById(R.id.n_ok);
			Button cancel = (Button) v.findViewById(R.id.n_cancel);

			// An update prompt keeps the update and cancel buttons; a notice keeps only the ok
			// button.
			if (UPDATETYPE.equals(type)) {
				ok.setVisibility(View.GONE);
			} else {
				update.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Storing the current version and notice text together with the flag is what
					// lets onPostExecute recognise the same prompt on a later launch and skip it.
					PrefHelper.putBoolean(context, "tip_never", isChecked);
					PrefHelper.putString(context, "version", version);
					PrefHelper.putString(context, "notice", message);
				}
			});
			update.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					Intent updateIntent = new Intent(context,
							UpdateSoftWareService.class);
					updateIntent.putExtra("url",
							"http://files.example/3g/client/book_android.apk");
					// The download runs as a service with the package address as its url extra, so
					// the app continues to the shelf while it proceeds.
					context.startService(updateIntent);
					handler.sendEmptyMessage(NORMAL);
				}
			});
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendEmptyMessage(NORMAL);
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendEmptyMessage(NORMAL);
				}
			});

		}
	}
}
