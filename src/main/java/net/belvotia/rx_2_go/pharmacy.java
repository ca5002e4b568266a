package net.belvotia.rx_2_go;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One pharmacy, built from its properties by name. A missing property reads as "". The pickup
 * methods come from "pdm", written as name:value pairs in order, e.g. "Pickup:P,Deliver:D,Mail:M".
 */
public class pharmacy implements Serializable {
	HashMap<String, String> properties;
	String nabp, name, address, city, state, zip, phone, web, webText, hours1, hours2, hours3, latitude, longitude, customOrderConfirm, customOrderExpire;
	boolean isDefault = false;
	// method name -> value code sent for it, in the pharmacy's order
	LinkedHashMap<String, String> puMethods = new LinkedHashMap<String, String>();
	
	public pharmacy(HashMap<String, String> properties) {
		this.properties = properties;
		nabp = get("nabp");
		name = get("name");
		address = get("address");
		city = get("city");
		state = get("state");
		zip = get("zip");
		phone = get("phone");
		web = get("web");
		webText = get("webText");
		hours1 = get("hours1");
		hours2 = get("hours2");
		hours3 = get("hours3");
		latitude = get("latitude");
		longitude = get("longitude");
		customOrderConfirm = get("customOrderConfirm");
		customOrderExpire = get("customOrderExpire");
		for(String method : get("pdm").split(",")){
			String[] pair = method.split(":");
			if(pair.length == 2) puMethods.put(pair[0].trim(), pair[1].trim());
		}
	}
	
	private String get(String key) {
		String value = properties.get(key);
		return value == null ? "" : value;
	}
	
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	public boolean toBoolean(String key) {
		return Boolean.parseBoolean(properties.get(key));
	}
	
	public Set<String> getPickupMethod() {
		return puMethods.keySet();
	}
	
	public boolean isPickupKey(String method) {
		return puMethods.containsKey(method);
	}
	
	// "N" is sent for a method the pharmacy doesn't have
	public String getPickupValue(String method) {
		return isPickupKey(method) ? puMethods.get(method) : "N";
	}
	
	// an alternate mail method is any method other than Pickup, Deliver and Mail of an altMail pharmacy
	public boolean isAltMail(String method) {
		return toBoolean("altMail") && isPickupKey(method) && !method.equals("Pickup") && !method.equals("Deliver") && !method.equals("Mail");
	}
}
