/*
 * Builds the list rows on the share-account settings screen, showing each account's icon and name
 * with a button that binds or unbinds it. getView decides the button's state from stored
 * credentials and writes that state into the button's tag as "<type>_bind" or "<type>_unbind". One
 * shared click listener reads the tag back. To unbind, it clears the stored credentials and flips
 * the button in place. To bind, it starts WeiboLogin for a result on the hosting activity. The
 * default SharedPreferences and the Renren client are the state that getView and the listener
 * share.
 */
package com.netease.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.activity.PersonalCenterActivity;
import com.netease.book.model.ShareAccountInfo;
import com.netease.book.weibo.ShareAccountSetting;
import com.netease.book.weibo.WeiboLogin;
import com.netease.util.NetUtils;
import com.meltavex.api.connect.android.Renren;

import java.util.ArrayList;

public class ShareAccountAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<ShareAccountInfo> mList;
    private SharedPreferences set_prefs;
    private Context mContext;
    private Renren mRenren;

    /**
     * The context is the screen that shows the list (PersonalCenterActivity or
     * ShareAccountSetting); it receives the login result.
     */
    public ShareAccountAdapter(Context context, ArrayList<ShareAccountInfo> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        set_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
        // One Renren client serves the whole adapter: getView asks it for the current access
        // token, and the listener calls logout on it, so both always see the same session.
        mRenren = new Renren(WeiboLogin.RENREN_API_KEY,
                WeiboLogin.RENREN_SECRET_KEY, WeiboLogin.RENREN_APP_ID,
                mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewparent) {
        View view = convertView;
        ViewHolder holder;
        // Rows are recycled. A new row is inflated and its child views cached in a ViewHolder
        // stored as the tag, and a reused row just takes the holder back from its tag, so every
        // field below must be set again for the new position.
        if (view == null) {
            view = mInflater.inflate(R.layout.share_account_setting_list_item,
                    null);
            holder = new ViewHolder();
            holder.mImageView = (ImageView) view
                    .findViewById(R.id.share_account_img);
            holder.mTitle = (TextView) view.findViewById(R.id.share_account_type);
            holder.mButton = (Button) view.findViewById(R.id.bind_button);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        ShareAccountInfo info = (ShareAccountInfo) this.getItem(position);
        holder.mImageView.setImageResource(info.mProfileBmId);
        holder.mTitle.setText(info.mAccountType);
        String token = "";
        String tokenSecret = "";

        // Three of the account types keep their credentials in preferences under
        // "<type>_oauth_token" and "<type>_oauth_token_secret", with "" as the default. The Renren
        // entry has no preference keys and asks the client instead.
        if (info.mBindAccount.equals("sina")) {
            token = set_prefs.getString("sina_oauth_token", "");
            tokenSecret = set_prefs.getString("sina_oauth_token_secret", "");
        } else if (info.mBindAccount.equals("qq")) {
            token = set_prefs.getString("qq_oauth_token", "");
            tokenSecret = set_prefs.getString("qq_oauth_token_secret", "");
        } else if (info.mBindAccount.equals("netease")) {
            token = set_prefs.getString("netease_oauth_token", "");
            tokenSecret = set_prefs.getString("netease_oauth_token_secret", "");
        } else if (info.mBindAccount.equals("renren")) {
            // A null token from the client is turned into "" here, so the equals checks below
            // never meet null.
            if (mRenren.getAccessToken() == null) {
                token = "";
            }else {
                token = mRenren.getAccessToken();
            }

            if (mRenren.getAccessToken() == null) {
                tokenSecret = "";
            }else {
                tokenSecret = mRenren.getAccessToken();
            }
        }

        // A row counts as bound only when both values are non-empty. For example, a stored token
        // with an empty secret still shows the bind button.
        if (token.equals("") || tokenSecret.equals("")) {
            holder.mButton.setText(R.string.bind);
            // The tag is the only state the click listener gets, so its exact form "<type>_bind"
            // or "<type>_unbind" is what onClick parses with contains().
            holder.mButton.setTag(info.mBindAccount + "_bind");
        }else {
            holder.mButton.setText(R.string.unbind);
            holder.mButton.setTag(info.mBindAccount + "_unbind");
        }

        // Every row gets the same listener instance, and it tells rows apart only through the
        // button tag set above.
        holder.mButton.setOnClickListener(bindAccountListener);
        return view;
    }

    private View.OnClickListener bindAccountListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A button with no tag does nothing when clicked.
            if (v.getTag() != null) {
                String tag = v.getTag().toString();

                boolean iscmwap = NetUtils
                        .isCMWAP(mContext);
                // On a CMWAP connection, a "qq" tag only shows a notice, so that account can be
                // neither bound nor unbound over that network.
                if (iscmwap && tag.contains("qq")) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.qq_cmwap_desc), Toast.LENGTH_SHORT).show();
                } else {
                    String bind = mContext.getResources().getString(R.string.bind);
                    // The type is found with contains() in the order shown, and the action by
                    // testing for "unbind". "bind" would match both tags, since "unbind" contains
                    // it.
                    if (tag.contains("sina")) {
                        if (tag.contains("unbind")) {
                            // Unbinding clears the name, token and secret keys for the type, each
                            // with its own edit and commit. Emptying the token and secret is
                            // enough for getView to show the bind state when the row is next
                            // drawn.
                            set_prefs.edit().putString("sina_oauth_name", "")
                                    .commit();
                            set_prefs.edit().putString("sina_oauth_token", "")
                                    .commit();
                            set_prefs.edit()
                                    .putString("sina_oauth_token_secret", "")
                                    .commit();
                            ((Button) v).setText(bind);
                            // The tag is flipped here as well as the text, so a second click on
                            // the same button starts a login without waiting for the list to
                            // redraw.
                            v.setTag("sina_bind");
                        } else {
                            // Binding does not change the button. Its new state shows only once
                            // the list is drawn again after the login result returns to the
                            // hosting screen.
                            startWeiboLoginActivity(ShareAccountInfo.PARAM_WEIBO_TYPE_SINA);
                        }

                    } else if (tag.contains("qq")) {
                        if (tag.contains("unbind")) {
                            set_prefs.edit().putString("qq_oauth_name", "")
                                    .commit();
                            set_prefs.edit().putString("qq_oauth_token", "")
                                    .commit();
                            set_prefs.edit()
                                    .putString("qq_oauth_token_secret", "")
                                    .commit();
                            ((Button) v).setText(bind);
                            v.setTag("qq_bind");
                        }else {
                            startWeiboLoginActivity(ShareAccountInfo.PARAM_WEIBO_TYPE_QQ);
                        }
                    } else if (tag.contains("netease")) {
                        if (tag.contains("unbind")) {
                            set_prefs.edit().putString("netease_oauth_name", "")
                                    .commit();
                            set_prefs.edit().putString("netease_oauth_token", "")
                                    .commit();
                            set_prefs.edit()
                                    .putString("netease_oauth_token_secret", "")
                                    .commit();
                            ((Button) v).setText(bind);
                            v.setTag("netease_bind");
                        } else {
                            startWeiboLoginActivity(ShareAccountInfo.PARAM_WEIBO_TYPE_NETEASE);
                        }
                    } else if (tag.contains("renren")) {
                        if (tag.contains("unbind")) {
                            // For Renren, unbinding is the client's logout. Afterwards the client
                            // reports a null token, which getView shows as unbound.
                            mRenren.logout(mContext);
                            ((Button) v).setText(bind);
                            v.setTag("renren_bind");
                        } else {
                            startWeiboLoginActivity(ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN);
                        }
                    }
                }
            }
        }
    };

    /**
     * The bind flag is cleared before WeiboLogin starts, and the result comes back to
     * the screen with request code 0.
     */
    private void startWeiboLoginActivity(int type) {
        // The adapter's context must be one of these two activities. Any other context fails this
        // cast, and the cast to Activity below as well.
        if (mContext instanceof PersonalCenterActivity) ((PersonalCenterActivity) mContext).setIsBind(false);
        else ((ShareAccountSetting) mContext).setIsBind(false);
        Intent intent = new Intent(mContext, WeiboLogin.class);
        // The "weibo_type" extra tells WeiboLogin which account type to sign in, using the
        // PARAM_WEIBO_TYPE_* values from ShareAccountInfo.
        intent.putExtra("weibo_type", type);
        ((Activity) mContext).startActivityForResult(intent, 0);
    }

    /**
     * Caches a row's three child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView mImageView;
        TextView mTitle;
        Button mButton;
    }
}
