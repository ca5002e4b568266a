/*
 * Sends the typed e-mail and password on a background thread and turns the answer into a profile
 * screen or an error dialog on the UI thread. The login button saves the e-mail, shows progress
 * dialog 0 and starts run(), which leaves the server's first line in the shared result field and
 * then posts to the handler, so the handler reads result only after it is written. The
 * create-account button opens the account screen, and the e-mail it returns fills the field.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Logs in to the default pharmacy's web account and opens PocketProfile with the profile that it
 * answers, fields joined by "|". The e-mail is kept under "email" in the "distance" preferences.
 */
public class Login extends Activity implements View.OnClickListener, Runnable {
	EditText email, password;
	Button login, create;
	pharmacy pharm;
	SharedPreferences settings;
	String result;
	String errorString;
	String esc = "%7C";
	Dialog nDialog;
	ProgressDialog pDialog;
	
	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views and dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pDialog.dismiss();
			// A null result from a failed request gives no fields and falls to the error branch;
			// e.g. "a|b|c" gives three fields and is shown as the server's message.
			String[] patInfo = result == null ? new String[0] : result.split("\\|");
			// a profile has at least the ten fields PocketProfile needs; anything else is the server's message
			if(patInfo.length >= 10){
				Intent i = new Intent(Login.this, PocketProfile.class);
				i.putExtra("patInfo", patInfo);
				i.putExtra("pharm", pharm);
				startActivity(i);
			}
			else{
				// A missing or empty answer, or an HTML page such as an error page, gets a generic
				// message; any other short answer is shown as the server wrote it.
				if(result == null || result.length() == 0 || result.toUpperCase().contains("DOCTYPE") || result.toUpperCase().contains("HTML")) {
					errorString = "There was a problem connecting to your pharmacy.\n\nPlease try again later.";
				}
				else errorString = result;
				// Removing dialog 1 first makes onCreateDialog build it again with the current
				// errorString; a managed dialog is otherwise created once and reused.
				removeDialog(1);
				showDialog(1);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		pharm = new pharmacyList(getFileStreamPath("pharms.xml")).defPharm;
		settings = getSharedPreferences("distance", Context.MODE_PRIVATE);
		email = (EditText)findViewById(R.id.loginEmail);
		password = (EditText)findViewById(R.id.loginPassword);
		login = (Button)findViewById(R.id.loginButton);
		create = (Button)findViewById(R.id.createAccountButton);
		email.setText(settings.getString("email", ""));
		login.setOnClickListener(this);
		create.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.loginButton:
			if(email.getText().length() < 1 || password.getText().length() < 1){
				errorString = "Please enter your E-Mail and Password.";
				removeDialog(1);
				showDialog(1);
				break;
			}
			// Saved before the request, whatever its outcome, so the next Login screen starts with
			// it.
			settings.edit().putString("email", email.getText().toString()).commit();
			showDialog(0);
			new Thread(this).start();
			break;
		case R.id.createAccountButton:
			Intent i = new Intent(this, createAccount.class);
			i.putExtra("pharmacy", pharm);
			startActivityForResult(i, 0);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; only an answer carrying an e-mail replaces the field.
		if(data != null && data.getStringExtra("email") != null) email.setText(data.getStringExtra("email"));
	}
	
	public void run() {
		// Cleared first so a failed request leaves null rather than an earlier login's answer.
		result = null;
		try {
			result = executeLogin();
		} catch (Exception e) {
			Log.e("Login","Could not get data from the server", e);
		}
		handler.sendEmptyMessage(0);
	}
	
	// posts "id%7Cemail%7Cpassword" to the pharmacy's account host and reads the first line back
	public String executeLogin() throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost();
		String data = UUID.randomUUID().toString() + esc + email.getText().toString() + esc + password.getText().toString();
		request.setEntity(new StringEntity(data));
		// URI throws on a space, so each run of whitespace in the pharmacy's number becomes %20,
		// e.g. "12 34" gives "12%2034".
		request.setURI(new URI(("https://" + pharm.nabp + ".accounts.example/loginiphone").replaceAll("\\s+", "%20")));
		HttpResponse response = client.execute(request);
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		// Only the first line is read; readLine gives null for an empty body, which the handler
		// treats as a connection problem.
		String l = in.readLine();
		in.close();
		return l;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == 0){
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Please Wait");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Logging In");
			pDialog.show();
			return pDialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Oops!");
		builder.setMessage(errorString);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				nDialog.dismiss();
			}
		});
		nDialog = builder.create();
		return nDialog;
	}
}
