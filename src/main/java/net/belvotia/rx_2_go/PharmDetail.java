/*
 * Shows one pharmacy passed in the "pharmacy" extra and lets the user call its phone, open its web
 * page, or save or remove it in pharms.xml in the app's private files. onCreate fills the views
 * and wires the listeners. Touches on the phone and web views lead to onTouch, and the phone path
 * continues through showDialog into onCreateDialog. The save and remove buttons lead to onClick,
 * which rewrites the file, sets the result and closes the screen. When the "multistore" extra is
 * false, both buttons are hidden.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

public class PharmDetail extends Activity implements View.OnClickListener, View.OnTouchListener{
	TextView pPhone;
	Dialog nDialog;
	pharmacy pharm;
	/**
	 * Null when the extra is absent; onCreate then treats it as true, so the buttons stay visible.
	 */
	Boolean multistore;
	ImageButton saveB, removeB;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharm_detail);
		Intent i = getIntent();
		pharm = (pharmacy) i.getSerializableExtra("pharmacy");
		multistore = (Boolean) i.getSerializableExtra("multistore");
		TextView pName = (TextView) this.findViewById(R.id.pName);
		TextView pAddress = (TextView) this.findViewById(R.id.pAddress);
		pPhone = (TextView) this.findViewById(R.id.pPhone);
		pPhone.setOnTouchListener(this);
		TextView pHours = (TextView) this.findViewById(R.id.pHours);
		TextView pWeb = (TextView) this.findViewById(R.id.pWeb);
		saveB = (ImageButton)findViewById(R.id.saveAsFavButton);
		saveB.setOnClickListener(this);
		removeB = (ImageButton)findViewById(R.id.remFListButton);
		removeB.setOnClickListener(this);
        
		pName.setText(pharm.name);
		pAddress.setText(pharm.address + "\r\n" + pharm.city + ", " + pharm.state + " " + pharm.zip);
		pPhone.setText(pharm.phone);
        // Hours start empty, and each non-null hours value is appended after a CRLF, so the text
        // begins with a line break; with only hours1 and hours3 set it becomes "\r\n" + hours1 +
        // "\r\n" + hours3.
        pHours.setText("");
        if(pharm.hours1 != null){ pHours.setText(pHours.getText() + "\r\n" + pharm.hours1);}
        if(pharm.hours2 != null){ pHours.setText(pHours.getText() + "\r\n" + pharm.hours2);}
        if(pharm.hours3 != null){ pHours.setText(pHours.getText() + "\r\n" + pharm.hours3);}
        // webText is preferred over web when it is longer than one character, and the touch
        // listener is attached only when some text is shown, so an empty web line does nothing on
        // tap.
        if(pharm.webText.length()>1){
                pWeb.setText(pharm.webText);
                pWeb.setOnTouchListener(this);
        }
        else if(pharm.web.length()>1){
        	pWeb.setText(pharm.web);
        	pWeb.setOnTouchListener(this);
        }
        else pWeb.setText("");
        
        if(multistore == null){
        	multistore = true;
        }
        
        if(!multistore){
        	saveB.setVisibility(View.GONE);
    		removeB.setVisibility(View.GONE);
        }
	}

	@Override
	public void onClick(View v) {
		// getFileStreamPath only resolves a path in the app's private files directory; whether the
		// file is there is checked next.
		File f = getFileStreamPath("pharms.xml");
		if(f.exists()){
			pharmacyList pl = new pharmacyList(f);
		
			switch(v.getId()){
			case R.id.remFListButton:
				pl.remove(pharm);
				// Removal returns RESULT_CANCELED and saving returns RESULT_OK; PharmacyLookup
				// closes itself only on RESULT_OK, so after a removal the list stays open.
				this.setResult(RESULT_CANCELED);
				break;
			case R.id.saveAsFavButton:
				pl.setFavorite(pharm);
				this.setResult(RESULT_OK);
				break;
			}		
			pl.saveXml(f);
		}
		else if(v.getId() != R.id.remFListButton) {	
			pharm.setIsDefault(true);
			pharmacyList pl = new pharmacyList(pharm);
			this.setResult(RESULT_OK);
			pl.saveXml(f);
		}
		this.finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A tap acts once, on its up event.
		if(event.getAction() == MotionEvent.ACTION_UP) switch(v.getId()){
		case R.id.pPhone:
			// Id 0 is built by onCreateDialog; the Activity keeps that dialog after it is first
			// built, so nDialog stays the same instance.
			this.showDialog(0);
			break;
		case R.id.pWeb:
			Uri uri;
			if(pharm.web.startsWith("http://") || pharm.web.startsWith("https://") ){
				uri = Uri.parse(pharm.web);
			}
			else
				uri = Uri.parse("http://"+pharm.web);
			
			Intent ibrowse = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(ibrowse);
		}
		// Returning true consumes every touch on both views, including the down and move events
		// that trigger nothing.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id==0)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Call the pharmacy?");
			
			b.setCancelable(true);
			b.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					nDialog.dismiss();
				}
			});
			b.setPositiveButton("Yes", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					nDialog.dismiss();
					try
					{
						// ACTION_CALL places the call directly with the phone text as shown; any
						// exception from starting it, such as a missing call permission, is caught
						// and the dialog simply closes.
						Intent callPhone = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + pPhone.getText().toString()));
						startActivity(callPhone);
						
					}
					catch(Exception e)
					{
						
					}
				}
				
			});
			
			nDialog = b.create();
			return nDialog;
		}
		else
			return null;
	}
}
