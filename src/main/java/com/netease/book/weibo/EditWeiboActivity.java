/*
 * Fills the editor from the intent extras with the share name and link, and keeps a
 * remaining-characters counter current through a TextWatcher. readAccount loads the stored token
 * pair for the chosen type on create and again on every send; when it is missing, bind opens
 * WeiboLogin for a result and onActivityResult reads it again. Types 0 to 2 post through
 * ShareToWBTask, whose result comes back through onPreExecute and onPostExecute; Renren posts on a
 * plain thread and returns through mHandler. Both paths end in showResult.
 */
package com.netease.book.weibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.model.ShareAccountInfo;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.ShareToWBTask;
import com.netease.book.util.Constant;
import com.netease.util.NetUtils;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;
import com.meltavex.api.connect.android.Renren;
import com.meltavex.api.connect.android.share.ShareSetRequestParam;

import org.json.JSONObject;

/**
 * Edits the share text (book name and link) and posts it to the account picked by the extra
 * "sharetype": 0 t4j microblog, 1 Sina, 2 QQ, 3 Renren. An account that is not bound yet goes
 * through WeiboLogin first.
 */
public class EditWeiboActivity extends BaseActivity {

    /**
     * What ShareToWBTask posts: the account type, the text, the account's token (t) and secret
     * (s), and an image path (img, "" for none).
     */
    public static class ShareMsgInfo {
        /**
         * Same index as mShareType.
         */
        public int type;
        public String msg;
        public String t;
        public String s;
        public String img;
    }

    /**
     * Request code for WeiboLogin; the Renren result uses MESSAGE_RENREN_RESULT as its message
     * what.
     */
    private static final int REQUEST_BIND = 0;
    private static final int MESSAGE_RENREN_RESULT = 0;

    /** Longest text per account type; the t4j microblog takes 163 characters, as in WeiboCommentActivity. */
    private static final int[] MAX_LENGTH = { 163, 140, 140, 140 };
    /**
     * Indexed by share type like MAX_LENGTH and share_account_array; a type outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException in onCreate.
     */
    private static final int[] TITLES = { R.string.share_to_weibo, R.string.share_to_sina,
            R.string.share_to_qq, R.string.share_to_renren };
    /** Pref keys of the name, token and secret that WeiboLogin stores, for types 0..2. */
    private static final String[][] ACCOUNT_KEYS = {
            { WeiboLogin.NETEASE_OAUTH_NAME, WeiboLogin.NETEASE_OAUTH_TOKEN, WeiboLogin.NETEASE_OAUTH_TOKEN_SECRET },
            { WeiboLogin.SINA_OAUTH_NAME, WeiboLogin.SINA_OAUTH_TOKEN, WeiboLogin.SINA_OAUTH_TOKEN_SECRET },
            { WeiboLogin.QQ_OAUTH_NAME, WeiboLogin.QQ_OAUTH_TOKEN, WeiboLogin.QQ_OAUTH_TOKEN_SECRET } };

    private int mShareType;
    private String mUrl;
    /**
     * Empty strings, not null, so the bound check in readAccount works before any account is read.
     */
    private String mToken = "";
    private String mTokenSecret = "";
    private TextView mAccountInfo;
    private EditText mEditText;
    private TextView mLeaveDesc;
    private TextView mLeaveSize;
    private ProgressDialog mDialog;
    private ShareToWBTask mTask;

