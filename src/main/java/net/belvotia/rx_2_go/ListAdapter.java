/*
 * Backs a list of pharmacies with one recycled row layout, filling each row's name and a two-line
 * address (street, then "city, state zip") from the pharmacy at that position.
 */
package net.belvotia.rx_2_go;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// a row per pharmacy with its name and address, the default one marked
public class ListAdapter extends ArrayAdapter<pharmacy> {
	public ListAdapter(Context context, ArrayList<pharmacy> pharms) {
		super(context, R.layout.list_row, pharms);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list has none to reuse, with attachToRoot false because
		// the list view adds the row itself.
		if(convertView == null) convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row, parent, false);
		pharmacy pharm = getItem(position);
		((TextView)convertView.findViewById(R.id.rowName)).setText(pharm.isDefault ? pharm.name + " (My Pharmacy)" : pharm.name);
		((TextView)convertView.findViewById(R.id.rowAddress)).setText(pharm.address + "\n" + pharm.city + ", " + pharm.state + " " + pharm.zip);
		return convertView;
	}
}
