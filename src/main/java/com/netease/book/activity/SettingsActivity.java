/*
 * Settings screen that mirrors two boolean preferences, "cloud_open" and "is_pushing", in two
 * check boxes. It also offers a cache-clearing action, a guide screen and a back button. onCreate
 * runs init, which binds views and registers listeners before it sets the initial box states, so
 * any state change there is written back to preferences by the checked-change listeners. Both the
 * check boxes and the rows around them change the preferences: a row writes the preference and
 * then changes its box, whose listener writes the same value again. Cloud sync can be turned on
 * only while CloudSync reports a login; otherwise the user is sent to LoginActivity.
 */
package com.netease.book.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.util.CloudSync;
import com.netease.book.util.Constant;
import com.netease.mobileanalysis.MobileAgent;
import com.netease.util.FileUtils;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;

public class SettingsActivity extends BaseActivity {
    /**
     * Label values sent with the SETTING_EVENT_ID event to MobileAgent when the cloud row is
     * clicked.
     */
    private static final String SETTING_OPEN_TAG = "打开";
    private static final String SETTING_CLOSE_TAG = "关闭";
    private static final String SETTING_EVENT_ID = "icloud";
    /**
     * Message code the clearing thread posts to handler once the delete call returns.
     */
    private static final int HANDLER_MESSAGE_CLEAR_MEMORY_OK = 1;
    Context mContext;
    CheckBox cloudSwitch;
    private CheckBox pushSwitch;
    private Button backBtn;
    private RelativeLayout clearMemoryLayout;
    private RelativeLayout guideLayout;
    private RelativeLayout cloud_space;
    private RelativeLayout push_space;
    /**
     * Created on the first confirmed clear and reused for later clears; handler closes it when a
     * clear finishes.
     */
    private ProgressDialog mProgressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        init();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored flag each time the screen returns, for example after LoginActivity;
        // unlike init it does not consult the login state.
        if (PrefHelper.getBoolean(mContext, "cloud_open", false)) {
            cloudSwitch.setChecked(true);
        } else {
            cloudSwitch.setChecked(false);
        }
    }


    private void init() {
        // Must be set before setUpViews, which reads resources through mContext.
        mContext = this;
        setUpViews();
        setOnListener();
        // Without a login the box is forced off whatever the stored flag says; if that changes the
        // box, the checked-change listener also stores false.
        if (!CloudSync.isLogin(mContext)) {
            cloudSwitch.setChecked(false);
        }else if(PrefHelper.getBoolean(mContext, "cloud_open", false)){
            cloudSwitch.setChecked(true);
        }else{
            cloudSwitch.setChecked(false);
        }
        if (PrefHelper.getBoolean(mContext, "is_pushing", false)) {
            pushSwitch.setChecked(true);
        } else {
            pushSwitch.setChecked(false);
        }
    }

    private void setUpViews() {
        cloudSwitch = (CheckBox) findViewById(R.id.settings_cloud_switcher);
        pushSwitch=(CheckBox)findViewById(R.id.settings_push_switcher);
        TextView titleView = (TextView) findViewById(R.id.top_title);
        titleView.setText(R.string.settings_title);
        // The mode_switcher button is restyled as a back button with a left padding, and
        // online_library is hidden on this screen.
        backBtn = (Button) findViewById(R.id.mode_switcher);
        backBtn.setBackgroundResource(R.drawable.back_button_selector);
        backBtn.setText(R.string.localshelf_top_title_shelf);
        backBtn.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.back_button_paddingLeft), 0, 0, 0);
        findViewById(R.id.online_library).setVisibility(View.INVISIBLE);
        clearMemoryLayout = (RelativeLayout) findViewById(R.id.clear_memory);
        guideLayout = (RelativeLayout) findViewById(R.id.settings_guide);
        cloud_space = (RelativeLayout) findViewById(R.id.cloud_space);
        push_space = (RelativeLayout) findViewById(R.id.login_space);
    }

    private void setOnListener() {
        cloudSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox has already toggled itself when onClick runs, so without a login this
                // turns it back off before opening the login screen; the checked-change listener
                // then stores false.
                if (!CloudSync.isLogin(mContext)) {
                    cloudSwitch.setChecked(false);
                    Tips(R.string.personal_center_login_first);
                    SettingsActivity.this.startActivity(new Intent(mContext, LoginActivity.class));
                }
            }
        });
        cloudSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every checked-state change, whether from a tap, setChecked or toggle, is
                // persisted here, which keeps the preference in step with the box.
                if (isChecked) {
                    PrefHelper.putBoolean(mContext, "cloud_open", true);
                } else {
                    PrefHelper.putBoolean(mContext, "cloud_open", false);
                }

            }
        });
        pushSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PrefHelper.putBoolean(mContext, "is_pushing", true);
                } else {
                    PrefHelper.putBoolean(mContext, "is_pushing", false);
                }

            }
        });
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });
        guideLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.startActivity(new Intent(mContext, GuideActivity.class));
            }
        });
        clearMemoryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; the negative button has no listener and only closes
                // the dialog.
                new AlertDialog.Builder(mContext).setTitle(R.string.settings_clear_memory_yes)
                        .setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null == mProgressDialog) {
                                    mProgressDialog = new ProgressDialog(mContext);
                                    mProgressDialog.setMessage(getString(R.string.settings_clear_memory_wait_tips));
                                }
                                // Shown on the main thread before the worker starts, and closed
                                // only when handler receives the completion message.
                                mProgressDialog.show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //清除图片文件夹
                                        FileUtils.delete(Constant.FILE_TMP_IMG);
                                        // Posted after delete returns, however it went; the
                                        // Handler was created with the activity on the main
                                        // thread, so the dialog is closed there rather than on
                                        // this worker.
                                        handler.sendEmptyMessage(HANDLER_MESSAGE_CLEAR_MEMORY_OK);
                                    }
                                }).start();
                            }
                        }).setNegativeButton(R.string.no, null).create().show();
            }
        });
        cloud_space.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same login gate as the box click; this path records the event with the open tag.
				if (!CloudSync.isLogin(mContext)) {
		            cloudSwitch.setChecked(false);
		            Tips(R.string.personal_center_login_first);
		            SettingsActivity.this.startActivity(new Intent(mContext, LoginActivity.class));
		            MobileAgent.setEvent(mContext, SETTING_EVENT_ID, SETTING_OPEN_TAG);
		        }
				else {
					// Writes the opposite of the current box state, then toggles the box; toggle
					// fires the checked-change listener, which stores the same value a second
					// time.
					if (cloudSwitch.isChecked()) {
						PrefHelper.putBoolean(mContext, "cloud_open", false);
						MobileAgent.setEvent(mContext, SETTING_EVENT_ID, SETTING_CLOSE_TAG);
					}
					else {
						PrefHelper.putBoolean(mContext, "cloud_open", true);
						MobileAgent.setEvent(mContext, SETTING_EVENT_ID, SETTING_OPEN_TAG);
					}
					cloudSwitch.toggle();
				}
			}
		});
        push_space.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern for push: store the inverted flag and set the box, whose listener
				// writes it again.
				if (pushSwitch.isChecked()) {
					PrefHelper.putBoolean(mContext, "is_pushing", false);
					pushSwitch.setChecked(false);
				}
				else {
					PrefHelper.putBoolean(mContext, "is_pushing", true);
					pushSwitch.setChecked(true);
				}
			}
		});
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_MESSAGE_CLEAR_MEMORY_OK) {
                if (mProgressDialog != null) {
                    // Both calls close the dialog; the object is kept so the next clear can show
                    // it again.
                    mProgressDialog.cancel();
                    mProgressDialog.dismiss();
                }
                Tips(R.string.settings_clear_memory_ok);
            }
        }
    };
}
