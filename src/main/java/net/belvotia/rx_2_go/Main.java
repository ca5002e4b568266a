/*
 * Runs the main screen of a prescription refill app, where the user either types up to three Rx
 * numbers or scans one barcode, confirms a date of birth, may pick a pickup method and add a note,
 * and the request goes to a server by HTTP GET on a background thread. onCreate reads chain
 * settings from the pharmProperties.xml asset, and for a single-store chain it writes a default
 * pharmacy to pharms.xml. onResume reads that file back, builds the pickup radio buttons, sizes
 * text for known screens and starts a pharmacy update at most once per calendar day. The field
 * tType names the job in flight and is shared by onClick, the dialogs, run() on the worker thread
 * and the handler on the UI thread, so it must be set before a thread starts. Dialogs chain 11,
 * then 7 (scans only), then 3, then 0. run() leaves the server's codes in returnVals and posts to
 * handler, which marks each field and chains dialogs 9, 8 and 4.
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
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

/**
 * Acts as its own listener for clicks, touches and name-field edits, and as the Runnable for every
 * worker thread, so all state lives in the fields below and is shared between the UI thread and
 * the worker.
 */
public class Main extends Activity implements android.view.View.OnClickListener, android.view.View.OnTouchListener, TextWatcher, Runnable {
	//Member Objects
	Button submit;
	/**
	 * The three entry buttons: scan, type and profile. Each one first sends the user to the store
	 * list while no pharmacy name is shown.
	 */
	ImageButton scanRxButton;
	ImageButton typeRxButton;
	ImageButton myProfileButton;
	LinearLayout inputLayout; 
	RelativeLayout mainRelativeLayout; 
	EditText patName;
	EditText rx1;
	EditText rx2;
	EditText rx3;
	RadioGroup rg;
	RadioButton rb1;
	RadioButton rb2;
	RadioButton rb3;
	TextView pName;
	int numMethods;
	TelephonyManager tManager;
	/**
	 * Editor on the "distance" preferences, used in onCreate to record the multiStore flag.
	 */
	SharedPreferences.Editor editor;
	
	//Member Vars
	String tType;
	/**
	 * Server reply split on the pipe character. For a typed request it holds one code per Rx
	 * field, and for a scan only element 0 is read.
	 */
	String[] returnVals;
	String[] successList;
	SharedPreferences settings;
	Boolean isTablet;
	pharmacy[] pharmArray;
	/**
	 * Default pharmacy from pharms.xml. It supplies the nabp, the pickup methods and their values,
	 * and the custom confirm and expire texts for the dialogs.
	 */
	pharmacy defPharm;
	/**
	 * esc separates the fields of the d query parameter, and esc2 comes just before the encoded
	 * note.
	 */
	String esc = "%7C";
	String esc2 = "%23";
	Dialog nDialog;
	ProgressDialog pDialog;
	/**
	 * False on a first send. It is set to true when the user agrees to refill queued prescriptions
	 * today, which makes both request builders send the resend marker and makes the handler keep
	 * the earlier successes.
	 */
	Boolean changeD;
	/**
	 * Per-response lists filled by the handler. inQueRx and inQueDate are parallel (Rx number and
	 * the rest of its "2" code), changeDateRx holds the Rx sent for each field that did not
	 * succeed, and expRx and noFills hold expired and no-refill numbers. All are reallocated at
	 * size 3 on every response.
	 */
	String[] inQueRx;
	String[] changeDateRx;
	String[] inQueDate;
	String note = "";
	String[] expRx;
	String[] noFills;
	String dob = "";
	/**
	 * Chain key read from the asset. It is passed to the store list, login and preferences
	 * screens.
	 */
	String chainKey;
	/**
	 * True unless the asset says otherwise. It decides whether the pharmacy menu item opens the
	 * store list or the single store's details.
	 */
	Boolean multiStore;
	String density;
	String sSize;
	/**
	 * Digits of the last scanned barcode, cut to seven. It is sent by executeHttpGetScan and
	 * listed in the scan result dialogs.
	 */
	String scanRx = "";
	/**
	 * Pickup method chosen in dialog 7 for a scan. Typed requests read the radio group instead.
	 */
	String dMeth = "";
	/**
	 * A fresh random UUID is drawn before each request and on a permission result, so one value
	 * never spans two requests.
	 */
	String uniqueDeviceId = "";
	/**
	 * nabp is the default pharmacy's id sent as the n parameter of order requests, while nabps
	 * comes from the pharmacy list and is sent in the update request.
	 */
	String nabp;
	String nabps;
	/**
	 * onCreateDialog waits while this is true. It is set only around the phone state permission
	 * request.
	 */
	Boolean openDialog = false;
	
	//Global Counters
	int expNum = 0;
	/**
	 * Counts of expired, queued, no-refill and successful entries in the current response. They
	 * index the arrays above and tell dialogs 4, 8, 9 and 10 how many entries to list.
	 */
	int qNum = 0;
	int noFillNum = 0;
	int sNum = 0;
	
