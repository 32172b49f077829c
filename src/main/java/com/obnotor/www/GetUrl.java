/*
 * Handles DRM activation and then opens a partner store web page. onCreate first requires
 * device.xml; if it is absent, a non-cancelable alert closes the activity when dismissed.
 * Otherwise it builds the store URL from the fingerprint returned by getDeviceID. If
 * activation.xml already holds a PKCS#12 entry, it opens that URL and finishes. If not, it shows
 * the ID/password form, and onClick runs the activation call on a worker thread whose Handler
 * reply either opens the URL or shows the failure text.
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

public class GetUrl extends Activity implements View.OnClickListener{

	private EditText mVerify;
	private EditText mPwd;
	private Button okBtn;
	private Button cancelBtn;
	ProgressDialog mProgressDialog;

	/**
	 * Set only in onCreate's else branch and read by the Handler's success case, so the form path
	 * always has it before any click.
	 */
	Uri uri;
	/**
	 * Holds the worker thread's activation result, which the Handler's failure alert shows; the
	 * initial value is just a placeholder until the first attempt.
	 */
	String result="s";
	ProgressDialog dialog= null;
	private String verify;
	private String pwd;
	/**
	 * Passed unchanged as the third argument to calldrmActivation.
	 */
	String error="error";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		
		
		// The fingerprint lookup and the activation both rely on this file, so nothing else runs
		// until it exists.
		File f = new File("/mnt/sdcard/.adobe-digital-editions/device.xml");
		if (f.exists()==false) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	        builder.setMessage("Can not find Adobe DRM file( /flash/.adobe-digital-editions/device.xml) .If you are using USB storage,please Turn off USB storage. If not ,please restart the MID,So that we can generate this file for you.")   
	               .setCancelable(false) 
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	                   public void onClick(DialogInterface dialog, int id) { 
	                	   GetUrl.this.finish();
	                   } 
	               });     
	        AlertDialog alert = builder.create(); 
	        alert.show(); 
		
		}else{
			// URL is prefix + fingerprint + fixed query; a fingerprint XYZ gives
			// ...default.html?pwsdid=XYZ&pwspid=... followed by the rest of endUrl.
			String preUrl = "https://partner.kobobooks.com/default.html?pwsdid=";
			String midUrl = getDeviceID();
			Log.d("GetUrl",getDeviceID());
			String endUrl = "&pwspid=00000000-0000-0000-0000-000000030000&wsd=vm600&pwspt=iPad&wsa=BordersNextar&etype=None&pwspov=1.6&pwspos=android";

			uri = Uri.parse(preUrl + midUrl + endUrl);
			Log.d("GetUrl", "url= "+ (preUrl + midUrl + endUrl));

			boolean flags = isFileExist();
			// Counts as activated only when activation.xml exists and one of its lines contains
			// <adept:pkcs12>; then the page opens with no credential prompt.
			if (flags && isAuthorization()) 
			{
				if (isAuthorization()) {
					Log.e("---------------", "isAuthorization true.");
					Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
					// Starts the viewer in its own task, and finish removes this activity so Back
					// does not return to it.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mIntent);
					finish();
				} else {
					Log.e("---------------", "isAuthorization false.");
					Intent mIntent = new Intent(this,GetUrl.class);
					startActivity(mIntent);
					finish();
				}

			} else {
				// Not activated: the user must supply an ID and password, and activation continues
				// in onClick.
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
			// The delete runs before the empty-field check, so tapping OK with blank fields still
			// removes an existing activation file.
			File f = new File("/mnt/sdcard/.adobe-digital-editions/activation.xml");
			if(f.exists() == true){
		    		Log.e("0exception:1111111111111111111111111", "delete");
		    		f.delete();
		    	}
			  
	    
			// Indeterminate progress dialog; the blank-field branch and the worker thread are what
			// dismiss it.
			dialog = ProgressDialog.show(this, "", "Please wait for few seconds...", true);
					
			 // Created during a click on the UI thread, so handleMessage runs there and can start
			 // activities and show dialogs; what is 0 for success and -1 for failure.
			 Handler picHandlerMessageHandler = new Handler() {  
				    @Override  
				    public void handleMessage(Message msg) {  
				     switch(msg.what) {  
				      case 0:  
				    	  //success
				    	  Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
							mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(mIntent);
							GetUrl.this.finish();   				    	 
				    	  break;  
				      case -1:
				    	  Log.e("exception:1111111111111111111111111", String.valueOf("result"));
				    	  File f = new File("/mnt/sdcard/.adobe-digital-editions/activation.xml");
				  		   f.exists();
				  		   
		      				AlertDialog.Builder alt_bld = new AlertDialog.Builder(GetUrl.this);
		      				// Shows the up_fail string with the value from calldrmActivation
		      				// appended in parentheses.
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
		   // Only exactly empty text is rejected; input made only of spaces passes to the
		   // activation call.
		   if(verify.equals("") || pwd.equals("")){
			   Toast.makeText(getApplicationContext(), "Please enter your Adobe ID and password.", Toast.LENGTH_LONG).show();
			   
			   dialog.dismiss();
			   break;

		   }

		   // Runs calldrmActivation off the UI thread; only the exact string "success" maps to
		   // what 0, and every other return value maps to -1.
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
	 * Returns the text between <adept:fingerprint> and </adept:fingerprint> in device.xml, or the
	 * built-in default id if no usable value is found.
	 */
	private String getDeviceID() {

		String s = "";

		File f = new File("/mnt/sdcard/.adobe-digital-editions/device.xml");
		if (f.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {

				// For the line "  <adept:fingerprint>ABC</adept:fingerprint>", cutting at the
				// closing tag leaves "  <adept:fingerprint>ABC", and skipping past the opening tag
				// leaves "ABC". Both tags must be on one line.
				while ((s = br.readLine()) != null) {

					if (s.indexOf("</adept:fingerprint>") == -1)
						continue;

					int i = s.indexOf("</adept:fingerprint>");
					s = s.substring(0, i);
					s = s.substring(
							s.indexOf("<adept:fingerprint>")
									+ "<adept:fingerprint>".length(), s.length());
					break;

				}
			} catch (Exception e) {
				Log.e("GetUrl.getDeviceID", e.toString());

				// A read error falls back to the default id instead of aborting the URL.
				s = "6AOZZxTOAUO6E8hi_Emtdw";
			}
		}

		// no fingerprint found: fall back to the default id
		if (s == null || s.length() < 3)
			s = "6AOZZxTOAUO6E8hi_Emtdw";

		return s;
	}
	/**
	 * Scans activation.xml line by line and stops at the first line containing <adept:pkcs12>; a
	 * missing file or any exception gives false.
	 */
	private boolean isAuthorization() {
		boolean result = false;
		File f = new File(
				"/mnt/sdcard/.adobe-digital-editions/activation.xml");
		try {
			if (f.exists()) {

				BufferedReader br = new BufferedReader(new FileReader(f));

				String s;

				while ((s = br.readLine()) != null) {
					if (s.contains("<adept:pkcs12>")) {
						result = true;
						break;
					}
				}
				br.close();
			}
		} catch (Exception e) {
			result = false;
			Log.d("GetUrl", e.toString());
		}
		return result;

	}
	
	
	
	

}
