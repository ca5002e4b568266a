/*
 * Runs the pharmacy search: a click with a non-blank zip and a network shows progress dialog 0 and
 * starts run() on a background thread, which leaves the server's first line in result and posts to
 * the handler. On the UI thread the handler turns that JSON into a pharmacyList and opens
 * PharmacyLookup for a result, or shows dialog 1 when nothing usable came back. The chain key and
 * multistore flag come from the starting intent.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Searches the chain's pharmacies near a zip code within the "distance" preference and hands them
 * to PharmacyLookup. Closes with it once a pharmacy was saved, so Main shows the new default.
 */
public class pharmList extends Activity implements View.OnClickListener, Runnable {
	EditText zip;
	Button search;
	String chainKey;
	Boolean multistore;
	String result;
	Dialog nDialog;
	ProgressDialog pDialog;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pDialog.dismiss();
			pharmacyList pl = null;
			File f = getFileStreamPath("pharms.xml");
			// The literal "no store found", a failed request (null) or JSON that Gson can't parse
			// all leave pl null and end in dialog 1, as does an empty array.
			if(result != null && !result.equals("no store found")){
				try {
					pl = new pharmacyList(new Gson().fromJson(result, ArrayList.class), f);
				} catch (Exception e) {
					Log.e("Pharmacy List","Problem with the GSON conversion", e);
				}
			}
			if(pl == null || pl.getPharmacies().isEmpty()){
				showDialog(1);
				return;
			}
			Intent i = new Intent(pharmList.this, PharmacyLookup.class);
			i.putExtra("pharmacies", pl);
			// Without a saved file no default is sent, and PharmacyLookup gets only the found
			// list.
			if(f.exists()) i.putExtra("defPharm", new pharmacyList(f).defPharm);
			i.putExtra("multistore", multistore);
			startActivityForResult(i, 0);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharm_list);
		chainKey = getIntent().getStringExtra("chainKey");
		multistore = (Boolean) getIntent().getSerializableExtra("multistore");
		zip = (EditText)findViewById(R.id.zip);
		search = (Button)findViewById(R.id.search);
		search.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		// A blank or all-space zip is ignored with no message.
		if(zip.getText().toString().trim().length() == 0) return;
		if(isNetAvail()){
			showDialog(0);
			new Thread(this).start();
		}
		else{
			showDialog(2);
		}
	}
	
	public void run() {
		result = null;
		try {
			result = executeHttpGet();
		} catch (Exception e) {
			Log.e("Pharmacy List","Could not get data from the server", e);
		}
		handler.sendEmptyMessage(0);
	}
	
	// asks for the chain's pharmacies within the distance preference of the zip code
	public String executeHttpGet() throws Exception {
		// Falls back to the string resource when the distance preference was never set.
		String distance = getSharedPreferences("distance", Context.MODE_PRIVATE).getString("distance", getString(R.string.defaultDistance));
		String addr = "https://orders.example/pharmlistiphone?c=" + chainKey + "&z=" + zip.getText().toString() + "&d=" + distance;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet();
		// Unlike Login, whitespace is dropped rather than encoded, e.g. a zip typed as "381 03"
		// becomes "38103".
		request.setURI(new URI(addr.replaceAll("\\s+", "")));
		HttpResponse response = client.execute(request);
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String l = in.readLine();
		in.close();
		return l;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as going back, leaves the search open for another zip.
		if(resultCode == RESULT_OK) finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == 0){
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Getting Information");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Finding Pharmacies Near You");
			pDialog.show();
			return pDialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sorry!!!");
		builder.setIcon(R.drawable.wifi);
		// Dialog 1 is the empty search; every other id, here 2, gets the offline message.
		if(id == 1) builder.setMessage("No store found near that zip code.\n\nPlease try another zip code or a greater distance in Preferences.");
		else builder.setMessage("You Are Not Connected To The Internet.");
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				nDialog.dismiss();
			}
		});
		nDialog = builder.create();
		return nDialog;
	}
	
	private boolean isNetAvail() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null info and counts as offline; a network still connecting
		// counts as available.
		return info != null && info.isConnectedOrConnecting();
	}
}
