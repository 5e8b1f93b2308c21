/*
 * Shows the user's login state and a list of four share accounts, and handles logout. setUpViews
 * and onResume both choose the logged-in or logged-out layout from the stored username and
 * password; if either one is empty, the user counts as logged out. Logout asks how to handle the
 * user's book rows, then clears stored credentials and flags on a background thread. When that
 * work is done, it posts a message so UIHandler resets the views and application state on the main
 * thread. onActivityResult checks, once per bind flag, whether a share account got a token, and
 * shows a success or failure tip.
 */
package com.netease.book.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.adapter.ShareAccountAdapter;
import com.netease.book.app.BookApplication;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.LocalBook;
import com.netease.book.model.ShareAccountInfo;
import com.netease.book.service.CloudSyncProgressService;
import com.netease.book.util.BookUtils;
import com.netease.book.weibo.WeiboLogin;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;
import com.meltavex.api.connect.android.Renren;

import java.util.ArrayList;

public class PersonalCenterActivity extends BaseActivity {

    /**
     * Set to this in init before any view setup, because setUpViews and the handler use it as the
     * Context.
     */
    private PersonalCenterActivity mContext;

    private Button logout;

    private Button login;

    private Button register;

    private TextView loginTip;

    private ProgressDialog proDialog;

    private ContentResolver resolver;

    private Button backBtn;

    private Resources resources;

    private SharedPreferences mSetPrefs;

    /**
     * Guards onActivityResult: a result is checked only while this is false, and checking sets it
     * true, so later results show failure until setIsBind(false) is called.
     */
    private boolean mIsbind = false;

    /**
     * The only message UIHandler handles; both logout threads send it when their work is done.
     */
    private static final int HANDLER_MESSAGE_PROGRESS_END = 0;

    private ListView mAccountList;

    private ShareAccountAdapter mAdapter;

