/*
 * Shows a feedback form, checks the message and the optional contact email, and sends them as a
 * PostFeedBackTask while a cancellable progress dialog is open. The submit handler checks the
 * input and builds the message, and startPostFeedbackTask builds the title and runs the task.
 * BaseActivity's onPreExecute and onPostExecute callbacks show and dismiss the dialog. Dismissing
 * the dialog, whether by the user or after completion, always runs cancelPostFeedbackTask. The
 * last email entered is stored in preferences and used to prefill the form next time.
 */
package com.netease.book.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.app.BookApplication;
import com.netease.book.model.NeteasePostFeedBackInfo;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.PostFeedBackTask;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedBackActivity extends BaseActivity
{

	private EditText mFbMsg, mFbEmail, mFbPhone;
	/**
	 * mMessage holds the trimmed text plus the contact suffix. mEmail holds the raw email, which
	 * may be empty.
	 */
	private String mMessage, mHeadinfo;
	private String mEmail;
	private PostFeedBackTask mPostFeedBackTask;
	private ProgressDialog progressDialog;
	private InputMethodManager mInputMethodManager;
	private TextView fbTextCount;
	private Context mContext;
	private Button backBtn;
	private final static String FEEDBACK_EMAIL = "feedback_email";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feekback_layout);

		// Device header, for example "[android_" + build string + "_" + model + "_" + OS release +
		// "]". It becomes the start of every feedback title.
		mHeadinfo = String.format("%s%s%s%s%s%s%s","[android_",getResources().getString(R.string.version_build),
												"_",Build.MODEL,"_",android.os.Build.VERSION.RELEASE,"]");

		
		findViews();

		findViewById(R.id.feekback_submit).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				String message = String.format("%s", mFbMsg.getText());
				String email = String.format("%s", mFbEmail.getText());
				
				// The email is optional and is checked first. An invalid address clears the field
				// and stops before the message is looked at.
				if (!TextUtils.isEmpty(email)){
					if (!isEmail(email)){
						Tips(getResources().getString(R.string.str_email_form_error));
						mFbEmail.setText("");
						return ;
					}
				}
				
				if (TextUtils.isEmpty(message.trim())){
					Tips(getResources().getString(R.string.str_input_feedback_text));
					return ;
				}

				// The limit applies to the trimmed user text. The suffix added next can make the
				// sent message longer than 500.
				if (message.trim().length() > 500){
					Tips(getResources().getString(R.string.str_input_feedback_length));
					return ;
				}
					
				// The suffix is appended even when the email is empty, in which case only the
				// label and brackets are added.
				message = String.format("%s%s%s%s%s", message.trim(), "\t（", getResources().getString(R.string.str_contact_email)
						, email, "）");
				mMessage = message;
				mEmail = email;
				// An empty email is stored too, which makes initEmail2EditText fall back to the
				// account next time.
				PrefHelper.putString(mContext, FEEDBACK_EMAIL, email);
				startPostFeedbackTask();
			}
			
		});
		
		findViewById(R.id.feed_back_activity).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputMethodManager.hideSoftInputFromWindow(mFbMsg.getWindowToken(), 0);
				
			}
		});
		
		// This needs findViews to have run first, because it uses mContext and mFbEmail.
		initEmail2EditText();
		
	    mFbMsg.requestFocus();
	    if (mInputMethodManager != null){
	    	mInputMethodManager.showSoftInput(mFbMsg, 0);
	    }
	}

	private void findViews()
	{
		mContext = this;
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mFbMsg = (EditText)findViewById(R.id.feedback_content);
		mFbEmail = (EditText)findViewById(R.id.feekback_mail);
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(getResources().getString(R.string.str_post_message_ing));
		progressDialog.setCancelable(true);
		// A cancellable dialog lets Back abort the upload, since dismissing it cancels the task.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				cancelPostFeedbackTask();
			}
			});
		((TextView) findViewById(R.id.top_title)).setText(R.string.suggestion);
		backBtn = (Button)findViewById(R.id.mode_switcher);
		backBtn.setBackgroundResource(R.drawable.back_button_selector);
		backBtn.setText(R.string.menu_about);
		backBtn.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.back_button_paddingLeft), 0, 0, 0);
		
		findViewById(R.id.online_library).setVisibility(View.INVISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void startPostFeedbackTask()
	{
		// Cancelling first keeps at most one upload running when submit is tapped again.
		cancelPostFeedbackTask();

		mPostFeedBackTask = new PostFeedBackTask(mContext,DataAsyncTask.TASK_POST_FEEDBACK,this);
		
		
		// Title is the header plus at most 10 message characters, cut to 35. A 30-character header
		// plus 10 characters gives 40, so only 5 message characters remain.
		String msg = String.format("%s%s",mHeadinfo,mMessage.substring(0, mMessage.length()<=10?mMessage.length():10));
		msg=msg.substring(0, msg.length()>35?35:msg.length());
		NeteasePostFeedBackInfo info = new NeteasePostFeedBackInfo();
		info.mTitle = msg;
		info.mMessage = mMessage;
		info.mEmail = mEmail;
		mPostFeedBackTask.execute(info);
	}


	private void cancelPostFeedbackTask()
	{
		if (mPostFeedBackTask != null)
		{
			mPostFeedBackTask.cancel(true,true);
		}
		mPostFeedBackTask = null;

	}
	
	private void initEmail2EditText(){
		String email = PrefHelper.getString(mContext, FEEDBACK_EMAIL, "");
		
		// Falls back to the account only when nothing non-empty was saved and the user is logged
		// in.
		if (null==email||"".equals(email)){
			
			BookApplication app = (BookApplication) getApplication();
			if (app.isLogin()){
				
				email = app.getUserAccount();
			}
		}
		
		mFbEmail.setText(email);
	}

	public boolean isEmail(String str){
		String regex="\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
	    return m.matches();
	}
	
	@Override
	public void onPreExecute(int what) {
		super.onPreExecute(what);
		mInputMethodManager.hideSoftInputFromWindow(mFbMsg.getWindowToken(), 0);
		progressDialog.show();
	}
	
	@Override
	public void onPostExecute(int what, Object obj) {
		super.onPostExecute(what, obj);
		progressDialog.dismiss();
		// A null result and an Integer -1 both count as failure and keep the form open. Any other
		// Integer shows success and closes the screen.
		if (obj == null){
			Tips(getResources().getString(R.string.str_post_feedback_fail));
			return;
		}
		switch (what){
		case DataAsyncTask.TASK_POST_FEEDBACK:
			if ((Integer)obj == -1){
				Tips(getResources().getString(R.string.str_post_feedback_fail));
				return;
			}
			Tips(getResources().getString(R.string.str_post_feedback_success));
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops an upload still running when the screen is destroyed.
		cancelPostFeedbackTask();
	}
	
	
}
