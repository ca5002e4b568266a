/*
 * Settings screen whose distance preference summary is kept as the stored value plus " miles" by
 * onSharedPreferenceChanged. Three clickable preferences are handled in onPreferenceClick. "about"
 * opens About. "updatePharm" shows a progress dialog and starts run on a new thread, which sends
 * the stored nabps to the server and rewrites pharms.xml from the JSON reply. "removePrefs" clears
 * the email and distance keys and, in multistore mode, deletes pharms.xml. When run is done, it
 * messages handler, which dismisses the progress dialog and closes the screen.
 */
package net.belvotia.rx_2_go;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;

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
 * Settings screen stored in the SharedPreferences file "distance" with MODE_PRIVATE. As a
 * Runnable it also refreshes pharms.xml from the server off the UI thread.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Runnable
{
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Created with the Activity on the main thread, so handleMessage runs there; it needs pDialog,
	 * which showDialog(0) sets before the worker thread starts.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{ 
            pDialog.dismiss(); 
            finish();
		}             
	};
	private ProgressDialog pDialog;
	private ImageButton updateB, removeB;
	private String nabps;
	private Dialog nDialog;
	private Boolean multistore;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		
		// The file name and mode must be set before addPreferencesFromResource, so the inflated
		// preferences read and write the "distance" file.
		PreferenceManager prefMan = getPreferenceManager();
		prefMan.setSharedPreferencesName("distance");
		prefMan.setSharedPreferencesMode(Context.MODE_PRIVATE);
		
		addPreferencesFromResource(R.xml.preferences);
		setTheme(R.style.Theme_DarkText);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Callers must pass this extra; the unboxing in the check below throws when it is null.
		multistore= (Boolean)getIntent().getSerializableExtra("multistore");
		
        Preference pref2 = findPreference("distance");
		
		if (pref2 instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref2;
			// With the stored text "5", the summary reads "5 miles".
			pref2.setSummary(editTextPref.getText() + " miles");
		}
		
		// Same file and mode as the PreferenceManager, so editor changes the values the screen
		// shows.
		settings = getSharedPreferences("distance", Context.MODE_PRIVATE);
		editor = settings.edit();
		
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(this);
		Preference updatePharm = findPreference("updatePharm");
		updatePharm.setOnPreferenceClickListener(this);
		Preference removePrefs = findPreference("removePrefs");
		removePrefs.setOnPreferenceClickListener(this);
		
		if(!multistore){
			// In single-store mode, the distance setting is taken off the screen.
			this.getPreferenceScreen().removePreference(this.findPreference("distance"));
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = findPreference(key);
		
		if (pref instanceof EditTextPreference) {
			// Only the distance key has a summary to refresh.
			if(key.equals("distance"))
			{
				EditTextPreference editTextPref = (EditTextPreference) pref;
				pref.setSummary(editTextPref.getText() + " miles");
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals("about")){
			Intent i = new Intent(this,About.class);
			startActivity(i);
			return true;
		}
		else if(preference.getKey().equals("updatePharm")){
			
			if(isNetAvail()){
				// The progress dialog is shown before the thread starts, so pDialog is set by the
				// time handler dismisses it.
				showDialog(0);
				Thread p = new Thread(this);
				p.start();
			}
			else{
				showDialog(2);
			}
			return true;
		}
		else if(preference.getKey().equals("removePrefs")){
			// commit writes the removal at once; only the email and distance keys are cleared.
			editor.remove("email");
			editor.remove("distance");
			editor.commit();
			File f = getFileStreamPath("pharms.xml");
			// pharms.xml is deleted only in multistore mode, so in single-store mode the pharmacy
			// file survives a reset.
			if(f.exists()&& multistore){
				f.delete();
			}
			finish();
			return true;
		}
		// Any other key returns false, leaving the click to default handling.
		return false;
	}

	@Override
	public void run() {
		File f = getFileStreamPath("pharms.xml");
		// Without pharms.xml no request is made, but the message below is still sent so the
		// progress dialog closes.
		if(f.exists()){
			try {
				pharmacyList pl = new pharmacyList(f);
				String result = executeHttpGet(pl.nabps);
				// The literal reply "no store found" means nothing is fetched, and the file is
				// left unchanged.
				if(!result.equals("no store found")){
					Gson gson = new Gson();
					try {
						// Parsing into a raw ArrayList makes Gson return JSON objects as generic
						// maps, which the pharmacyList constructor receives together with the
						// file.
						ArrayList plist = gson.fromJson(result, ArrayList.class);
						pl = new pharmacyList(plist, f);
                        pl.saveXml(f);

					} catch (Exception e) {
						Log.e("Pharmacy","Problem with the GSON conversion",e);
					}
				}
			} catch (Exception e) {
				Log.e("Pharmacy","Problem with connection to server",e);
			}
		}
		// Sent on every path, success or failure, so the screen always closes after an update
		// attempt.
		handler.sendEmptyMessage(0);
	}
	
	public String executeHttpGet(String nabp) throws Exception 
	{ 
		String URL = "https://app.pharmacy-service.example/pharmupdateiphone?nabp=" + nabp;	
		Log.v("Update Pharmacy",URL);
        HttpClient client = new DefaultHttpClient(); 
        HttpGet method = new HttpGet(); 
        
        // All whitespace is removed before building the URI, so an nabp value such as "123 456" is
        // sent as "123456".
        String qry = URL.replaceAll("\\s+", "");			
 
        method.setURI(new URI(qry)); 
        HttpResponse response = client.execute(method); 
        BufferedReader in = new BufferedReader (new InputStreamReader(response.getEntity().getContent())); 
        // Only the first line of the body is read, so the whole reply must arrive on one line; any
        // exception reaches the catch in run.
        String result = in.readLine(); 
        in.close(); 
        Log.v("Update Pharmacy",result);
        return result; 
	} 
	
	protected Dialog onCreateDialog(int id)
	{
		if (id==0)
		{
			// The dialog is kept in pDialog so handler can dismiss it when run ends.
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Getting Information");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Updating Pharmacy Information");
			pDialog.show();
			return pDialog;
		}
		else
			if(id== 2)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("Sorry!!!");
				b.setIcon(R.drawable.wifi);
				b.setMessage("You Are Not Connected To The Internet.");
				// The alert is not cancelable, so only Ok closes it.
				b.setCancelable(false);
				b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						nDialog.dismiss();
					}
				});
				nDialog = b.create();
				return nDialog;
			}
			else
				return null;
	}
	private boolean isNetAvail()
    {
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// A null value means no active network, which counts as offline; otherwise a connecting
    	// network also counts as available.
    	NetworkInfo netinfo = cm.getActiveNetworkInfo();
    	
    	if(netinfo != null)
    	{
    		return netinfo.isConnectedOrConnecting();
    	}
    	else 
    		return false;
    }
}
