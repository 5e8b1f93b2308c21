/*
 * Logs a user in. It checks network access and the two input fields, then runs HttpUtils.login on
 * a worker thread. LoginRunnable puts the result map in a Message, and loginHandler handles it on
 * the main thread. On success it stores the name, a password digest and the cookie in default
 * shared preferences and marks the application as logged in. It then refreshes the local book
 * database on another thread, turns on the "cloud_open" preference, starts CloudSyncBookService
 * and closes. Intent extras can prefill the user name after registration.
 */
package com.netease.book.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.LocalBook;
import com.netease.book.service.CloudSyncBookService;
import com.netease.book.util.BookUtils;
import com.netease.util.HttpUtils;
import com.netease.util.NetUtils;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;
import com.netease.util.app.BaseApplication;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity{

	private Context mContext;
	private SharedPreferences set_prefs;
	private Button signInButton;
	private TextView register;
	EditText userNameEditText;
	private EditText passwordEditText;
	private ProgressDialog proDialog;
	private BaseApplication app;
	private Resources resources;
	/**
	 * Of these keys, only ACCOUNT_KEY's value appears in this class, written as a literal in
	 * onRestart.
	 */
	public final static String ACCOUNT_KEY="account";
	public final static String PASSWORD_KEY="password";
	public final static String NICKNAME_KEY="nickname";
	public final static String IMGURL_KEY="imgurl";
	public final static String COOKIE_KEY="cookie";
	private String username;
	private boolean isRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_login_layout);
		init();
	}

	private void init(){
		app = (BaseApplication)getApplication();
		mContext = this;
		resources = mContext.getResources();
		set_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		proDialog = new ProgressDialog(this);
		proDialog.setCancelable(true);
		setUpViews();
		setOnListeners();
		// getExtras is null when the intent has no extras. The name is prefilled only when
		// "isRegister" is true.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			username = bundle.getString("username");
			isRegister = bundle.getBoolean("isRegister");
			if(isRegister){
				userNameEditText.setText(username);
			}
		}
	}


	private void setUpViews(){
		findViewById(R.id.online_library).setVisibility(View.GONE);
		findViewById(R.id.mode_switcher).setVisibility(View.GONE);
		((TextView) findViewById(R.id.top_title)).setText(R.string.personal_center_login_top_title);
		userNameEditText = (EditText)findViewById(R.id.login_username);
		passwordEditText = (EditText)findViewById(R.id.login_password);
		signInButton = (Button)findViewById(R.id.sign_in_button);
		register =(TextView)findViewById(R.id.register);
		
		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AccountWebViewRegister.class);
				startActivity(intent);
			}
		});
		userNameEditText.requestFocus();
		// After 500 ms the keyboard is toggled from the timer's thread. Cancelling inside the task
		// then ends that thread.
		final Timer timer = new Timer(); 
		// 延时弹出软键盘
		timer.schedule(new TimerTask() { 
			@Override
			public void run() { 
				InputMethodManager imm = (InputMethodManager) userNameEditText.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
				// the single task has run, so the timer's thread ends
				timer.cancel();
			} 
		}, 500);
	}


	private void setOnListeners(){
		signInButton.setOnClickListener(signInClick());
	}

	private View.OnClickListener signInClick(){
		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The network check comes first, so when there is no connection the fields are not
				// read at all.
				if( !NetUtils.isAvailable(mContext)){
					Toast.makeText(mContext, "\u767b\u5f55\u5931\u8d25:\u7f51\u7edc\u5f02\u5e38\u6216\u8d85\u65f6!", Toast.LENGTH_SHORT).show();
				}else{
					Editable ut = userNameEditText.getText();
					Editable pt = passwordEditText.getText();
					// Only empty text is refused. Whitespace, such as "  ", passes and is sent as
					// it is.
					if(ut==null||ut.toString().equals("")){
						Toast.makeText(mContext, "\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
						return;
					}
					if(pt==null||pt.toString().equals("")){
						Toast.makeText(mContext, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
						return;
					}
					InputMethodManager im = (InputMethodManager) passwordEditText.getContext()
							.getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(((Activity) mContext)
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					proDialog.setMessage("\u6b63\u5728\u767b\u5f55...");
					proDialog.setCancelable(true);
					proDialog.show();
					// The network call runs off the main thread, and the result comes back through
					// loginHandler.
					Thread loginThread = new Thread(new LoginRunnable());
					loginThread.start();
					
				}
				
			}

		};
	}




	class LoginRunnable implements Runnable {
		@Override
		public void run() {

			String username = userNameEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			Message msg = new Message();
			// The message code 0 is the only case loginHandler handles.
			msg.what = 0x000;

			Bundle bundle = new Bundle();
			bundle.putSerializable("login_results",HttpUtils.login(username, password,mContext));
			msg.setData(bundle);
			loginHandler.sendMessage(msg);
		}
	}

	/**
	 * This handler is created while the activity is built on the main thread, so handleMessage
	 * runs there and can touch views. The dialog is dismissed before anything else.
	 */
	Handler loginHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (proDialog != null) {
				proDialog.dismiss();
			}
			switch (msg.what) {
			case 0x000:
				String netErrorInfo;
				String username;
				String password;
				String cookie;

				HashMap<String, Object> map = (HashMap<String, Object>) msg
				.getData().get("login_results");
				// A missing "login_status" becomes "false". parseBoolean accepts only "true",
				// ignoring case, so any other value goes to the failure branch.
				boolean status = Boolean.parseBoolean(map.get("login_status")==null?"false":map.get("login_status").toString());

				if (status) {
					cookie = map.get("login_cookie")==null?"":map.get("login_cookie").toString();
					username = map.get("login_username")==null?"":map.get("login_username").toString();
					password = map.get("login_password")==null?"":map.get("login_password").toString();
					// A name without "@" gets a fixed mail domain appended before it is stored and
					// hashed.
					if(!username.contains("@"))
						username+="@163.com";
					// only a one-way digest of the password is kept: the stored value just marks the login
					try {
						// The digest covers the finished user name followed by the password. The
						// signum of 1 keeps the number positive, and toString(16) drops leading
						// zeros. A digest whose first byte is 0x0F therefore yields 63 hex
						// characters, not 64.
						password = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest((username + password).getBytes("UTF-8"))).toString(16);
					} catch (Exception e) {
						password = "";
					}
					
					// Each write makes its own edit and a synchronous commit.
					set_prefs.edit().putString("login_username", username).commit();
					set_prefs.edit().putString("login_password", password).commit();
					set_prefs.edit().putString("login_cookie", cookie).commit();
					app.setLogined(true);
					
					// The local book list is read through the content resolver and a clone is
					// passed to updateDb, all on this extra thread.
					new Thread(){
							@Override
							public void run(){
								ContentResolver cr = mContext.getContentResolver(); 
								ArrayList<LocalBook> localList=BookUtils.getBookList(mContext, cr, BookContentProvider.LocalBookDbHelper.getUri());
								BookUtils.updateDb(mContext,(ArrayList<LocalBook>)localList.clone());
							}
						}.start();
					
					Toast.makeText(mContext, "\u767b\u5f55\u6210\u529f!", Toast.LENGTH_SHORT).show();
			        
					// The flag is set before the sync service starts.
					PrefHelper.putBoolean(mContext, "cloud_open", true);
			        Intent cloudIntent=new Intent(mContext, CloudSyncBookService.class);
			        startService(cloudIntent);     
										
					finish();

				} else {
					// An error text that starts with "code:" is shown appended to the first fixed
					// message. Any other error, including a missing one, gets the second fixed
					// message.
					netErrorInfo = map.get("login_error_info")==null?"":map.get("login_error_info").toString();
					if (netErrorInfo.startsWith("code:")) {
						Toast.makeText(mContext, "\u767b\u5f55\u5931\u8d25:\u7f51\u7edc\u5f02\u5e38\u6216\u8d85\u65f6!"+netErrorInfo, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "\u767b\u5f55\u5931\u8d25:\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7528\u6237\u540d\u548c\u5bc6\u7801!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

	};


	/**
	 * Dismisses the dialog and shows the "errorinfo" string from the message's data Bundle.
	 */
	Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (proDialog != null) {
				proDialog.dismiss();
			}
			String errorinfo = msg.getData().getString("errorinfo");
			Toast.makeText(mContext, errorinfo, Toast.LENGTH_SHORT).show();
		}
	};
	@Override
	protected void onRestart() {
		super.onRestart();
		// When the activity returns to the screen, the name is set from the "account" preference.
		// If that key is missing, the current text is kept.
		userNameEditText.setText(set_prefs.getString("account", userNameEditText.getText().toString()));
	}
}
