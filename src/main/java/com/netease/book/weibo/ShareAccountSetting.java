/*
 * Shows a fixed list of four share accounts and reports whether a login that has just returned
 * left usable tokens behind. onCreate builds the rows from a string array and drawables and hands
 * them to a ShareAccountAdapter. A login activity started with request code 0 returns a weibo_type
 * extra. onActivityResult uses it to read that type's token and secret from the default
 * SharedPreferences, or, for PARAM_WEIBO_TYPE_RENREN, from a Renren client. mIsbind lets only one
 * OK result per activity instance be checked, until setIsBind(false) clears it; every other result
 * shows the failure tip.
 */
package com.netease.book.weibo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.adapter.ShareAccountAdapter;
import com.netease.book.model.ShareAccountInfo;
import com.netease.util.activity.BaseActivity;
import com.meltavex.api.connect.android.Renren;

import java.util.ArrayList;

public class ShareAccountSetting extends BaseActivity{
    
    private TextView mTitle;
    private ListView mAccountList;
    private ShareAccountAdapter mAdapter;
    private ShareAccountSetting mContext;
    /**
     * True once an OK result has been checked. Later OK results then show as failures until
     * onCreate or setIsBind resets it.
     */
    private boolean mIsbind = false;
    private SharedPreferences mSetPrefs;
    
    private void findViews(){        
        mAccountList = (ListView)findViewById(R.id.share_account_list);
    }
    
    /**
     * Builds four rows in fixed order from share_account_array indices 0 to 3, so the array must
     * hold at least four entries or this throws ArrayIndexOutOfBoundsException. Each row also gets
     * a fixed mBindAccount tag.
     */
    private void setAccountSettingList(){
        ArrayList<ShareAccountInfo> accountListData = new ArrayList<ShareAccountInfo>();
        String[] accounts = mContext.getResources().getStringArray(R.array.share_account_array);
        ShareAccountInfo account_netease = new ShareAccountInfo();
        account_netease.mProfileBmId = R.drawable.share_account_setting_netease;
        account_netease.mAccountType = accounts[0];
        account_netease.mBindAccount = "netease";
        accountListData.add(account_netease);
        ShareAccountInfo account_sina = new ShareAccountInfo();
        account_sina.mProfileBmId = R.drawable.share_account_setting_sina;
        account_sina.mAccountType = accounts[1];
        account_sina.mBindAccount = "sina";
        accountListData.add(account_sina);
        ShareAccountInfo account_qq = new ShareAccountInfo();
        account_qq.mProfileBmId = R.drawable.share_account_setting_qq;
        account_qq.mAccountType = accounts[2];
        account_qq.mBindAccount = "qq";
        accountListData.add(account_qq);
        ShareAccountInfo account_renren = new ShareAccountInfo();
        account_renren.mProfileBmId = R.drawable.share_account_setting_renren;
        account_renren.mAccountType = accounts[3];
        account_renren.mBindAccount = "renren";
        accountListData.add(account_renren);
        
        // Kept in a field so onActivityResult can refresh the list after a bind attempt.
        mAdapter = new ShareAccountAdapter(this,accountListData);
        mAccountList.setAdapter(mAdapter);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_account_setting);
        mContext = this;
        mSetPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        findViews();
        setAccountSettingList();
        mIsbind = false;
    }
    
    private void showBindSuc(){
        Tips(R.string.bind_suc_desc);
    }
    
    private void showBindFail(){
        Tips(R.string.bind_fail_desc);
    }
    
    public void setIsBind(boolean status){
        mIsbind = status;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays -1 when the result carries no extras, and Bundle.getInt gives 0 for a bundle
        // without the key. An unmatched value falls to the default branch and leaves both strings
        // empty, so the failure tip shows.
        int bindType = -1;
        // Only request code 0 with RESULT_OK is checked, and only while mIsbind is false. The flag
        // is set at once, so a repeat result in this instance goes to the else branch.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && !mIsbind) {
            mIsbind = true;
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                    bindType = bundle.getInt("weibo_type");
            }
            String token = "";
            String token_secret = "";
            switch (bindType) {
                case ShareAccountInfo.PARAM_WEIBO_TYPE_NETEASE:
                    token = mSetPrefs.getString(WeiboLogin.NETEASE_OAUTH_TOKEN, "");
                    token_secret = mSetPrefs.getString(WeiboLogin.NETEASE_OAUTH_TOKEN_SECRET, "");
                    break;
                case ShareAccountInfo.PARAM_WEIBO_TYPE_SINA:
                    token = mSetPrefs.getString(WeiboLogin.SINA_OAUTH_TOKEN, "");
                    token_secret = mSetPrefs.getString(WeiboLogin.SINA_OAUTH_TOKEN_SECRET, "");
                    break;
                case ShareAccountInfo.PARAM_WEIBO_TYPE_QQ:
                    token = mSetPrefs.getString(WeiboLogin.QQ_OAUTH_TOKEN, "");
                    token_secret = mSetPrefs.getString(WeiboLogin.QQ_OAUTH_TOKEN_SECRET, "");
                    break;
                case ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN:
                    // This type's token is not read from preferences: a new Renren client is asked
                    // for its access token, and null becomes an empty string.
                    Renren renren = new Renren(WeiboLogin.RENREN_API_KEY, WeiboLogin.RENREN_SECRET_KEY,
                            WeiboLogin.RENREN_APP_ID, mContext);
                    token = renren.getAccessToken() == null ? "" : renren.getAccessToken();
                    token_secret = renren.getAccessToken() == null ? "" : renren.getAccessToken();
                    break;
                default:
                    break;
            }
            // Both strings must be non-empty. The login activity writes empty strings when an
            // exchange fails, so that case shows the failure tip.
            if (token.equals("") || token_secret.equals(""))
                showBindFail();
            else
                showBindSuc();
            mAdapter.notifyDataSetChanged();
        } else {
            // Cancelled logins, other request codes and repeat results all end here.
            showBindFail();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
