/*
 * Holds the saved pharmacies in order and keeps two derived values, the default pharmacy and a
 * comma-joined list of their numbers, in step through listChanged, which each constructor and
 * change calls last. A list comes from pharms.xml, from a single pharmacy, or from the server's
 * JSON elements carrying over the file's default by number; setFavorite and remove change it, and
 * saveXml writes it back in the form the file constructor reads.
 */
package net.belvotia.rx_2_go;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * The saved pharmacies of pharms.xml, one pharmacy element each with its properties as attributes
 * and isDefault="true" on the default one.
 */
public class pharmacyList implements Serializable {
	ArrayList<pharmacy> pharmacies = new ArrayList<pharmacy>();
	pharmacy defPharm;
	/**
	 * E.g. pharmacies numbered 111 and 222 give "111,222"; empty when the list is.
	 */
	String nabps = "";
	
	// reads pharms.xml
	public pharmacyList(File f) {
		// A missing or unreadable file is logged and leaves the list empty, so defPharm is null.
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("pharmacy");
			for(int i = 0; i < nodes.getLength(); i++){
				NamedNodeMap attributes = nodes.item(i).getAttributes();
				HashMap<String, String> hash = new HashMap<String, String>();
				for(int a = 0; a < attributes.getLength(); a++){
					hash.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
				}
				pharmacy pharm = new pharmacy(hash);
				// The map is the pharmacy's own properties, so removing isDefault here keeps
				// saveXml, which writes it separately, from writing that attribute twice.
				pharm.setIsDefault(Boolean.parseBoolean(hash.remove("isDefault")));
				pharmacies.add(pharm);
			}
		} catch (Exception e) {
			Log.e("Pharmacy","Could not read the pharmacies of " + f, e);
		}
		listChanged();
	}
	
	public pharmacyList(pharmacy pharm) {
		pharmacies.add(pharm);
		listChanged();
	}
	
	// the server's JSON array, each element a map; the default of the file stays the default
	public pharmacyList(ArrayList list, File f) {
		pharmacy oldDefault = f.exists() ? new pharmacyList(f).defPharm : null;
		for(Object element : list){
			HashMap<String, String> hash = new HashMap<String, String>();
			for(Map.Entry entry : ((Map<?, ?>) element).entrySet()){
				hash.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
			pharmacy pharm = new pharmacy(hash);
			// Only numbers are compared, so the server's copy, with its fresh fields, takes the
			// old default's place.
			pharm.setIsDefault(oldDefault != null && pharm.nabp.equals(oldDefault.nabp));
			pharmacies.add(pharm);
		}
		listChanged();
	}
	
	private void listChanged() {
		defPharm = null;
		nabps = "";
		for(pharmacy pharm : pharmacies){
			// If several are marked, the last one in the list wins.
			if(pharm.isDefault) defPharm = pharm;
			nabps += (nabps.length() > 0 ? "," : "") + pharm.nabp;
		}
	}
	
	public ArrayList<pharmacy> getPharmacies() {
		return pharmacies;
	}
	
	public pharmacy[] pharmaciesToArray() {
		return pharmacies.toArray(new pharmacy[pharmacies.size()]);
	}
	
	public void remove(pharmacy pharm) {
		// Walks backwards so removing an index doesn't skip the next entry; every entry with that
		// number goes.
		for(int i = pharmacies.size() - 1; i >= 0; i--){
			if(pharmacies.get(i).nabp.equals(pharm.nabp)) pharmacies.remove(i);
		}
		listChanged();
	}
	
	// makes pharm the one default, in the place of its saved copy or added when it isn't saved yet
	public void setFavorite(pharmacy pharm) {
		int i = 0;
		while(i < pharmacies.size() && !pharmacies.get(i).nabp.equals(pharm.nabp)) i++;
		if(i < pharmacies.size()) pharmacies.set(i, pharm);
		else pharmacies.add(pharm);
		for(pharmacy saved : pharmacies){
			// Compared by identity, not number, so any other entry with the same number is
			// unmarked.
			saved.setIsDefault(saved == pharm);
		}
		listChanged();
	}
	
	public void saveXml(File f) {
		try {
			FileOutputStream out = new FileOutputStream(f);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "pharmacies");
			for(pharmacy pharm : pharmacies){
				xml.startTag(null, "pharmacy");
				for(Map.Entry<String, String> property : pharm.properties.entrySet()){
					xml.attribute(null, property.getKey(), property.getValue());
				}
				xml.attribute(null, "isDefault", String.valueOf(pharm.isDefault));
				xml.endTag(null, "pharmacy");
			}
			xml.endTag(null, "pharmacies");
			xml.endDocument();
			out.close();
		} catch (Exception e) {
			Log.e("Pharmacy","Could not write the pharmacies to " + f, e);
		}
	}
}
