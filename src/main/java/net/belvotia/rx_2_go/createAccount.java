/*
 * Collects the details for a new pharmacy web account, checks them locally, sends them to a server
 * chosen by the pharmacy passed in by the caller, and reports the outcome in dialogs. onClick runs
 * validateFields, which fills errorString. If the input is valid, it shows progress dialog 0 and
 * starts a worker thread. The worker's run calls executeCreateAccount and passes the server's
 * reply to handler on the main thread. handler closes the progress dialog and shows dialog 2 on
 * success or dialog 1 with errorString on failure. errorString, pDialog and nDialog are shared
 * between these steps and onCreateDialog.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class createAccount extends Activity implements OnClickListener,Runnable {
	
	
	EditText			cFName,cLName,cEmail,cEmailConf,cPass,cPassConf;
	DatePicker			cDOB;
	ToggleButton		spouse,child;
	Button				cancel,create;
	pharmacy			pharm;
	String				errorString;
	ProgressDialog		pDialog;
    Dialog 				nDialog;
	/**
	 * Inserted as a literal three-character sequence between the fields of the request body.
	 */
	String				esc = "%7C";
	String				uniqueDeviceId="";	
	TelephonyManager 	tManager;
    
    
	
   	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);


		Intent call = getIntent();
		// The caller must supply a "pharmacy" extra, because pharm is dereferenced below and when
		// the request URL is built.
		pharm = (pharmacy)call.getSerializableExtra("pharmacy");
		


		
		cFName		=(EditText)findViewById(R.id.cFName);
		cLName		=(EditText)findViewById(R.id.cLName);
		// DatePicker months are zero-based, so the default date is 1 January 1970.
		cDOB		=(DatePicker)findViewById(R.id.cDOB);cDOB.init(1970, 0, 1, null);
		cEmail		=(EditText)findViewById(R.id.cEmail);
		cEmailConf	=(EditText)findViewById(R.id.cEmailConf);
		cPass		=(EditText)findViewById(R.id.cPass);
		cPassConf	=(EditText)findViewById(R.id.cPassConf);
		spouse		=(ToggleButton)findViewById(R.id.cSpouse);
		child		=(ToggleButton)findViewById(R.id.cChild);
		
		
		// Only the layouts are hidden; the spouse and child toggles are still read into the
		// request body.
		if (!pharm.toBoolean("children")) {
			findViewById(R.id.RelativeLayout01).setVisibility(View.GONE);
		}
		
		if (!pharm.toBoolean("spouse")) {
			findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
		}
		
		cancel		=(Button)findViewById(R.id.createCancel);
		create		=(Button)findViewById(R.id.createCreate);		
		
		cancel.setOnClickListener(this);
		create.setOnClickListener(this);
		

		tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.createCancel:
			// Cancelling attaches no "email" extra, unlike the success dialog.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.createCreate:
			
			if (validateFields()) {
				showDialog(0);// show progress dialog

				Thread rc = new Thread(this);
				rc.start();
			} else {
				// Managed dialogs are cached after they are first created, so removing dialog 1
				// forces onCreateDialog to rebuild it with the current errorString.
				removeDialog(1);
				showDialog(1);// show error dialog
			}
			break;				
		}
	}
	
	/**
	 * Posts the form as one delimited string and returns the first line of the reply; any
	 * exception inside the try yields "", which handler turns into the generic error text.
	 */
	public String executeCreateAccount () throws Exception {
		String result="";
		BufferedReader in =null;

		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost();
			
			// A fresh UUID is generated for every attempt and sent as the first field.
			uniqueDeviceId = UUID.randomUUID().toString();

			String url = "https://" + pharm.nabp + ".accounts.example/setupAcctiphone";

			// Field order is id, email, password, date of birth, spouse flag, child flag, first
			// name, last name; the default date becomes "1/1/1970" because of the +1 on the month.
			String data1 = uniqueDeviceId									+ esc +
							cEmail.getText().toString()						+ esc +
							cPass.getText().toString() 						+ esc +
							(cDOB.getMonth()+1)+"/"+cDOB.getDayOfMonth()+"/"+cDOB.getYear() + esc +
							(spouse.isChecked()? "1" : "0") 				+ esc +
							(child.isChecked()? "1" : "0")   				+ esc +
							cFName.getText().toString()						+ esc +
							cLName.getText().toString();
			
			StringEntity entity = new StringEntity(data1);
			request.setEntity(entity);
			
			// Whitespace, for example from nabp, must be encoded before new URI, which rejects
			// spaces.
			url = url.replaceAll("\\s+", "%20");
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// readLine returns null on an empty body, and handler treats that as a failure.
			result=in.readLine();


			in.close();
			
		} catch (Exception e) {
			if (in!=null) { try { in.close(); } catch (IOException e1) { e1.printStackTrace(); }}
		}
		

		return result;
	}
	
	/**
	 * Runs on the worker thread, so the result is handed to handler instead of touching views
	 * here.
	 */
	public void run() {
		String rc;
		try {
			rc = executeCreateAccount();
			Message msg = Message.obtain();
			msg.obj = rc;
			handler.sendMessage(msg);			
		} catch (Exception e) {
			e.printStackTrace();
			// An empty message carries a null obj, which produces the generic error.
			handler.sendEmptyMessage(0);
		}
	}
	
	private Handler handler=new Handler() {
		//handle rc
		public void handleMessage (Message msg) {
			String rc= msg.obj == null ? null : msg.obj.toString();
			pDialog.dismiss();
			
			// Only the exact reply "1" counts as success.
			if ("1".equals(rc)) {
				showDialog(2);
			} else {
				// A null or empty reply, or an HTML page in any letter case, gets generic text
				// instead of raw markup in the dialog.
				if (rc == null || rc.length() == 0 || rc.toUpperCase().contains("DOCTYPE") || rc.toUpperCase().contains("HTML")) {
					errorString = "There was a problem setting up your account.\n\nPlease try again later.";
				} else {
					// Any other non-HTML reply is shown to the user word for word.
					errorString = rc;

				}
				showDialog(1);
			}
		}
	};
	
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
        // Results for any request code other than 99 are ignored.
        if(requestCode != 99) {
            return;
        }
		
		uniqueDeviceId = UUID.randomUUID().toString();
	}

	/**
	 * Id 0 is the progress dialog, 1 the error alert and 2 the success alert; any other id yields
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {
        if (id == 0) {// show progress dia
            pDialog= new ProgressDialog(this);
            pDialog.setTitle("Please Wait");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIcon(R.drawable.wifi);
            pDialog.setMessage("Creating Your Account");
            pDialog.show();
            return pDialog;
        } else if (id == 1) { // show error dia
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops!");
			builder.setMessage(errorString);
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// nDialog holds whichever alert was built last, which is the one on screen.
					nDialog.dismiss();
				}
			});
			nDialog = builder.create();
			return nDialog;
        } else if (id ==2) {// show success dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Success");
			builder.setMessage("Your web account has been created. Please contact the pharmacy to activate your account and complete setup.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					nDialog.dismiss();
					// On success the entered email is returned to the calling activity under the
					// "email" key.
					Intent rc = new Intent();
					rc.putExtra("email",cEmail.getText().toString());
					setResult(RESULT_OK,rc);
					finish();
				}
			});
			nDialog = builder.create();
			return nDialog;
        } else {
            return null;
        }
    }
   	
	
	
	////////////////////////////////////////////////
	//
	// validate user input
	//
	////////////////////////////////////////////////

	protected Boolean validateFields () {
		// Resetting errorString here means every check that fails adds one line. For example, an
		// empty first name and a 5-character password produce two messages, while an empty string
		// means the input is valid.
		errorString="";
		
		if (cFName.getText().length() <1) {
			errorString+="First Name is required\n";
		}
		if (cLName.getText().length() <1) {
			errorString+="Last Name is required\n";
		}
		if (!isEmailValid(cEmail.getText())) {
			errorString+="A valid E-Mail address is required\n";
		}
		if (!cEmail.getText().toString().equals(cEmailConf.getText().toString())) {
			errorString+="Confirmation E-Mail and E-Mail must match\n";			
		}
		if (cPass.getText().length() <8) {
			errorString+="Password must be at least 8 characters\n";
		}
		// Passwords are compared exactly, so a difference in case or whitespace fails.
		if (!cPass.getText().toString().equals(cPassConf.getText().toString())) {
			errorString+="Password and confirmation password must match\n";						
		}

		if (errorString.length()>0)  {
			return false;
		} else {
			return true;
		}
	}
	
	
	public static boolean isEmailValid(Editable email){  

	    //Initialize reg ex for email.  
	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";  
	    CharSequence inputStr = email;  
	    //Make the comparison case-insensitive.  
	    Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);  
	    Matcher matcher = pattern.matcher(inputStr);  
	    if(matcher.matches()){  
	        return true;  
	    }else{  
	        return false;  
	    }  
	}  	
	
}
