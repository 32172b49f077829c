/*
 * Form that collects an ID and password and returns them to the calling activity through setResult
 * extras "verify" and "pwd". Cancel returns the same result code with "verify" set to "cancel" and
 * an empty password.
 */
package com.obnotor.www;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.valvivia.zlibrary.ui.android.R;

public class UrlAndPwd extends Activity implements View.OnClickListener {

	private EditText mVerify;
	private EditText mPwd;
	private Button okBtn;
	private Button cancelBtn;

	private Intent mIntent;
	/**
	 * This constant hides Activity.RESULT_OK, so callers receive result code 1 for both OK and
	 * Cancel.
	 */
	private static final int RESULT_OK = 1;

	private String verify;
	private String pwd;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.url_pwd);

		mVerify = (EditText) findViewById(R.id.up_verify_edit);
		mPwd = (EditText) findViewById(R.id.up_pwd_edit);
		okBtn = (Button) findViewById(R.id.up_ok_btn);
		cancelBtn = (Button) findViewById(R.id.up_cancel_btn);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.up_ok_btn:
			verify = mVerify.getText().toString();
			pwd = mPwd.getText().toString();

			// Blank input shows a toast and keeps the form open, with no result set.
			if(verify.equals("") || pwd.equals("")){
				   Toast.makeText(getApplicationContext(), "Please enter your Adobe ID and password.", Toast.LENGTH_LONG).show();
				   
				   break;

			   }
			
			mIntent = new Intent();
			mIntent.putExtra("verify", verify);
			mIntent.putExtra("pwd", pwd);
			setResult(RESULT_OK, mIntent);
			finish();
			break;

		case R.id.up_cancel_btn:
			
			// The caller can tell Cancel from OK only by "verify" being "cancel", because the
			// result code is the same.
			mIntent = new Intent();
			mIntent.putExtra("verify", "cancel");
			mIntent.putExtra("pwd", "");
			setResult(RESULT_OK, mIntent);
			finish();
			break;
			
		}
		
	}
	
	

}