    /**
     * Created on the main thread, so messages sent from the logout threads run here, where views
     * may be touched.
     */
    private Handler UIHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MESSAGE_PROGRESS_END:
                    // proDialog is set to null in onDestroy, so a message that arrives after the
                    // activity is destroyed skips the dialog; the view updates below still run.
                    if (proDialog != null) {
                        proDialog.cancel();
                        proDialog.dismiss();
                    }
                    logout.setVisibility(View.GONE);
                    login.setVisibility(View.VISIBLE);
                    register.setVisibility(View.VISIBLE);
                    loginTip.setText(resources.getString(R.string.personal_center_not_login));
                    loginTip.setTextAppearance(mContext,
                            R.style.style_personal_center_login_tip);
                    Toast.makeText(mContext, resources.getString(R.string.logout_successfully),
                            Toast.LENGTH_SHORT).show();
                    ((BookApplication) getApplication()).setLogined(false);
                    ((BookApplication) getApplication()).deleteAlarm(new Intent(mContext, CloudSyncProgressService.class));
                    // Sent after the application's login flag is cleared and the alarm for
                    // CloudSyncProgressService is removed, so receivers of the "logout" action see
                    // the logged-out state.
                    sendBroadcast(new Intent("logout"));

                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_center_layout);
        init();
    }

    private void init() {
        // Order matters: mContext and resources must be set before setUpViews uses them, and
        // setAccountSettingList needs the ListView that setUpViews finds.
        mContext = this;
        resources = getResources();
        resolver = getContentResolver();
        setUpViews();
        setAccountSettingList();
        // Default shared preferences, read in onActivityResult for the stored share tokens.
        mSetPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mIsbind = false;
    }

    private void setUpViews() {
        ((TextView) findViewById(R.id.top_title)).setText(R.string.personal_center_title);
        mAccountList = (ListView) findViewById(R.id.share_account_list);
        login = (Button) findViewById(R.id.pc_button_login);
        register = (Button) findViewById(R.id.pc_button_register);
        logout = (Button) findViewById(R.id.pc_button_logout);
        loginTip = (TextView) findViewById(R.id.pc_login_tip);
        // The title bar's switcher button is reused as a back button, with its left padding taken
        // from a dimension resource.
        backBtn = (Button) findViewById(R.id.mode_switcher);
        backBtn.setBackgroundResource(R.drawable.back_button_selector);
        backBtn.setText(R.string.str_go_back);
        backBtn.setPadding(
                mContext.getResources().getDimensionPixelSize(R.dimen.back_button_paddingLeft), 0,
                0, 0);
        findViewById(R.id.online_library).setVisibility(View.INVISIBLE);
        proDialog = new ProgressDialog(mContext);
        proDialog.setMessage(resources.getString(R.string.personal_center_logout_message));
        // The user can't dismiss the progress dialog; only UIHandler or onDestroy closes it.
        proDialog.setCancelable(false);
        proDialog.setCanceledOnTouchOutside(false);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, LoginActivity.class));
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, AccountWebViewRegister.class));
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three choices: the positive button reads the user's book rows and passes a copy
                // to BookUtils.updateDb before clearing the table, the neutral one only clears the
                // table, and the negative one closes the dialog with nothing changed.
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setMessage(R.string.personal_center_keep_userinfo_message)
                        .setPositiveButton(R.string.personal_center_keep_userinfo_positive,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        proDialog.show();
                                        // Preference writes and database work run off the main
                                        // thread, and the handler message switches back to the
                                        // main thread for the UI.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // An empty username and password are what setUpViews
                                                // and onResume read as logged out.
                                                PrefHelper.putString(mContext, "login_username",
                                                        "");
                                                PrefHelper.putString(mContext, "login_password",
                                                        "");
                                                PrefHelper.putBoolean(mContext, "is_merged",
                                                        false);
                                                PrefHelper.putBoolean(mContext,
                                                        "cloud_open",
                                                        false);
                                                Uri uri = BookContentProvider.UserLocalBookDbHelper.getUri();
                                                // Must be read before clearTable below; in the other
                                                // order, updateDb would get an empty list.
                                                ArrayList<LocalBook> localList = BookUtils.getBookList(
                                                        mContext, resolver, uri);
                                                BookUtils.clearTable(resolver, uri);
                                                // A clone of the list read from the user table is
                                                // passed on, so updateDb gets its own list object
                                                // rather than localList itself.
                                                BookUtils.updateDb(mContext, (ArrayList<LocalBook>) localList
                                                        .clone());
                                                UIHandler.sendEmptyMessage(HANDLER_MESSAGE_PROGRESS_END);
                                            }
                                        }.start();
                                    }
                                })
                        .setNeutralButton(R.string.personal_center_keep_userinfo_neutral,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        proDialog.show();
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                PrefHelper.putString(mContext, "login_username",
                                                        "");
                                                PrefHelper.putString(mContext, "login_password",
                                                        "");
                                                PrefHelper.putBoolean(mContext, "is_merged",
                                                        false);
                                                PrefHelper.putBoolean(mContext,
                                                        "cloud_open",
                                                        false);
                                                // Neutral path: credentials and flags are reset the
                                                // same way, but the user book table is cleared with
                                                // nothing copied out first.
                                                BookUtils.clearTable(resolver,
                                                        BookContentProvider.UserLocalBookDbHelper.getUri());
                                                UIHandler.sendEmptyMessage(HANDLER_MESSAGE_PROGRESS_END);
                                            }
                                        }.start();
                                    }
                                })
                        .setNegativeButton(R.string.personal_center_keep_userinfo_negative, null)
                        .create();
                // Unlike proDialog, this choice dialog can be dismissed with back or an outside
                // touch, which, like the negative button, leaves everything unchanged.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Example: username "a" with an empty password still counts as logged out, so the tip
        // shows the not-logged-in text and the login and register buttons are visible.
        String username = PrefHelper.getString(mContext, "login_username", "");
        String password = PrefHelper.getString(mContext, "login_password", "");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            loginTip.setText(resources.getString(R.string.personal_center_not_login));
            loginTip.setTextAppearance(mContext,
                    R.style.style_personal_center_login_tip);
            logout.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            register.setVisibility(View.VISIBLE);
        } else {
            loginTip.setText(username);
            loginTip.setTextAppearance(mContext, R.style.style_pc_username);
            logout.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            register.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the four share account rows in a fixed order. Entry i of share_account_array labels
     * row i, so the array needs at least four entries or an ArrayIndexOutOfBoundsException is
     * thrown. Row order 0 to 3 matches the weibo_type cases in onActivityResult.
     */
    private void setAccountSettingList() {
        ArrayList<ShareAccountInfo> accountListData = new ArrayList<ShareAccountInfo>();
        String[] accounts = resources.getStringArray(R.array.share_account_array);
        ShareAccountInfo info = new ShareAccountInfo();
        info.mProfileBmId = R.drawable.share_account_setting_netease;
        info.mAccountType = accounts[0];
        info.mBindAccount = "netease";
        accountListData.add(info);
        info = new ShareAccountInfo();
        info.mProfileBmId = R.drawable.share_account_setting_sina;
        info.mAccountType = accounts[1];
        info.mBindAccount = "sina";
        accountListData.add(info);
        info = new ShareAccountInfo();
        info.mProfileBmId = R.drawable.share_account_setting_qq;
        info.mAccountType = accounts[2];
        info.mBindAccount = "qq";
        accountListData.add(info);
        info = new ShareAccountInfo();
        info.mProfileBmId = R.drawable.share_account_setting_renren;
        info.mAccountType = accounts[3];
        info.mBindAccount = "renren";
        accountListData.add(info);
        // The adapter is given this list; onActivityResult calls notifyDataSetChanged so the rows
        // redraw after a bind attempt.
        mAdapter = new ShareAccountAdapter(this, accountListData);
        mAccountList.setAdapter(mAdapter);
    }

    private void showBindSuc() {
        Tips(R.string.bind_suc_desc);
    }

    private void showBindFail() {
        Tips(R.string.bind_fail_desc);
    }

    /**
     * Public so other code can reset the bind guard that onActivityResult reads.
     */
    public void setIsBind(boolean status) {
        mIsbind = status;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a result that isn't RESULT_OK, or a result while mIsbind is
        // already true goes to the else branch and shows the failure tip.
        if (requestCode == 0 && resultCode == RESULT_OK && !mIsbind) {
            mIsbind = true;
            Bundle bundle = null;
            // type stays -1 when no intent comes back; that reaches the default case with both
            // tokens empty, so failure is shown. Bundle.getInt returns 0 for a missing key, so an
            // intent that has extras but no weibo_type is treated as type 0.
            int type = -1;
            if (data != null) {
                bundle = data.getExtras();
            }
            if (bundle != null) {
                type = bundle.getInt("weibo_type");
            }
            String token = "";
            String tokenSecret = "";
            // Cases 0 to 2 read a token and a secret saved in the default preferences, under keys
            // prefixed by the row's account name.
            switch (type) {
                case 0:
                    token = mSetPrefs.getString("netease_oauth_token", "");
                    tokenSecret = mSetPrefs.getString("netease_oauth_token_secret", "");
                    break;
                case 1:
                    token = mSetPrefs.getString("sina_oauth_token", "");
                    tokenSecret = mSetPrefs.getString("sina_oauth_token_secret", "");
                    break;
                case 2:
                    token = mSetPrefs.getString("qq_oauth_token", "");
                    tokenSecret = mSetPrefs.getString("qq_oauth_token_secret", "");
                    break;
                case 3:
                    // Case 3 reads its access token from a client object built with the WeiboLogin
                    // keys; a null token becomes an empty string, and the same value fills both
                    // token and tokenSecret.
                    Renren renren = new Renren(WeiboLogin.RENREN_API_KEY,
                            WeiboLogin.RENREN_SECRET_KEY, WeiboLogin.RENREN_APP_ID, mContext);
                    if (renren.getAccessToken() == null) {
                        token = "";
                    } else {
                        token = renren.getAccessToken();
                    }
                    if (renren.getAccessToken() == null) {
                        tokenSecret = "";
                    } else {
                        tokenSecret = renren.getAccessToken();
                    }
                    break;
                default:
                    break;
            }
            // Success is shown only when both strings are non-empty.
            if (!token.equals("") && !tokenSecret.equals("")) {
                showBindSuc();
            } else {
                showBindFail();
            }
            mAdapter.notifyDataSetChanged();
        } else {
            showBindFail();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog and drops the reference, so UIHandler's null check skips it if a
        // logout thread finishes later.
        if (proDialog != null) {
            proDialog.cancel();
            proDialog.dismiss();
            proDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the login-state check from setUpViews, so the tip and buttons refresh whenever
        // this screen comes back to the front, such as after LoginActivity.
        String username = PrefHelper.getString(mContext, "login_username", "");
        String password = PrefHelper.getString(mContext, "login_password", "");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            loginTip.setText(resources.getString(R.string.personal_center_not_login));
            loginTip.setTextAppearance(mContext,
                    R.style.style_personal_center_login_tip);
            logout.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            register.setVisibility(View.VISIBLE);
        } else {
            loginTip.setText(username);
            loginTip.setTextAppearance(mContext, R.style.style_pc_username);
            logout.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            register.setVisibility(View.GONE);
        }
    }
}