	//Handles the results of the HTTP request once it has finished (runs on UI thread)
	private Handler handler = new Handler() {
		// Reached through the handler field after run() ends. Message 1 ends an update, and any
		// other message is read against tType. Because this runs on the UI thread, the EditTexts
		// and dialogs may be touched here.
		@Override
		public void handleMessage(Message msg) {
			// The update posts message 1 and clears tType only while it is still its own, so a request
			// started meanwhile keeps it.
			if(msg.what == 1)
			{
				if(tType.equals("update")) tType="";
			}
			else if(tType.equals("sendRx")==true)
			{
				// Clearing tType right away lets a new submit or a daily update start while the
				// result dialogs are still open.
				tType="";
				// For a typed submission returnVals holds one code per Rx field, in field order.
				// "1" means success and a leading "2" means already queued, with the rest kept as
				// inQueDate. "3" means expired and "4" means no refills. Anything else marks the
				// field invalid.
				// A failed request leaves fewer than the three codes, and shows the connection error.
				if(returnVals == null || returnVals.length < 3 || returnVals[0].equals("**NODATA~~"))
				{
					// The spinner from dialog 0 is closed before the error dialog opens. Example:
					// a failed request leaves returnVals as one empty string, with length 1, which
					// lands here.
					pDialog.dismiss();
					showDialog(1);
				}
				else
				{
					// Initialize global variables
					expNum = 0;
					// All counters restart per response except sNum, which on a resend keeps
					// counting after the successes of the first send, so dialog 4 lists both
					// rounds.
					qNum = 0;
					noFillNum = 0;
					if(changeD == false){sNum = 0;}
					
					// Initialize arrays to hold local strings
					expRx = new String[3];
					// Fresh arrays of three, one slot per Rx field. The next response therefore
					// never sees stale entries, which is why sentRx above must be taken first.
					noFills = new String[3];
					inQueRx = new String[3];
					inQueDate = new String[3];
					// On a resend a field shows its status text, so its Rx number is the one that was sent.
					String[] sentRx = changeDateRx;
					changeDateRx = new String[3];
					if(changeD == false){successList = new String[3];}
					
					// Parse return vals
					if(returnVals[0].equals("1") && rx1.getText().length()>0)
					{
						successList[sNum++] = changeD ? sentRx[0] : rx1.getText().toString();
						rx1.setText("Success!");
					}
					else
					{
						// A field that was empty when sent is left alone. A field already showing
						// "Success!" from an earlier round is not marked again.
						if(rx1.getText().length()>0)
						{
							if(rx1.getText().toString().equals("Success!") == false)
							{
								rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
								
								changeDateRx[0] = rx1.getText().toString();
								
								// Only the first character of the code picks the case. For example
								// "2rest" gives queued with inQueDate "rest", "3" expired and "4"
								// no refills, while "0" or any other start marks the field invalid
								// with a red box.
								if(returnVals[0].substring(0, 1).equals("2"))
								{
									inQueRx[qNum] = rx1.getText().toString();
									inQueDate[qNum] = returnVals[0].substring(1);
									qNum++;
									rx1.setText("Already in Queue");
								}
								else if(returnVals[0].substring(0, 1).equals("3"))
								{
									expRx[expNum] = rx1.getText().toString();
									expNum++;
									rx1.setText("Expired");
								}
								else if(returnVals[0].substring(0, 1).equals("4"))
								{
									expRx[expNum] = rx1.getText().toString();
									expNum++;
									rx1.setText("No Refills Remain");
								}
								else
								{
									// The failure box comes in a tablet and a phone drawable.
									// isTablet is set in onResume from the exact screen size.
									if(isTablet){rx1.setBackgroundResource(R.drawable.box_failtab);}
									else{rx1.setBackgroundResource(R.drawable.box_fail2x);}
									rx1.setText("Invalid Name/Rx");
								}
								
							}
						}
					}
					// Same rules as the first field, reading the second code.
					if(returnVals[1].equals("1") && rx2.getText().length()>0)
					{
						successList[sNum++] = changeD ? sentRx[1] : rx2.getText().toString();
						rx2.setText("Success!");
					}
					else
					{
						if(rx2.getText().length()>0)
						{
							if(rx2.getText().toString().equals("Success!") == false)
							{
								rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
								
								changeDateRx[1] = rx2.getText().toString();
							
								if(returnVals[1].substring(0, 1).equals("2"))
								{
									inQueRx[qNum] = rx2.getText().toString();
									inQueDate[qNum] = returnVals[1].substring(1);
									qNum++;
									rx2.setText("Already in Queue");
								}
								else if(returnVals[1].substring(0, 1).equals("3"))
								{
									expRx[expNum] = rx2.getText().toString();
									expNum++;
									rx2.setText("Expired");
								}
								else if(returnVals[1].substring(0, 1).equals("4"))
								{
									expRx[expNum] = rx2.getText().toString();
									expNum++;
									rx2.setText("No Refills Remain");
								}
								else
								{
									if(isTablet){rx2.setBackgroundResource(R.drawable.box_failtab);}
									else{rx2.setBackgroundResource(R.drawable.box_fail2x);}
									rx2.setText("Invalid Name/Rx");
								}
								
								
							}
						}
					}
					// Same rules again for the third field and the third code.
					if(returnVals[2].equals("1") && rx3.getText().length()>0)
					{
						successList[sNum++] = changeD ? sentRx[2] : rx3.getText().toString();
						rx3.setText("Success!");
					}
					else
					{
						if(rx3.getText().length()>0)
						{
							if(rx3.getText().toString().equals("Success!") == false)
							{
								rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
								
								changeDateRx[2] = rx3.getText().toString();
								
								if(returnVals[2].substring(0, 1).equals("2"))
								{
									inQueRx[qNum] = rx3.getText().toString();
									inQueDate[qNum] = returnVals[2].substring(1);
									qNum++;
									rx3.setText("Already in Queue");
								}
								else if(returnVals[2].substring(0, 1).equals("3"))
								{
									expRx[expNum] = rx3.getText().toString();
									expNum++;
									rx3.setText("Expired");
								}
								else if(returnVals[2].substring(0, 1).equals("4"))
								{
									expRx[expNum] = rx3.getText().toString();
									expNum++;
									rx3.setText("No Refills Remain");
								}
								else
								{
									if(isTablet){rx3.setBackgroundResource(R.drawable.box_failtab);}
									else{rx3.setBackgroundResource(R.drawable.box_fail2x);}
									rx3.setText("Invalid Name/Rx");
								}
								
								
							}
						}
					}
					//** DISPLAY ERROR MESSAGES HERE **//
					if(expNum > 0 && changeD == false)
					{
						// Only one dialog opens here. Dialog 9's Ok then opens 8 or 4, and 8's No
						// opens 4, so the user sees expired, then queued, then success. On a
						// resend, expired entries are not reported again.
						showDialog(9);
					}
					else if(qNum > 0)
					{
						showDialog(8);
					}
					else if(sNum > 0)
					{
						showDialog(4);
					}
					
					// The spinner is closed last, after the result dialog is requested, whichever
					// branch ran.
					pDialog.dismiss();
				}
			}
			else if(tType.equals("sendScannedRx")==true)
			{
				//Init arrays
				expNum = 0;
				// A scan reply carries one code, so only slot 0 of each array is used. tType is
				// kept for every outcome except success, so dialogs 8 and 10 can still tell that
				// this was a scan.
				noFillNum = 0;
				sNum = 0;
				expRx = new String[3];
				noFills = new String[3];
				inQueRx = new String[3];
				inQueDate = new String[3];
				changeDateRx = new String[3];
				
				//Parse return vals
				if(pDialog != null && pDialog.isShowing())
				{
					// The spinner may not exist if the progress dialog was never created, hence
					// the null and showing checks.
					pDialog.dismiss();
				}
				
				// Codes: "1" success, "3" expired, "4" no refills, a leading "2" queued with the
				// rest as its date, anything else a verification failure.
				if(returnVals[0].equals("1"))
				{
					tType="";
					showDialog(4);
				}
				else if(returnVals[0].equals("3"))
				{
					// The expired and no-refill cases share dialog 10, which picks its wording
					// from whichever counter is non-zero.
					expRx[0] = scanRx;
					expNum = 1;
					showDialog(10);
				}
				else if(returnVals[0].equals("4"))
				{
					noFills[0] = scanRx;
					noFillNum = 1;
					showDialog(10);
				}
				else if(returnVals[0].startsWith("2"))
				{
					// Answering Yes in dialog 8 resends the scan with changeD set, because tType
					// still says sendScannedRx.
					inQueRx[0] = scanRx;
					inQueDate[0] = returnVals[0].substring(1);
					showDialog(8);				
				}
				else
				{
					// Covers an empty reply too: a failed request leaves returnVals[0] as "",
					// which matches no code.
					showDialog(5);
				}						
			}
			
		}
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Wires the views and listeners, then turns the asset settings into the multiStore
	    // preference and, for one store, a pharms.xml file. It starts no network work, which waits
	    // for onResume.
	    super.onCreate(savedInstanceState);
	    
	    // Set layout / IDs
	    setContentView(R.layout.main);
	    // Looked up once here. onClick looks the three Rx fields up again before each use.
	    submit = (Button)findViewById(R.id.submit);
	    scanRxButton = (ImageButton)findViewById(R.id.scanButton);
	    typeRxButton = (ImageButton)findViewById(R.id.typeRxButton);
	    myProfileButton = (ImageButton)findViewById(R.id.myProfileButton);
	    inputLayout = (LinearLayout)findViewById(R.id.inputLayout);
	    mainRelativeLayout = (RelativeLayout)findViewById(R.id.mainRelativeLayout);
		patName = (EditText)findViewById(R.id.patName);
		rx1 = (EditText)findViewById(R.id.rx1);
		rx2 = (EditText)findViewById(R.id.rx2);
		rx3 = (EditText)findViewById(R.id.rx3);
		rg = (RadioGroup)findViewById(R.id.radGroup1);
		rb1 = (RadioButton)findViewById(R.id.radioButton1);
		rb2 = (RadioButton)findViewById(R.id.radioButton2);
		rb3 = (RadioButton)findViewById(R.id.radioButton3);
		pName = (TextView)findViewById(R.id.pharmName);
	    
		// Click listeners
		submit.setOnClickListener(this);
		// Every button goes through onClick, and the text fields use onTouch to clear status text
		// such as "Success!" when touched.
		scanRxButton.setOnClickListener(this);
		typeRxButton.setOnClickListener(this);
		myProfileButton.setOnClickListener(this);
		patName.setOnTouchListener(this);
		rx1.setOnTouchListener(this);
		rx2.setOnTouchListener(this);
		// Some layouts may lack a third Rx field, so its listener is added only when it exists.
		if(rx3 != null)
		{
			rx3.setOnTouchListener(this);
		}
		
		// Lets beforeTextChanged shrink the name text as it grows.
		patName.addTextChangedListener(this);
		
		// The "distance" preferences hold both the multiStore flag and the lastUpdate date read in
		// onResume.
		SharedPreferences prefs = getSharedPreferences("distance", Context.MODE_PRIVATE);
	    File pharmFile;
	    // pharms.xml lives in the app's private files directory and holds the pharmacy list that
	    // onResume and run() read.
	    pharmFile = this.getFileStreamPath("pharms.xml");
	    
	    multiStore = true;
		editor = prefs.edit();
	    
		//Build an object that reads in the pharmacy properties xml file
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		//getting the unique ID.
		uniqueDeviceId = UUID.randomUUID().toString();
		// Cleared here so the first onCreateDialog call does not wait.
		openDialog = false;
		
		//Open the asset
		AssetManager assetManager = getResources().getAssets();
		// If the asset cannot be opened, is stays null, parse fails and the outer catch logs it,
		// so no preference is written.
		InputStream is = null;
		try {
			is = assetManager.open("pharmProperties.xml");
		} catch (IOException e) {
			Log.e("Main","Could not open the pharmProperties.xml");
		}
		try {
			// The settings are attributes of the root element, such as Multistore and chainKey.
			// For a single store the pharmacy fields are attributes there as well.
			Document doc = factory.newDocumentBuilder().parse(is);
			is.close();
			//Assign Variables
			NamedNodeMap nodeList = doc.getFirstChild().getAttributes();
			multiStore = Boolean.valueOf(nodeList.getNamedItem("Multistore").getNodeValue());
			chainKey = nodeList.getNamedItem("chainKey").getNodeValue();
			// An existing pharms.xml is treated like a multistore chain, so a file the user
			// already set up is never overwritten by the asset's default.
			if(multiStore || pharmFile.exists()==true){
				editor.putBoolean("multiStore", true);
			}
			else{
				HashMap<String, String> hash = new HashMap<String, String>();
				// Each key is copied from an attribute of the same name. Only nabp and name are
				// required.
				String[] keys = {"nabp","name","address","city","state","pdm", "zip", "phone", "web", "hours1", "hours2", "hours3", "webText"};
				String content;
				for(String key : keys){
					try{
						content = nodeList.getNamedItem(key).getNodeValue();
						hash.put(key, content);
					}
					//A missing nabp or name is fatal,
					//any other missing key is logged and skipped
					catch(Exception e){
						if(key.equals("nabp") || key.equals("name")){throw new Exception("The following key must be in the " +
								"pharmacy object : "+key);}
						Log.e("Pharmacy","Could not find key " +
								"in the pharmProperies.xml key : "+key , e);
					}
				}
				// The asset gives no location, so the default pharmacy gets latitude and longitude
				// "0".
				hash.put("latitude", "0");
				hash.put("longitude", "0");
				// Marked as the default so that reading pharms.xml back in onResume yields it as
				// defPharm.
				defPharm = new pharmacy(hash);
				defPharm.setIsDefault(true);
				pharmacyList pharmV = new pharmacyList(defPharm);
				pharmV.saveXml(pharmFile);
				// A missing nabp or name throws before this point, so in that case neither the
				// file nor the flag is written, and the commit below is skipped too.
				editor.putBoolean("multiStore", false);
			}
			editor.commit();
			
		} catch (Exception e) {
			// Any failure here leaves multiStore at true or at the asset's value, chainKey
			// possibly null and defPharm unset until onResume.
			Log.e("Pharmacy","Could not get the pharmacy from pharmProperties.xml" , e);
		}
		
	}
	
	
	// handles the result of the phone state permission request.
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		// Only code 99, the phone state request from onCreateDialog, is handled. It draws a new
		// random id whatever the grant result.
		switch (requestCode) {
		    case 99: {
				uniqueDeviceId = UUID.randomUUID().toString();
		    }
		}
	}
	
    
	// this onresume will set the phone size, phone dpi, and also set the radio group buttons
	@Override
	protected void onResume(){
    	// Runs on every return to the screen, so a pharmacy chosen on another screen and saved to
    	// pharms.xml shows up here, along with its pickup buttons.
    	super.onResume();
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// density and sSize are kept as strings because the layout rules below match them against
    	// exact pairs such as "320 x 480" with "160".
    	int dpi = metrics.densityDpi;
    	density = Integer.toString(dpi);
    	
    	
    	//determining which size the devicve is for certain layout adjustments ect.
    	Display display = getWindowManager().getDefaultDisplay(); 
    	// The size depends on orientation, which is why both 1280 x 800 and 800 x 1280 count as a
    	// tablet.
    	int width = display.getWidth();
    	int height = display.getHeight();
    	sSize = Integer.toString(width) + " x " + Integer.toString(height);
    	
    	//Setting if the device is a tablet for other switches
    	if(sSize.equals("1280 x 800") || sSize.equals("800 x 1280")){
    		isTablet = true;
    	} else {
    		isTablet = false;
    	}
    	
    	//setting strings and other junk
    	String nameP = "";
		pharmacyList pParser;
   
		//init the pharmacy file, init the rradio button group
	    File pharmFile;
	    nameP = "";
	    pharmFile = this.getFileStreamPath("pharms.xml");
	    RadioGroup radGroup;
	    
	   	// With no pharms.xml, defPharm, nabp and the radio group keep their earlier values and the
	   	// pharmacy name is set to "".
	   	if(pharmFile.exists()){
	   		pParser = new pharmacyList(pharmFile);

	   				// defPharm is replaced on each resume, so every request and dialog uses the
	   				// pharmacy saved most recently.
	   				defPharm = pParser.defPharm;
	   		if(defPharm!=null){
	   			nabp = defPharm.nabp;
	                nameP = defPharm.name;
		   		radGroup = (RadioGroup)findViewById(R.id.radGroup1);
		   		// An altMail pharmacy gets one button per pickup method, built in code. Otherwise
		   		// the three layout buttons are kept or dropped by key.
		   		if(defPharm.toBoolean("altMail"))
		   		{
		   			radGroup.setOrientation(RadioGroup.VERTICAL);
		   			radGroup.setGravity(Gravity.FILL_VERTICAL);
		   			// Indents the vertical list by 15% of the screen width.
		   			radGroup.setPadding((int) (getWindowManager().getDefaultDisplay().getWidth()*.15), 0, 0, 0);
		   			// Ids start at 1 and go up in pickup-method order. executeHttpGet reads the
		   			// checked button's text, not its id.
		   			int methodId = 1;
		   			radGroup.removeAllViews();
		            for(String string : defPharm.getPickupMethod()){
		            	RadioButton button = new RadioButton(this);
		            	button.setTextColor(Color.BLACK);
		            	button.setId(methodId);
		            	button.setText(string);
		            	button.setTextSize(40);
		            	radGroup.addView(button);
		            	methodId++;
		            }
		   			
		   		}
                else
                {
	                // Each layout button stays only if the pharmacy offers that method, so a store
	                // with Pickup alone keeps just rb1.
	                if(defPharm.isPickupKey("Pickup")==false)
	   				{
	   					radGroup.removeView(rb1);
	   				}
	   				if(defPharm.isPickupKey("Deliver")==false)
	   				{
	   					radGroup.removeView(rb2);
	   				}
	   				if(defPharm.isPickupKey("Mail")==false)
	   				{
	   					radGroup.removeView(rb3);
	   				}
                }
	   			// With a single choice the group is hidden but its button is checked, so
	   			// executeHttpGet still finds a checked button and its method value.
	   			if(radGroup.getChildCount() < 2)
	   			{
	   				radGroup.setVisibility(View.INVISIBLE);
	   				radGroup.check(radGroup.getChildAt(0).getId());
	   			}
	   			else
	   			{
	   				// The second button is checked and then the first, which leaves the first one
	   				// checked.
	   				radGroup.check(radGroup.getChildAt(1).getId());
	                radGroup.check(radGroup.getChildAt(0).getId());
	   			}
	   		}else{
	   			// A pharms.xml with no default pharmacy clears the id and the name. An empty name
	   			// then routes every button to the store list.
	   			nabp = "";
	   		    pName.setText("");
	   		}

	   		
	   	}
	   		
	   	//check for updates.
	   	SharedPreferences prefs = getSharedPreferences("distance", Context.MODE_PRIVATE);
	   	// "" until the first update is started. After that it holds Date.toString() of the day the
	   	// last update began.
	   	String last = prefs.getString("lastUpdate", "");
	   	SimpleDateFormat format;
	   	Date now;
	   	try{
	   	    format = new SimpleDateFormat("yyyy/MM/dd");
	   		// Formatting and reparsing with a day-only pattern drops the time, so now is midnight
	   		// today. Example: an update saved midnight of day D. A later resume on day D compares
	   		// equal and skips, while any resume on day D+1 finds now after it and runs.
	   		now = format.parse(format.format(new Date()));
	   		// An empty lastUpdate means no check has been made yet, so the update runs whenever a
	   		// network is up. While a request is under way (tType set) the update waits for a later
	   		// resume, as it shares tType.
	   		if(last.equals("") == false){
	   			// lastUpdate holds Date.toString() output and is read back with its pattern, whatever
	   			// the time zone's name.
	   			if(now.after(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(last)) && isNetAvail() && (tType == null || tType.equals(""))) {
					// tType is set before the thread starts because run() chooses its job by
					// reading it.
					tType = "update";
					new Thread(this).start();
					//Put a new date in the properties
					SharedPreferences.Editor editor = prefs.edit();
					//Save the new last checked date
					editor.putString("lastUpdate", now.toString());
					// The date is saved when the update starts, not when it ends, so a failed
					// update is not retried until the next day.
					editor.commit();
	   			}
	   		}
	   		else if(isNetAvail() && (tType == null || tType.equals(""))){
				//Else if the last date is empty and there is a network avalable.
				tType = "update";
				// First run: the update starts whenever a network is up, and today's date is
				// stored the same way as above.
				new Thread(this).start();
				//Put a new date in the properties
				SharedPreferences.Editor editor = prefs.edit();
				//Save the new last checked date
				editor.putString("lastUpdate", now.toString());
				editor.commit();
			}
	   		

	   	}
	   	catch (Exception e) {
	   		
	   	}
	   	
	   	//setting text sizes and layout parameters (margins mostly) for different devices 
	    if(sSize.equals("320 x 480") && density.equals("160")){
	    	// Shrinks the pharmacy name in steps as it gets longer. Example: a 29-character name
	    	// passes the checks for over 24 and over 28 and ends at 22sp. A name of exactly 24
	    	// characters passes only the outer check and keeps the layout's size.
	    	if(nameP.length() > 23){
				if(nameP.length() > 24){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				}
				if(nameP.length() > 28){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				}
				if(nameP.length() > 30){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				}
			} else {
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			}
			// On this small screen the fields and buttons share one layout with a 5-pixel top
			// margin, and the third Rx field is hidden.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.setMargins(0, 5, 0, 0);
		    rx1.setLayoutParams(params);
		    rx2.setLayoutParams(params);
		    rx3.setLayoutParams(params);
		    rx3.setVisibility(View.GONE);
		    rg.setLayoutParams(params);
		    submit.setLayoutParams(params);
	    } else if((sSize.equals("240 x 320") && density.equals("120")) || (sSize.equals("480 x 640") && density.equals("240"))){
	       	// Here the first step applies from 24 characters. Example: 26 characters sets 23sp,
	       	// then 21sp.
	       	if(nameP.length() > 23){
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				if(nameP.length() > 24){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
				}
				if(nameP.length() > 28){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}
				if(nameP.length() > 30){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				}
			} else {
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			}
	    } else if(sSize.equals("240 x 400") && density.equals("120")){
	       	if(nameP.length() > 23){
				if(nameP.length() > 24){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				}
				if(nameP.length() > 28){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				}
				if(nameP.length() > 30){
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				}
			} else {
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			}
	    }
	    else if((sSize.equals("640 x 960") && density.equals("320")) || (sSize.equals("600 x 1024") && density.equals("240"))){
			// These sizes keep the layout's text sizes and only hide the third Rx field.
			rx3.setVisibility(View.GONE);
		}
	    
	    pName.setText(nameP);
		// The telephony service is fetched on each resume.
		tManager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
	}
	
	// creates the dropdown menu (preferences, my pharmacy, choose another store, login)
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu items are handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	// if an item is clicked from the dropdown menu, it sends the user to another screen based on the choice
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i = null;
		// Every screen started here receives the multistore flag.
		switch (item.getItemId())
		{
		case R.id.pref:
			i = new Intent(this,Preferences.class);
			i.putExtra("multistore", multiStore);
			startActivity(i);
			return true;
		// A chain opens the store list, while a single store opens its own detail page with
		// defPharm passed in the intent.
		case R.id.pharm:
			if(multiStore)
			{
				i = new Intent(this, pharmList.class);
				i.putExtra("chainKey", chainKey);
			}
			else
			{
				i = new Intent(this, PharmDetail.class);
				i.putExtra("pharmacy", defPharm);
			}
			i.putExtra("multistore", multiStore);
			startActivity(i);
			return true;
		// With no pharmacy chosen (empty name), login is replaced by the store list.
		case R.id.login:
			if(pName.getText().toString().equals(""))
			{
				i = new Intent(this, pharmList.class);
				i.putExtra("chainKey", chainKey);
			}
			else
			{
				i = new Intent(this, Login.class);
				i.putExtra("chainKey", chainKey);
			}
			i.putExtra("multistore", multiStore);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// gets called when a button is clicked. Validates code based on user input.
	public void onClick(View v) {
		// The Rx fields are looked up again here on each click.
		rx1 = (EditText)this.findViewById(R.id.rx1);
		rx2 = (EditText)this.findViewById(R.id.rx2);
		rx3 = (EditText)this.findViewById(R.id.rx3);
		IntentIntegrator scanIntegrator;
		switch(v.getId()){
		  // An empty pharmacy name means no store is chosen, so the profile, scan and type buttons
		  // open the store list with the chain key instead.
		  case R.id.myProfileButton:
		      if(pName.getText().toString().equals("")){
		       Intent i = new Intent(this, pharmList.class);
		       i.putExtra("chainKey", chainKey);
		       i.putExtra("multistore", multiStore);
		       startActivity(i);
		      }
		      else{
		       Intent i = new Intent(this, Login.class);
		       i.putExtra("chainKey", chainKey);
		       i.putExtra("multistore", multiStore);
		       startActivity(i);
		      }
		      break;
		  // The scan reply returns through onActivityResult, which starts the scanned-Rx flow.
		  case R.id.scanButton:
		      if(pName.getText().toString().equals("")){
		       Intent i = new Intent(this, pharmList.class);
		       i.putExtra("chainKey", chainKey);
		       i.putExtra("multistore", multiStore);
		       startActivity(i);
		      }else{ //onscan button click
		       scanIntegrator = new IntentIntegrator(this);
		       scanIntegrator.setCaptureActivity(ScanRx.class);
		       // Only one-dimensional barcodes are accepted, read from camera 0 with the beep off.
		       scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		       scanIntegrator.setPrompt("Scan a barcode");
		       int cameraId = 0;
		       scanIntegrator.setCameraId(cameraId);
		       scanIntegrator.setBeepEnabled(false);
		       scanIntegrator.setBarcodeImageEnabled(true);
		       scanIntegrator.initiateScan();      
		      }
		      break;
		  // Swaps the three large buttons for the typing form, with a smaller scan button left
		  // visible.
		  case R.id.typeRxButton:
		   if(pName.getText().toString().equals("")){
		    Intent i = new Intent(this, pharmList.class);
		    i.putExtra("chainKey", chainKey);
		    i.putExtra("multistore", multiStore);
		    startActivity(i);
		   }else{
		    //switching to the typed-in Rx input layout
		    typeRxButton.setVisibility(View.GONE);
		    myProfileButton.setVisibility(View.GONE);
		    scanRxButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scanrxbottle_sm));
		    inputLayout.setVisibility(View.VISIBLE);
		   }
		   break;    
		  case R.id.submit:
		   // Before a resubmit, only "Success!" and "Invalid Name/Rx" are cleared and their boxes
		   // reset. Fields showing the other status texts keep that text.
		   if(rx1.getText().toString().equals("Success!") || rx1.getText().toString().equals("Invalid Name/Rx")){
		    rx1.setText("");
		    if(isTablet){rx1.setBackgroundResource(R.drawable.box_normaltab);}
		    else{rx1.setBackgroundResource(R.drawable.box_normal2x);}
		    rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		   }
		   if(rx2.getText().toString().equals("Success!") || rx2.getText().toString().equals("Invalid Name/Rx")){
		    rx2.setText("");
		    if(isTablet){rx2.setBackgroundResource(R.drawable.box_normaltab);}
		    else{rx2.setBackgroundResource(R.drawable.box_normal2x);}
		    rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		   }
		   if(rx3.getText().toString().equals("Success!") || rx3.getText().toString().equals("Invalid Name/Rx")){
		    rx3.setText("");
		    if(isTablet){rx3.setBackgroundResource(R.drawable.box_normaltab);}
		    else{rx3.setBackgroundResource(R.drawable.box_normal2x);}
		    rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		   }
		   // Offline shows dialog 2. Online but with no name or no Rx entered does nothing.
		   if(isNetAvail()){
		    if(patName.getText().length() > 0 && (rx1.getText().length() > 0 || rx2.getText().length() > 0 || rx3.getText().length() > 0)){
		     // tType is set here, but the request only starts after the date of birth dialog (11)
		     // and the notes dialog (3).
		     tType = "sendRx";
		     showDialog(11);
		    }
		   }
		   else{
		    showDialog(2);
		   }
		   break;
		}
	}
	
	// sends the http get response. Sends the user info to the db. 
	public String executeHttpGet() throws Exception 
	{
	    // Runs on the worker thread and builds the order URL from the current field contents, so
	    // the fields must still hold the Rx numbers when run() calls it.
	    RadioButton radioButton = (RadioButton) findViewById(rg.getCheckedRadioButtonId());
	    String dMeth = "";
	    // This local dMeth hides the field of the same name, so typed requests use the radio
	    // choice and never the method picked in dialog 7.
	    if(radioButton.getText()!= null){dMeth = radioButton.getText().toString();}
	    // "N" is sent when the checked button has no text. Otherwise the button's label is mapped
	    // to the pharmacy's code by getPickupValue.
	    String dMethVal = "N";
	    if(dMeth.equals("")==false){dMethVal = defPharm.getPickupValue(dMeth);}
	    
	    // For an alternate mail method the note gets the method name in upper case as a prefix.
	    // For example, method "Express" with note "Gate code" becomes "EXPRESS Gate code". A resend
	    // keeps the note of the first request, which has it already.
	    if(defPharm.isAltMail(dMeth) && changeD == false) note = dMeth.toUpperCase() + " " + note;
		
	    BufferedReader in = null;
	    try {
	    	HttpClient client = new DefaultHttpClient();
	    	HttpGet request = new HttpGet();
	    	
			// A new id is drawn for each request and used both as the s parameter and inside d.
			uniqueDeviceId = UUID.randomUUID().toString();
	
			openDialog = false;
			String addr = "";
			if(changeD == true)
			{
				// On a resend, blank slots in changeDateRx become "" so each field position in d
				// is kept, and the number is not sent as "null".
				for(int i = 0; i < 3; i++){if(this.changeDateRx[i]==null){this.changeDateRx[i]="";}}
				// Resend form: the same layout as the first send, with the resend marker after the
				// first Rx and the Rx numbers taken from changeDateRx instead of the fields, which
				// now show status text.
				addr = "https://orders.example/sdiphone?u=" + encode(patName.getText().toString()) + "&s=" + uniqueDeviceId + "&n=" + nabp + "&d=" + "b" + esc + uniqueDeviceId + esc + encode(patName.getText().toString()) + esc + this.changeDateRx[0] + "%5E2" + esc + this.changeDateRx[1] + esc + this.changeDateRx[2] + esc + esc + esc + esc2 + encode(note) + esc + "dob=" + encode(dob) + esc + dMethVal + "~";
			}
			else
			{
				// First send: "b", the id, the encoded name, the three Rx fields as typed with the
				// first-send marker, empty slots, then the note, the birth date and the method
				// value, ended by "~".
				addr = "https://orders.example/sdiphone?u=" + encode(patName.getText().toString()) + "&s=" + uniqueDeviceId + "&n=" + nabp + "&d=" + "b" + esc + uniqueDeviceId + esc + encode(patName.getText().toString()) + esc + rx1.getText().toString() + "%5E1" + esc + rx2.getText().toString() + esc + rx3.getText().toString() + esc + esc + esc + esc2 + encode(note) + esc + "dob=" + encode(dob) + esc + dMethVal + "~";
			}
			// Typed text is percent-encoded, and each run of whitespace becomes one %20, so the URI
			// constructor accepts the address.
			addr = addr.replaceAll("\\s+","%20");
		    // Rx numbers are not passed through encode, so the whitespace replacement above is
		    // what keeps spaces inside them from breaking this constructor.
		    URI website = new URI(addr);
		    request.setURI(website);
	      	HttpResponse response = client.execute(request);
	      	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	      	// Only the first line of the body is read. run() splits it into returnVals.
	      	String l = in.readLine();
	      	in.close();
	      	return l;
	    } 
	    finally 
	    {
	    	if (in != null) 
	    	{
	    		try 
	    		{
	    			in.close();
	    		} 
	    		catch (IOException e) 
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}
	
	// sends an http get response to the db. gets the user information and the currently scanned prescription.
	public String executeHttpGetScan() throws Exception 
	{
	    // Runs on the worker thread for a scan. It uses the dMeth field set in dialog 7, and adds
	    // the method prefix to the note only on a first send.
	    if(defPharm.isAltMail(dMeth) && changeD == false) note = dMeth.toUpperCase() + " " + note;
		
	    BufferedReader in = null;
	    
	    try 
	    {
	    	HttpClient client = new DefaultHttpClient();
	    	HttpGet request = new HttpGet();
	    	
			// The device id is also sent as u, because a scan has no typed patient name.
			uniqueDeviceId = UUID.randomUUID().toString();
			openDialog = false;
			String addr = "";
			// Upper-case "B" starts the scan form: the id, the one scanned Rx with its first-send
			// or resend marker, then the note, birth date and method value.
			if(changeD == true)
			{
				addr = "https://orders.example/sdiphone?u=" + uniqueDeviceId + "&s=" + uniqueDeviceId + "&n=" + nabp + "&d=" + "B" + esc + uniqueDeviceId + esc + scanRx + "%5E2" + esc + esc2 + encode(note) + esc + "dob=" + encode(dob) + esc + defPharm.getPickupValue(dMeth) + "~";
			}
			else
			{
				addr = "https://orders.example/sdiphone?u=" + uniqueDeviceId + "&s=" + uniqueDeviceId + "&n=" + nabp + "&d=" + "B" + esc + uniqueDeviceId + esc + scanRx + "%5E1" + esc + esc2 + encode(note) + esc + "dob=" + encode(dob) + esc + defPharm.getPickupValue(dMeth) + "~";
			}
			addr = addr.replaceAll("\\s+","%20");
		    URI website = new URI(addr);
		    request.setURI(website);
	      	HttpResponse response = client.execute(request);
	      	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	      	String l = in.readLine();
	      	in.close();
	      	return l;
	    } finally 
	    {
	    	if (in != null) 
	    	{
	    		try 
	    		{
	    			in.close();
	    		} 
	    		catch (IOException e) 
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}
	
	// percent-encodes typed text for the query, each run of whitespace as one %20
	private String encode(String text) throws Exception
	{
		// Example: "Gate   code" becomes "Gate code" and then "Gate%20code". A literal "+" is
		// first encoded as "%2B", so only the "+" that URLEncoder writes for spaces becomes %20.
		return URLEncoder.encode(text.replaceAll("\\s+", " "), "UTF-8").replace("+", "%20");
	}
	
	// sends the pharmacy id and gets the pharamcy info from the db.
	public String executeHttpGetUpdate(String nabp) throws Exception 
	{
    	// Requests data for the saved pharmacy ids in nabps. run() turns the first line of the
    	// reply into a new pharms.xml unless it reads "no store found".
    	String addr = "https://orders.example/usiphone?n=" + nabp;
    	Log.v("Pharmacy Update",addr);
    	HttpClient client = new DefaultHttpClient();
    	HttpGet request = new HttpGet();
    	// Unlike the order requests, whitespace is removed entirely here instead of being turned
    	// into %20.
    	addr = addr.replaceAll("\\s+","");
	    URI website = new URI(addr);
	    request.setURI(website);
      	HttpResponse response = client.execute(request);
      	BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
      	// Only the first line is returned, and it is logged in full.
      	String l = in.readLine();
      	in.close();
      	Log.v("Pharmacy Update",l);
      	return l;
	}
	
	// resets the text size of the name field, and clears status text from an Rx field when it is touched
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Resets the font size and red or status box that the handler gave a field. Status text is
		// matched exactly, so a typed value is never cleared.
		switch(v.getId())
		{
		case R.id.patName:
			patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			break;
		case R.id.rx1:
			if(rx1.getText().toString().equals("Success!")==true || rx1.getText().toString().equals("Invalid Name/Rx")==true || rx1.getText().toString().equals("Already in Queue")==true || rx1.getText().toString().equals("No Refills Remain") == true || rx1.getText().toString().equals("Expired") == true)
			{
				rx1.setText("");
				if(isTablet){rx1.setBackgroundResource(R.drawable.box_normaltab);}
				else{rx1.setBackgroundResource(R.drawable.box_normal2x);}
				rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			break;
		case R.id.rx2:
			if(rx2.getText().toString().equals("Success!")==true || rx2.getText().toString().equals("Invalid Name/Rx")==true || rx2.getText().toString().equals("Already in Queue")==true || rx2.getText().toString().equals("No Refills Remain") == true || rx2.getText().toString().equals("Expired") == true)
			{
				rx2.setText("");
				if(isTablet){rx2.setBackgroundResource(R.drawable.box_normaltab);}
				else{rx2.setBackgroundResource(R.drawable.box_normal2x);}
				rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			break;
		case R.id.rx3:
			if(rx3.getText().toString().equals("Success!")==true || rx3.getText().toString().equals("Invalid Name/Rx")==true || rx3.getText().toString().equals("Already in Queue")==true || rx3.getText().toString().equals("No Refills Remain") == true || rx3.getText().toString().equals("Expired") == true)
			{
				rx3.setText("");
				if(isTablet){rx3.setBackgroundResource(R.drawable.box_normaltab);}
				else{rx3.setBackgroundResource(R.drawable.box_normal2x);}
				rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			break;
		}
		// Returning false leaves the touch to the EditText itself, so it still takes focus and
		// places the cursor.
		return false;
	}
	
	// shrinks the patient name text as it gets longer.
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		// Runs before each edit, so the length is the text before the change. Example: 12
		// characters gives 40 and then 35sp, and 16 characters ends at 20sp.
		if(patName.getText().length() > 8)
		{
			patName.setTextSize(40);
			if(patName.getText().length() > 11)
			{
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
			}
			if(patName.getText().length() > 13)
			{
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			}
			if(patName.getText().length() > 15)
			{
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
		}
		else
		{
			patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		}
	}
	/**
	 * Required by TextWatcher. Sizing happens only in beforeTextChanged.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		
	}
	public void afterTextChanged(Editable s) 
	{
		
	}

	// various alerts that will pop up on the screen based on user input.
	@Override
	protected Dialog onCreateDialog(int id)
	{      
	while( openDialog == true );
	// Every dialog, including the spinner and plain errors, is built only once the phone state
	// permission is granted. Otherwise the permission is requested and no dialog is built.
	int permissionCheck = ActivityCompat.checkSelfPermission(this,android.Manifest.permission.READ_PHONE_STATE);
		
    if( permissionCheck == PackageManager.PERMISSION_GRANTED )
    {
	 	// Dialogs returned here are cached by id. Those whose text depends on the current results
	 	// (4, 8, 9, 10) are removed after use so the next showDialog rebuilds them, while the
	 	// others keep their first build.
	 	if (id == 0) {
            pDialog = new ProgressDialog(this);
            pDialog.setTitle("Sending Information");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIcon(R.drawable.wifi);
            pDialog.setMessage("Sending The Refill Request To Your Pharmacy");
            pDialog.show();
            return pDialog;
		}
		
        if (id == 1) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Sorry!!!");
          builder.setIcon(R.drawable.wifi);
          builder.setMessage("There Was An Error Connecting To Your Pharmacy.\n\nPlease Try Again In A Few Minutes.");
          builder.setCancelable(false);
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int which)
    	  {
              // The buttons dismiss through nDialog, which points to the dialog created most
              // recently.
              nDialog.dismiss();
    	  }
    	  });
          nDialog = builder.create();
          return nDialog;
        }
     	   
        if (id == 2) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Sorry!!!");
          builder.setIcon(R.drawable.wifi);
          builder.setMessage("You Are Not Connected To The Internet.");
          builder.setCancelable(false);
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
    	  {
              nDialog.dismiss();
    	  }
    	  });
          nDialog = builder.create();
          return nDialog;
        }
     	   
        // Notes dialog, reached from dialog 11 or 7. Its button starts the actual request.
        if (id == 3) {
    	  final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	  
    	  alert.setTitle("Notes");
    	  alert.setMessage("If You Have Any Notes For The Pharmacy, Add Them Below.");
    	  
    	  final EditText notes = new EditText(this);
    	  
    	  alert.setView(notes);
    	  
    	  alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int which)
    	  {
              note = notes.getText().toString();
              notes.setText("");
              // A typed request is always a first send from here, so changeD is cleared. A scan
              // already had changeD cleared in onActivityResult.
              if(tType.equals("sendRx")){changeD = false; sendRxs();}
              else if(tType.equals("sendScannedRx")){sendRx();}
    	  }
    	  });
    	  
    	  nDialog = alert.create();
    	  return nDialog;
        }
     	   
        // The message is built when the dialog is created. It lists the first sNum Rx numbers from
        // successList after the pharmacy's custom confirmation text.
        if (id == 4) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Success!");
          builder.setIcon(R.drawable.wifi);
          String cOrd = "";
          if(defPharm.customOrderConfirm.equals("") == false) cOrd = "\n\n" + defPharm.customOrderConfirm;
          for(int i = 0; i < sNum; i++)
          {
        	  cOrd = cOrd + "\n\n" + successList[i];
          }
          builder.setMessage("Your refill request was successfully received by the pharmacy.  " + cOrd);
          builder.setCancelable(false);
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
    	  {
              // Removing the dialog makes the next success rebuild its list.
              removeDialog(4);
    	  }
    	  });
          nDialog = builder.create();
          return nDialog;
        }
     	   
        if (id == 5) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Sorry!");
          builder.setIcon(R.drawable.wifi);
          builder.setMessage("There was a problem verifying your Rx number.");
          builder.setCancelable(false);
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
    	  {
              nDialog.dismiss();
    	  }
    	  });
          nDialog = builder.create();
          return nDialog;
        }
     	   
        if (id == 6) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Sorry!!!");
          builder.setIcon(R.drawable.wifi);
          builder.setMessage("You Are Not Connected To The Internet.");
          builder.setCancelable(false);
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
    	  {
              nDialog.dismiss();
    	  }
    	  });
          nDialog = builder.create();
          return nDialog;
        }
     	   
        // Pickup method chooser, used only for scans of pharmacies with two or more methods.
        if (id == 7) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          if(defPharm != null)
          {
              builder.setTitle("Please select");
              
              // The item list is copied in the pharmacy's method order, and the chosen label is
              // stored in dMeth for executeHttpGetScan.
              final ArrayList<String> list = new ArrayList<String>(defPharm.getPickupMethod());
          	  final CharSequence[] delMethods = new CharSequence[list.size()];
          	  for(int i = 0; i < list.size(); i++)
          	  {
          		  delMethods[i] = list.get(i);
          	  }
          	  builder.setItems(delMethods, new DialogInterface.OnClickListener()
        	  {
        		  public void onClick(DialogInterface dialog, int which)
        		  {
        			  dMeth = (String) delMethods[which];
        			  nDialog.dismiss();
        			  showDialog(3);
        		  }
        	  });
          }
          else
          {
              builder.setTitle("Sorry!");
              builder.setMessage("There was an error reading your pharmacy's information. Please click on the 'Preferences' icon and select 'Remove Preferences'. If you continue to get this message, you may need to uninstall and reinstall the application.");
              builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            	  public void onClick(DialogInterface dialog, int which)
            	  {
                	  nDialog.dismiss();
            	  }
              });
          }
          nDialog = builder.create();
          return nDialog;
        }
        
        // Queued prompt listing the first qNum Rx numbers of inQueRx. The wording depends on
        // whether the job is a scan.
        if (id == 8) {
        	String cOrd = "";
        	if(tType.equals("sendScannedRx")){cOrd = "The prescription is already queued to be filled on another date.\n\nWould you like it filled today?";}
        	else{cOrd = "The prescription(s) below are already queued to be filled on another date.\n\nWould you like them filled today?";}
        	for(int i = 0; i < qNum; i++)
        	{
        	  cOrd = cOrd + "\n\n" + inQueRx[i];
        	}
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("");
          builder.setMessage(cOrd);
          builder.setCancelable(false);
          builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
    	  {
              // Yes resends everything that did not succeed with changeD set. A typed job gets
              // tType back because the handler cleared it, and a scan keeps "sendScannedRx".
              if(!tType.equals("sendScannedRx")){tType = "sendRx";}
	          changeD = true;
	          sendRxs();
	          removeDialog(8);
    	  }
    	  });
          builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int which)
    	  {
    	          // No drops the queued entries and still shows the success list when something
    	          // went through.
    	          removeDialog(8);
    	          if(sNum > 0)
    	          {
    	        	  showDialog(4);
    	          }
    	  }
    	  });
          nDialog = builder.create();
          return nDialog;
        }
        
        // Lists the first expNum expired or no-refill Rx numbers after the pharmacy's custom
        // expire text. Ok then goes on to the queued prompt or the success list.
        if (id == 9) {
       	String cOrd = "The prescription(s) below have expired or have no refills remaining.\n\n" + defPharm.customOrderExpire;
       	for(int i = 0; i < expNum; i++)
       	{
       	  cOrd = cOrd + "\n\n" + expRx[i];
       	}
         final AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("");
         builder.setIcon(R.drawable.wifi);
         builder.setMessage(cOrd);
         builder.setCancelable(false);
         builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which)
         {
        	 removeDialog(9);
        	 if(qNum > 0)
        	 {
        		 showDialog(8);
        	 }
        	 else if(sNum > 0)
        	 {
        		 showDialog(4);
        	 }
         }
         });
         nDialog = builder.create();
         return nDialog;
       }
        
        if (id == 10) {
          String cOrd = "";
          // A no-refill result takes priority over an expired one. Only one of the two is set per
          // scan reply.
          if(noFillNum > 0)
          {
        	  //show these in 'noFills' array
        	  cOrd = "The prescription has no refills remaining.\n\n";
          }
          else if(expNum > 0)
          {
        	  //show these in 'expRx' array
        	  cOrd = "The prescription has expired.\n\n";
          }
          cOrd = cOrd + defPharm.customOrderExpire;
          
    	  final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("");
          builder.setIcon(R.drawable.wifi);
          builder.setMessage(cOrd);
          builder.setCancelable(false);
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
         	 // Ends the scan job so a new request or the daily update can claim tType.
         	 tType = "";
         	 nDialog.dismiss();
         	 removeDialog(10);
          }
          });
          nDialog = builder.create();
    	  return nDialog;
        }
        
        // Date of birth prompt, the first step after submit or scan. Its button stores dob and
        // moves to the method chooser or the notes dialog.
        if (id == 11) {
          final AlertDialog.Builder alert = new AlertDialog.Builder(this);
          alert.setTitle("Date of Birth");
          alert.setMessage("Please verify your Date of Birth.");
          
          final EditText date = new EditText(this);
          
          alert.setView(date);
          
          alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
              dob = date.getText().toString();
              date.setText("");
              // a scanned Rx has no radio buttons, so the pickup method is asked for here
              if(!tType.equals("sendRx") && defPharm.puMethods.size()>=2){showDialog(7);}
              else{showDialog(3);}
          }
          });
          
          nDialog = alert.create();
          return nDialog;
        }
        // Ids without a case above get no dialog.
        return null;
	}
	else
   	{
   		// openDialog is raised only while the permission request is made, and it is cleared right
   		// after that call returns.
   		openDialog = true;
   	    ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.READ_PHONE_STATE},99);
   	    openDialog = false;
   	    return null;
   	}
	}
    
	
	/**
	 * tType is read once to choose the job, and the UI thread may change it after that. A failed
	 * request leaves response "", which splits to a single empty code that the handler treats as
	 * an error.
	 */
	public void run() 
	{
		// Runs on a background thread started with tType already set. The update ends by posting
		// message 1 to handler, and the requests message 0.
		if(tType.equals("update")==true)
		{
			// The update needs an existing pharms.xml, because it refreshes the saved stores and
			// does not create them. Without the file it only posts message 1.
			File f = getFileStreamPath("pharms.xml");
			if(f.exists() == true)
			{
				pharmacyList pl = new pharmacyList(f);
				defPharm = pl.defPharm;
				nabps = (pl.nabps);
				String resp = "";
		        try
		        {
		        	resp = executeHttpGetUpdate(nabps);
		        	if(resp.equals("no store found") == false)
		        	{
			        	Gson gson = new Gson();
			        	try
			        	{
				        	// The reply is a JSON array, read as a raw ArrayList and passed with
				        	// the file to pharmacyList, which builds the new list. A bad
				        	// conversion keeps the old file.
				        	ArrayList pharmJson = gson.fromJson(resp, ArrayList.class);
				        	pharmacyList pl2 = new pharmacyList(pharmJson,f);
				        	pl2.saveXml(f);
			        	}
			        	catch(Exception e)
			        	{
			        		Log.e("Pharmacy", "Problem with the GSON conversion", e);
			        	}
		        	}
		        }
		        catch (Exception e)
		        {
		        	Log.e("Pharmacy Update", "Could not get data from the server", e);
		        }
			}
			// Sent whether the update worked or not, so the handler always frees tType.
			handler.sendEmptyMessage(1);
			return;
		}
		else if(tType.equals("sendRx")==true)
		{
			String response = ""; 
	        try 
	        {
	        	response = executeHttpGet();
	     	} 
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
	        // Written on the worker thread and read in the handler after message 0 arrives.
	        returnVals = response.split("\\|");
		}
		else if(tType.equals("sendScannedRx")==true)
		{
			String response = "";
			try
			{
				response = executeHttpGetScan();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			returnVals = response.split("\\|");
		}
		// Both request jobs end here. A tType that matches none of the jobs still posts 0, and the
		// handler then finds no job to handle.
		handler.sendEmptyMessage(0);
	}

	// checks internet connection
	private boolean isNetAvail() 
	{
		// Counts a network that is still connecting as available.
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);	
	    NetworkInfo info = conMan.getActiveNetworkInfo();
	    if (info != null) 
	    {
	      return info.isConnectedOrConnecting();
	    }
	    
	    return false;
	}
	
	// sends user info to db and gets the prescription info
	private void sendRxs()
	{
		// Shared by a typed first send and by every resend from dialog 8. Without a pharmacy it
		// opens the store list, and otherwise it shows the spinner and starts run() with the tType
		// already set.
		if(pName.getText().toString().equals("")==true)
		{
			Intent i = new Intent(this, pharmList.class);
			i.putExtra("chainKey", chainKey);
			i.putExtra("multistore", multiStore);
			startActivity(i);
    	}
		else
		{
			if (isNetAvail()) 
			{
				// Dialog 0 comes before the thread starts, so the handler always finds pDialog set
				// when it dismisses it.
				showDialog(0);
				new Thread(this).start();
			}
			else
			{
				showDialog(6);
			}
		}
	}
	
	/**
	 * Scan counterpart of sendRxs with the same steps, called from the notes dialog for a first
	 * scan.
	 */
	private void sendRx()
	{
		if(pName.getText().toString().equals("")==true)
		{
			Intent i = new Intent(this, pharmList.class);
			i.putExtra("chainKey", chainKey);
			i.putExtra("multistore", multiStore);
			startActivity(i);
    	}
		else
		{
			if (isNetAvail()) 
			{
				showDialog(0);
				new Thread(this).start();
			}
			else
			{
				showDialog(6);
			}
		}
	}
	 
	// handles the result of the barcode scan.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Returns null for results that are not a barcode scan, and those go to the default
		// handling.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (scanningResult != null) 
	    {
	    	// A cancelled scan has null contents and leaves the screen as it was.
	    	if (scanningResult.getContents() != null)
	    	{
		        //toggling buttons back to normal.
		    	typeRxButton.setVisibility(View.VISIBLE);
		        myProfileButton.setVisibility(View.VISIBLE);
		        scanRxButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scanrxbottle));
		        inputLayout.setVisibility(View.GONE);
		        // Marks the job as a scan before the date of birth dialog, so dialogs 11 and 3
		        // take the scan path.
		        tType = "sendScannedRx";
		        scanRx= scanningResult.getContents();
		       
		        // keep only the digits, at most 7 of them
		        char[] scanRxAr = scanRx.toCharArray();
		        // Example: "RX-0123 4567" keeps the digits "01234567" and is cut to "0123456".
		        String sRx = "";
		        for(int i = 0; i < scanRxAr.length; i++) {
		        	if(Character.isDigit(scanRxAr[i]))
		        		sRx = sRx + scanRxAr[i];
		        }
		        scanRx = sRx;
		        if(scanRx.length() > 7)
		        	scanRx = scanRx.substring(0, 7);
		    	
		        // A new scan is always a first send, even if an earlier request left changeD true.
		        changeD = false;
		        showDialog(11);
	    	}
	    }
	    else
	    {
	    	// Results of other activities go to the default handling.
	    	super.onActivityResult(requestCode, resultCode, intent);
	    }
	}
}