    /**
     * Created with the activity on the main thread, so the Renren thread hands its result here
     * because showResult touches views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_RENREN_RESULT) {
                showResult(msg.arg1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_weibo_activity);
        Intent intent = getIntent();
        // A missing extra falls back to type 0.
        mShareType = intent.getIntExtra(ShareAccountInfo.PARAM_SHARE_TYPE, 0);
        mUrl = intent.getStringExtra(Constant.SHARE_DOWNLOAD_URL_KEY);

        ((TextView) findViewById(R.id.edit_weibo_title)).setText(TITLES[mShareType]);
        mAccountInfo = (TextView) findViewById(R.id.edit_weibo_account_info);
        mEditText = (EditText) findViewById(R.id.edit_weibo_edittext);
        mLeaveDesc = (TextView) findViewById(R.id.edit_weibo_leave_size1);
        mLeaveSize = (TextView) findViewById(R.id.edit_weibo_leave_size2);
        // Added before setText so the counter is already filled for the initial text.
        mEditText.addTextChangedListener(mWatcher);
        mEditText.setText(intent.getStringExtra(Constant.SHARE_NAME_KEY) + " " + mUrl);
        // Places the cursor after the link so the user types at the end.
        mEditText.setSelection(mEditText.length());
        ((Button) findViewById(R.id.edit_weibo_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // An unbound account goes to the login screen straight away.
        if (!readAccount()) {
            bind();
        }
    }

    /**
     * Reads the stored token of the account, shows whether it is bound, and returns that.
     */
    private boolean readAccount() {
        // Label of the account type, from the string array indexed by share type.
        String account = getResources().getStringArray(R.array.share_account_array)[mShareType];
        if (mShareType == ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN) {
            Renren renren = new Renren(WeiboLogin.RENREN_API_KEY, WeiboLogin.RENREN_SECRET_KEY,
                    WeiboLogin.RENREN_APP_ID, this);
            mToken = renren.getAccessToken() == null ? "" : renren.getAccessToken();
            // Renren has only an access token, so it is copied into the secret and the bound check
            // depends on the token alone.
            mTokenSecret = mToken;
        } else {
            String[] keys = ACCOUNT_KEYS[mShareType];
            mToken = PrefHelper.getString(this, keys[1], "");
            mTokenSecret = PrefHelper.getString(this, keys[2], "");
            String name = PrefHelper.getString(this, keys[0], "");
            // The stored user name, when there is one, is appended after the type label.
            if (!TextUtils.isEmpty(name)) {
                account = account + " " + name;
            }
        }
        // Both the token and the secret must be non-empty to count as bound.
        boolean bound = !TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mTokenSecret);
        mAccountInfo.setText(getString(bound ? R.string.account_binded : R.string.account_unbind, account));
        return bound;
    }

    private void bind() {
        // As on the account screen, QQ cannot be bound over CMWAP.
        if (mShareType == ShareAccountInfo.PARAM_WEIBO_TYPE_QQ && NetUtils.isCMWAP(this)) {
            Tips(R.string.qq_cmwap_desc);
            return;
        }
        Tips(R.string.go_to_bind);
        Intent intent = new Intent(this, WeiboLogin.class);
        intent.putExtra(ShareAccountInfo.PARAM_WEIBO_TYPE, mShareType);
        startActivityForResult(intent, REQUEST_BIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BIND) {
            // RESULT_OK alone is not enough; readAccount must also find the tokens, and it
            // refreshes the account label.
            if (resultCode == Activity.RESULT_OK && readAccount()) {
                Tips(R.string.bind_suc_desc);
            } else {
                Tips(R.string.bind_fail_desc);
            }
        }
    }

    private void send() {
        // The limit is checked on the trimmed text, while the counter counts the raw length, so
        // trailing spaces can show as over the limit yet pass here.
        String msg = mEditText.getText().toString().trim();
        if (msg.length() == 0) {
            Tips(R.string.share_empty_content);
            return;
        }
        // For example type 1 with 141 characters is refused with out_of_limit.
        if (msg.length() > MAX_LENGTH[mShareType]) {
            Tips(R.string.out_of_limit);
            return;
        }
        // Read again at each send, so a binding made since onCreate is picked up, and a missing
        // one leads to bind instead of a post.
        if (!readAccount()) {
            bind();
            return;
        }
        if (mShareType == ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN) {
            shareToRenren(msg);
            return;
        }
        ShareMsgInfo info = new ShareMsgInfo();
        info.type = mShareType;
        info.msg = msg;
        info.t = mToken;
        info.s = mTokenSecret;
        // An empty path means the post carries no image.
        info.img = "";
        // This activity is the callback, so its onPreExecute and onPostExecute see the task's
        // start and result.
        mTask = new ShareToWBTask(this, DataAsyncTask.TASK_SHARE_TO_WEIBO, this);
        mTask.execute(info);
    }

    /**
     * ShareToWBTask has no Renren path: the link is shared with the text as its comment through
     * the Renren SDK's share.share call.
     */
    private void shareToRenren(final String msg) {
        // The dialog is shown on the main thread before the network call starts.
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // Starts as a failure so an exception or an error response both report failure.
                int result = ShareToWBTask.SHARE_FAIL;
                try {
                    Renren renren = new Renren(WeiboLogin.RENREN_API_KEY, WeiboLogin.RENREN_SECRET_KEY,
                            WeiboLogin.RENREN_APP_ID, EditWeiboActivity.this);
                    // A blocking network call, which is why it runs off the main thread.
                    String response = renren.requestJSON(new ShareSetRequestParam(mUrl, msg).getParams());
                    // The API answers an error as an object carrying error_code.
                    if (!new JSONObject(response).has("error_code")) {
                        result = ShareToWBTask.SHARE_OK;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // arg1 carries the result code to mHandler.
                mHandler.obtainMessage(MESSAGE_RENREN_RESULT, result, 0).sendToTarget();
            }
        }.start();
    }

    private void showProgress() {
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.shareing));
        mDialog.show();
    }

    private void showResult(int result) {
        if (mDialog != null) {
            mDialog.dismiss();
            // Cleared so a later call does not dismiss the same dialog twice.
            mDialog = null;
        }
        switch (result) {
        case ShareToWBTask.SHARE_OK:
            Tips(R.string.share_suc);
            // Only success closes the screen; every other outcome leaves the text for another try.
            finish();
            break;
        case ShareToWBTask.SHARE_REPEAT:
            Tips(R.string.share_repeat);
            break;
        case ShareToWBTask.SIGN_ERROR:
            Tips(R.string.share_sign_error);
            break;
        // Covers SHARE_FAIL and any code not listed above.
        default:
            Tips(R.string.share_fail);
            break;
        }
    }

    @Override
    public void onPreExecute(int what) {
        super.onPreExecute(what);
        // The what check ignores any other task that reports to this activity.
        if (what == DataAsyncTask.TASK_SHARE_TO_WEIBO) {
            showProgress();
        }
    }

    @Override
    public void onPostExecute(int what, Object result) {
        super.onPostExecute(what, result);
        if (what == DataAsyncTask.TASK_SHARE_TO_WEIBO) {
            mTask = null;
            // A null or non-Integer result counts as a failure.
            showResult(result instanceof Integer ? (Integer) result : ShareToWBTask.SHARE_FAIL);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            // A pending share is cancelled and the dialog closed so neither outlives the activity.
            mTask.cancel(true, true);
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With limit 140 and 150 characters, leave is -10: the go_beyond label is shown with
            // "10".
            int leave = MAX_LENGTH[mShareType] - s.length();
            mLeaveDesc.setText(leave >= 0 ? R.string.no_beyond : R.string.go_beyond);
            mLeaveSize.setText(String.valueOf(Math.abs(leave)));
        }
    };
}
