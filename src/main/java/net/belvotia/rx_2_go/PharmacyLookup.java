/*
 * Lists the pharmacies from the "pharmacies" extra and lets the user open one or mark it as
 * favorite. onCreate copies the isDefault flag of the optional "defPharm" extra onto the matching
 * pharmacy and builds pharmArray and the ListAdapter in the same order, so a list position indexes
 * straight into pharmArray. A tap opens PharmDetail for a result, and a RESULT_OK reply closes
 * this screen with RESULT_OK too. A long press stores the pharmacy in selPharm and asks through a
 * dialog whether to save it as favorite in pharms.xml.
 */
package net.belvotia.rx_2_go;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PharmacyLookup extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	int minLat, maxLat, minLon, maxLon;
	pharmacy[] pharmArray;
	ListView lv;
	Dialog nDialog;
	/**
	 * selPharm is set on long press and read when Yes is clicked, so the dialog always acts on the
	 * last pressed row.
	 */
	pharmacy selPharm, defPharm;
	int requestCode;
	String inData;
	Boolean multistore;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharmacy_lookup);
		Intent i = getIntent();
		
		multistore = (Boolean) i.getSerializableExtra("multistore");
		// get returns null when no defPharm was passed; the loop below then leaves every isDefault
		// flag untouched.
		defPharm = (pharmacy)getIntent().getExtras().get("defPharm");
		
		pharmacyList pl = (pharmacyList)getIntent().getExtras().get("pharmacies");
		ArrayList<pharmacy> pharms = pl.getPharmacies();
		
		LatLng[] markers = new LatLng[pharms.size()];
		pharmArray = new pharmacy[pharms.size()];
				 
		int x = 0;
		for(pharmacy pharm : pharms){
			if(defPharm != null){
				// Matching is by nabp, so only the pharmacy with the same nabp takes over
				// defPharm's isDefault value.
				if(pharm.nabp.equals(defPharm.nabp)) pharm.setIsDefault(defPharm.isDefault);
			}
			// Coordinates are scaled by one million and truncated to int; a latitude of 40.7128
			// gives 40712800, and these scaled values go into LatLng as they are.
			int latx = (int) (new Double(pharm.latitude)* 1E6);
			int lonx = (int) (new Double(pharm.longitude)* 1E6);
			markers[x] = new LatLng(latx,lonx);
			pharmArray[x] = pharm;
			x++;
		}
		
		lv = (ListView)findViewById(R.id.pLookupList);
		lv.setDivider(null);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		// Bounds start at the opposite extremes so the first marker sets all four; with no
		// pharmacies the loop never runs and they keep those start values.
		int maxLatitude = Integer.MIN_VALUE;
		int minLatitude = Integer.MAX_VALUE;
		int maxLongitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		for (int i2 = 0; i2<markers.length;i2++)
		{
			LatLng p = markers[i2];
			int latitude = (int) p.latitude;
			int longitude = (int) p.longitude;
			maxLatitude = Math.max(latitude, maxLatitude);
			minLatitude = Math.min(latitude, minLatitude);
			maxLongitude = Math.max(longitude, maxLongitude);
			minLongitude = Math.min(longitude, minLongitude);
		}
		// The adapter gets the pharmacies in pharmArray order, which keeps positions from
		// onItemClick and onItemLongClick aligned with pharmArray.
		ArrayList<pharmacy> convertArray = new ArrayList<pharmacy>(Arrays.asList(pharmArray));
		ListAdapter adapter = new ListAdapter( getApplicationContext(), convertArray );
		lv.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		pharmacy p = pharmArray[position];
		Intent i = new Intent(getApplicationContext(), PharmDetail.class);
		i.putExtra("pharmacy", p);
		i.putExtra("multistore", multistore);
		startActivityForResult(i, requestCode);	
	}
	
	protected void onActivityResult(int reqestCode, int resultCode, Intent result){
		super.onActivityResult(reqestCode, resultCode, result);
		// PharmDetail answers RESULT_OK after a save, so the favorite choice ends this screen as
		// well; a removal or the back key leaves the list open.
		if(resultCode == RESULT_OK){
			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		selPharm = pharmArray[position];		
		
		showDialog(0); //executes the dialog to ask if you want to save this pharmacy as the favorite or not.
		
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// The id is not checked, so every showDialog call gets this Save As Favorite dialog;
		// because the Activity keeps dialogs once built, the listeners read selPharm at click time
		// rather than at build time.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage("Save As Favorite?");
			b.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File f = getFileStreamPath("pharms.xml");
					if(f.exists()){
						// Read the list of stores from the XML
						try {
							pharmacyList pl = new pharmacyList(f);
							pl.pharmaciesToArray();
							pl.setFavorite(selPharm);
							pl.saveXml(f);
						}
						catch (Exception e) {
							Log.e("Pharmacy Lookup","Could not set the pharmacy to favorite and write it",e);
						}
					}
					else {
						// With no file yet, the chosen pharmacy becomes a new single-entry list
						// flagged as the default.
						selPharm.setIsDefault(true);
						pharmacyList pl = new pharmacyList(selPharm);
						pl.saveXml(f);
					}
					// No result is set here, so the caller receives the Activity default,
					// RESULT_CANCELED.
					finish();
				}
				
			});
			b.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nDialog.dismiss();
				}
			});
			nDialog = b.create();
			return nDialog;
	}
}
