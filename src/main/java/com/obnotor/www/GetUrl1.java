/*
 * Runs the same DRM activation flow as the store-link activity but opens no page: it simply
 * finishes once activation exists or succeeds. onCreate requires device.xml, then either finishes
 * right away if activation.xml already holds a PKCS#12 entry or shows the ID/password form.
 * onClick deletes any old activation file, runs calldrmActivation on a worker thread and posts 0
 * or -1 to a UI-thread Handler. The result field carries the return value from that thread to the
 * Handler's failure alert.
 */
package com.obnotor.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.zlibrary.ui.android.R;

public class GetUrl1 extends Activity implements View.OnClickListener {

	private EditText mVerify;
	private EditText mPwd;
	private Button okBtn;
	private Button cancelBtn;
	ProgressDialog mProgressDialog;

	/**
	 * Written by the worker thread and read by the failure alert; starts as a placeholder.
	 */
	String result="s";
	ProgressDialog dialog= null;
	private String verify;
	private String pwd;
	String error="error";
	
	Uri uri;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		File f = new File("/mnt/sdcard/.adobe-digital-editions/device.xml");
		if (f.exists()==false) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	        builder.setMessage("Can not find Adobe DRM file( /flash/.adobe-digital-editions/device.xml) .If you are using USB storage,please Turn off USB storage. If not ,please restart the MID,So that we can generate this file for you.")   
	               .setCancelable(false) 
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	                   public void onClick(DialogInterface dialog, int id) { 
	                       GetUrl1.this.finish();
	                   } 
	               });   
	               
	        AlertDialog alert = builder.create(); 
	        alert.show(); 
		
		}else{
		
		boolean flags = isFileExist();
		// Already activated, so there is nothing to do and the activity closes without showing any
		// UI.
		if (flags && isAuthorization()) 
		{
			if (isAuthorization()) {
				Log.e("---------------", "isAuthorization true.");
				GetUrl1.this.finish();
			} else {
				Log.e("---------------", "isAuthorization false.");
				Intent mIntent = new Intent(this,GetUrl1.class);
				startActivity(mIntent);
				GetUrl1.this.finish();
			}

		} else {
			setContentView(R.layout.url_pwd);

			mVerify = (EditText) findViewById(R.id.up_verify_edit);
			mPwd = (EditText) findViewById(R.id.up_pwd_edit);
			okBtn = (Button) findViewById(R.id.up_ok_btn);
			cancelBtn = (Button) findViewById(R.id.up_cancel_btn);
			okBtn.setOnClickListener(this);
			cancelBtn.setOnClickListener(this);

		}
		}
		
	}
	private boolean isFileExist()
	{
		File file = new File("/mnt/sdcard/.adobe-digital-editions/activation.xml");
		return file.exists();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.up_ok_btn:
			verify = mVerify.getText().toString();
			pwd = mPwd.getText().toString();
			// Deletes the existing activation before the blank-field check, so even a rejected
			// attempt leaves the device not activated.
			File f = new File("/mnt/sdcard/.adobe-digital-editions/activation.xml");
			if(f.exists() == true){
		    		Log.e("0exception:1111111111111111111111111", "delete");
		    		f.delete();
		    	}
			  
	    
			dialog = ProgressDialog.show(this, "", "Please wait for few seconds...", true);
					
			 // Bound to the UI thread, where the click runs. On success it only closes the
			 // activity; on failure it keeps the form open behind an alert.
			 Handler picHandlerMessageHandler = new Handler() {  
				    @Override  
				    public void handleMessage(Message msg) {  
				     switch(msg.what) {  
				      case 0:  
				    	  //success
				    	  GetUrl1.this.finish();
				    	  break;  
				      case -1:
				    	  Log.e("exception:1111111111111111111111111", String.valueOf("result"));
				    	  File f = new File("/mnt/sdcard/.adobe-digital-editions/activation.xml");
				  		   f.exists();
				  		   
		      				AlertDialog.Builder alt_bld = new AlertDialog.Builder(GetUrl1.this);
		      				// The alert text is the up_fail string plus the activation return
		      				// value in parentheses.
		      				alt_bld.setMessage(getResources().getString(R.string.up_fail) + "(" + result + ")")
		      						.setCancelable(false)
		      						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		      							public void onClick(DialogInterface dialog, int id) {
		      								dialog.cancel();
		      							}
		      						});
		      				AlertDialog alert = alt_bld.create();
		      				alert.setTitle("Verify failed!");
		      				alert.show();
				    	  
				    	  break;  
				      case 1:    
				    	  break;  
				     }
				     super.handleMessage(msg);  
				    }  
		   };
		   // Only exactly empty strings are caught; the progress dialog is already showing, so it
		   // must be dismissed here.
		   if(verify.equals("") || pwd.equals("")){
			   Toast.makeText(getApplicationContext(), "Please enter your Adobe ID and password.", Toast.LENGTH_LONG).show();
			   
			   dialog.dismiss();
			   break;

		   }

		   // Only the exact return value "success" counts as success; anything else is reported as
		   // failure.
		   new Thread() {  
				   
		    public void run()  
		    {  
		    	 PdfBookReader pdr =new PdfBookReader();
		         result  = pdr.calldrmActivation(verify,pwd,error);
		         
		         Message msg = new Message();  
		     	 if(result.equals("success"))
		     		msg.what = 0;
		     	 else 
		     		msg.what = -1;
		     	    picHandlerMessageHandler.sendMessage(msg);
		     	    dialog.dismiss();
		     	    Log.e("1111111111111111111111111111111111result", "result = " + result);  
				    } 
				}.start(); 
			Log.e("calldrmActivation     return    values:",String.valueOf(result));
			
			
			break;

		case R.id.up_cancel_btn:
			
			finish();
			break;
			
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}
/**
 * Static, so other code can check activation without creating this activity. It returns true only
 * if activation.xml exists and a line contains <adept:pkcs12>; a missing file or an exception
 * gives false.
 */
public static boolean isAuthorization() {
		boolean result = false;
		File f = new File("/mnt/sdcard/.adobe-digital-editions/activation.xml");
		boolean exists = f.exists();
		try {

			if (exists) 
			{
				BufferedReader br = new BufferedReader(new FileReader(f));
				String s;
				while ((s = br.readLine()) != null) 
				{
					if (s.contains("<adept:pkcs12>")) 
					{
						result = true;
						break;
					}
				}
				br.close();
				return result;
			} 
		} 
		catch (Exception e)
		{
			Log.d("GetUrl", e.toString());
			return false;
		}
		return false;		
	}

}
