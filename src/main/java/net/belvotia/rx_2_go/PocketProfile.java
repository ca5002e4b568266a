/*
 * Shows a patient profile from two extras: a pharmacy under "pharm" and a positional String array
 * under "patInfo". onCreate looks up every view, then formats each patInfo slot into its view.
 * List slots are split on "~", and a medication entry is further split on ";" and a doctor entry
 * on ",". Indices 0 to 9 are read unconditionally, while 10 to 13 are shown only when the array is
 * long enough.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PocketProfile extends Activity
{
	pharmacy 	pharm;
	/**
	 * Slot order: 0 patient, 1 pharmacy fax, 2 to 6 insurance name, BIN, PCN, group and ID, 7
	 * allergies, 8 medications, 9 doctors, 10 ICD codes, 11 patient phone, 12 cell phone, 13 date
	 * of birth.
	 */
	String[] 	patInfo;
	TextView 	ppPatient;
	TextView	ppPharmName;
	TextView	ppPharmPhone;
	TextView	ppPharmFax;
	TextView	ppInsName;
	TextView	ppInsBIN;
	TextView	ppInsPCN;
	TextView	ppInsGroup;
	TextView	ppInsID;
	TextView	ppICD;
	TextView	ppPPhone;
	TextView	ppCPhone;
	TextView	ppDOB;
	TextView	ppMeds;
	TextView	ppAllergies;
	TextView	ppDocs;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pocketprofile);
		
		ppPatient = (TextView) findViewById(R.id.ppPatient);
		ppPharmName = (TextView) findViewById(R.id.ppPharmName);
		ppPharmPhone = (TextView) findViewById(R.id.ppPharmPhone);
		ppPharmFax = (TextView) findViewById(R.id.ppPharmFax);
		ppInsName = (TextView) findViewById(R.id.ppInsName);
		ppInsBIN = (TextView) findViewById(R.id.ppInsBIN);
		ppInsPCN = (TextView) findViewById(R.id.ppInsPCN);
		ppInsGroup = (TextView) findViewById(R.id.ppInsGroup);
		ppInsID = (TextView) findViewById(R.id.ppInsID);
		ppICD = (TextView) findViewById(R.id.ppICD);
		
		ppMeds = (TextView) findViewById(R.id.ppMeds);
		ppAllergies = (TextView) findViewById(R.id.ppAllergies);
		ppDocs = (TextView) findViewById(R.id.ppDocs);
		ppPPhone = (TextView) findViewById(R.id.ppPPhone);
		ppCPhone = (TextView) findViewById(R.id.ppCPhone);
		ppDOB = (TextView) findViewById(R.id.ppDOB);
		
        Intent intent = getIntent();
		pharm = (pharmacy)intent.getExtras().get("pharm");
		patInfo = (String[])intent.getExtras().get("patInfo");
		
		ppPatient.setText(patInfo[0].trim());
		String fax = "Fax: " + patInfo[1].trim();
		ppPharmFax.setText(fax);
		ppInsName.setText(patInfo[2].trim());
		String label = "BIN: " + patInfo[3].trim();
		ppInsBIN.setText(label);
		label = "PCN: " + patInfo[4].trim();
		ppInsPCN.setText(label);
		label = "Group: " + patInfo[5].trim();
		ppInsGroup.setText(label);
		label = "ID: " + patInfo[6].trim();
		ppInsID.setText(label);
		
		// Empty pieces are skipped, so "Penicillin~~Latex" gives "- Penicillin\n- Latex" once the
		// last newline is cut.
		String[] allergies = patInfo[7].split("~");
		String bullets = "";
		
		for(int a=0; a<allergies.length;a++)
			if(allergies[a].length()>0)
				bullets += "- " + allergies[a].trim() + "\n";
		
		// Drops only the final "\n", so the view does not end with a blank line; an empty result
		// is left as is.
		if(bullets.length()>0) bullets = bullets.substring(0, bullets.length()-1);
		ppAllergies.setText(bullets);
		
		String[] srx = patInfo[8].split("~");
		String bullets2 = "";
		
		for(int r=0; r<srx.length;r++){
			// Only entries with a ";" are shown, as the name, then the detail on an indented line;
			// "DrugA;1 tab daily" becomes "DrugA\n\t1 tab daily", and any parts after the second
			// are ignored.
			String[] srx2 = srx[r].split(";");
			if(srx2.length>1){
				bullets2 += srx2[0].trim() + "\n\t" + srx2[1].trim() + "\n";
			}
		}
		
		if(bullets2.length()>0) bullets2 = bullets2.substring(0, bullets2.length()-1);
		ppMeds.setText(bullets2);
		
		String[] docs = patInfo[9].split("\\~");
		String bullets3 = "";
		
		for(int d=0; d<docs.length;d++){
			// Three or more comma parts give "- a, b" plus an indented third part, two parts give
			// "- a, b", and an entry with no comma is dropped.
			String[] doc2 = docs[d].split("\\,");
			if(doc2.length>2){
				bullets3 += "- " + doc2[0].trim()+ ", " + doc2[1].trim() + "\n\t" + doc2[2].trim() + "\n";
			}
			else if(doc2.length> 1)
				bullets3 += "- " + doc2[0].trim() + ", " + doc2[1].trim() + "\n";
		}
		
		if(bullets3.length()>0) bullets3 = bullets3.substring(0, bullets3.length()-1);
		ppDocs.setText(bullets3);
		
		if(patInfo.length> 10)
		{
			// Unlike the allergies loop, empty pieces are not skipped here, so an empty piece
			// shows as a bare "- " line.
			String[] icd = patInfo[10].split("\\~");
			String bullets4 = "";
			
			for(int i=0; i<icd.length; i++)
				bullets4 += "- " + icd[i].trim() + "\n";
			
			if(bullets4.length()>0) bullets4 = bullets4.substring(0, bullets4.length()-1);
			ppICD.setText(bullets4);
		}
		
		if(patInfo.length> 11){
			// Phone values are used untrimmed, unlike the slots above.
			label = "Pat Phone: " + patInfo[11];
			ppPPhone.setText(label);
		}
		
		if(patInfo.length> 12){
			label = "Cell Phone: " + patInfo[12];
			ppCPhone.setText(label);
		}
		
		if(patInfo.length> 13){
			// One trailing "~" is removed before display, so "01/01/1970~" shows as "DOB:
			// 01/01/1970".
			if(patInfo[13].endsWith("~")){
				patInfo[13] = patInfo[13].substring(0,patInfo[13].length()-1);
			}
			label = "DOB: " + patInfo[13];
			ppDOB.setText(label);
		}
		
		// Pharmacy name and phone come from the pharm extra, while the fax shown above comes from
		// patInfo[1].
		ppPharmName.setText(pharm.name);
		String phone = "Phone: " + pharm.phone;
		ppPharmPhone.setText(phone);
	}
}
