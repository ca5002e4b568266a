/*
 * End-to-end tests that drive the app's activities under Robolectric with AppTest's helpers,
 * clicking, typing and answering dialogs as a user would, then checking views, dialogs, started
 * intents and the saved pharms.xml. Most tests first save pharmacies from the server with
 * savePharms so Main starts with a default; the names, messages and numbers asserted are what that
 * server answers. Activities built apart don't pass results to each other, so tests hand each
 * result back with receiveResult.
 */
package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** One test a job of JOBS.md, each started from Main or the screen that Main opens. */
public class JobsTest extends AppTest {
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
	
	@Test
	public void startShowsTheDefaultPharmacyWithItsPickupMethodsAndUpdatesIt() throws Exception {
		pharmacyList saved = savePharms("2345678,1234567");
		// Renaming the saved default lets the test see Main show the file's copy first and the
		// daily update replace it in the file.
		saved.defPharm.properties.put("name", "Old Name");
		saved.saveXml(pharmFile());
		Main main = startMain();
		assertEquals("Old Name", main.pName.getText().toString());
		// The default offers two pickup methods, shown as radio buttons in its order.
		assertEquals(2, main.rg.getChildCount());
		assertEquals("Pickup", ((RadioButton) main.rg.getChildAt(0)).getText());
		assertEquals("Mail", ((RadioButton) main.rg.getChildAt(1)).getText());
		assertEquals("Belvotia Pharmacy Poplar Avenue", new pharmacyList(pharmFile()).defPharm.name);
	}
	
	@Test
	public void typedRequestResendsTheQueuedRxAndEndsInSuccess() throws Exception {
		savePharms("1234567");
		Main main = startMain();
		main.typeRxButton.performClick();
		type(main, R.id.patName, "Ann Lee");
		type(main, R.id.rx1, "1000001");
		type(main, R.id.rx2, "1000006");
		// With an empty note, the first number is accepted and the second is answered as already
		// queued.
		submit(main, "01/02/1970", "");
		assertEquals("Success!", main.rx1.getText().toString());
		assertEquals("Already in Queue", main.rx2.getText().toString());
		assertTrue(message(), message().endsWith("filled today?\n\n1000006"));
		// The positive button resends the queued number; the test waits for its new answer.
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> main.rx2.getText().toString().equals("Success!"));
		assertTrue(message(), message().startsWith("Your refill request was successfully received by the pharmacy.  \n\nYour order will be ready after 4 PM.\n\n1000001"));
		// A tap on a filled field clears it for the next number.
		touch(main.rx1);
		assertEquals("", main.rx1.getText().toString());
	}
	
	@Test
	public void scannedRequestSendsTheFirstSevenDigits() throws Exception {
		savePharms("1234567");
		Main main = startMain();
		// the day turns while the capture screen is open: the daily update waits until the request is done
		SharedPreferences settings = main.getSharedPreferences("distance", 0);
		// Exactly one day earlier, so the saved update date no longer matches today.
		String yesterday = new Date(System.currentTimeMillis() - 86400000L).toString();
		settings.edit().putString("lastUpdate", yesterday).commit();
		scan(main, "RX-1000007-55", "1/2/1970");
		// Only the first seven digits of the scanned text are kept.
		assertEquals("1000007", main.scanRx);
		assertEquals("Success!", shadowOf(dialog()).getTitle());
		// Pausing and resuming again, with the request finished, lets the held-back update run.
		mainController.pause().resume();
		until(() -> "".equals(main.tType));
		assertNotEquals(yesterday, settings.getString("lastUpdate", ""));
	}
	
	@Test
	public void chosenPharmacyBecomesMainsPharmacy() throws Exception {
		// With no pharms.xml, Main shows no pharmacy name and Type Rx sends the user to the
		// search.
		Main main = startMain();
		assertEquals("", main.pName.getText().toString());
		main.typeRxButton.performClick();
		pharmList search = open(main, pharmList.class);
		type(search, R.id.zip, "38103");
		search.search.performClick();
		until(() -> shadowOf(search).peekNextStartedActivity() != null);
		PharmacyLookup lookup = open(search, PharmacyLookup.class);
		assertEquals(2, lookup.lv.getAdapter().getCount());
		lookup.lv.performItemClick(null, 0, 0);
		PharmDetail detail = open(lookup, PharmDetail.class);
		detail.saveB.performClick();
		// Each screen closes on the saved pharmacy's result and passes it up.
		shadowOf(lookup).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
		assertTrue(lookup.isFinishing());
		shadowOf(search).receiveResult(lookup.getIntent(), shadowOf(lookup).getResultCode(), null);
		assertTrue(search.isFinishing());
		// Main reads the new default when it resumes.
		mainController.pause().resume();
		assertEquals("Belvotia Pharmacy Main Street", main.pName.getText().toString());
	}
	
	@Test
	public void detailsCallThePharmacyAndOpenItsSite() throws Exception {
		// Built straight from a saved list, without the search screen.
		Intent list = new Intent(RuntimeEnvironment.getApplication(), PharmacyLookup.class).putExtra("pharmacies", savePharms("1234567")).putExtra("multistore", true);
		PharmacyLookup lookup = Robolectric.buildActivity(PharmacyLookup.class, list).setup().get();
		lookup.lv.performItemClick(null, 0, 0);
		PharmDetail detail = open(lookup, PharmDetail.class);
		assertEquals("Belvotia Pharmacy Main Street", text(detail, R.id.pName));
		// The three hours lines are joined, each preceded by a CRLF.
		assertEquals("\r\nMon-Fri 9am-7pm\r\nSat 9am-1pm\r\nSun Closed", text(detail, R.id.pHours));
		assertEquals("Visit our web site", text(detail, R.id.pWeb));
		touch(detail.pPhone);
		assertEquals("Call the pharmacy?", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:901-555-0100", call.getDataString());
		touch(detail.findViewById(R.id.pWeb));
		Intent site = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.belvotia-main.example", site.getDataString());
		// Nothing but the call and the site was started.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
	
	static Preferences preferences() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Preferences.class).putExtra("multistore", true);
		return Robolectric.buildActivity(Preferences.class, i).setup().get();
	}
	
	static void click(Preferences p, String key) {
		ListView list = p.getListView();
		for(int i = 0; i < list.getAdapter().getCount(); i++){
			// Preferences are found by key, not position, and their row is clicked.
			if(key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(null, i, i);
		}
	}
	
	@Test
	public void preferencesUpdateThePharmaciesAndRemoveThemselves() throws Exception {
		pharmacyList saved = savePharms("1234567");
		saved.defPharm.properties.put("name", "Old Name");
		saved.saveXml(pharmFile());
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("distance", 0);
		settings.edit().putString("email", "ann@mail.com").commit();
		Preferences p = preferences();
		// With no saved distance, the summary shows the default.
		assertEquals("25 miles", p.findPreference("distance").getSummary());
		click(p, "about");
		assertEquals("Rx 2 Go\nVersion 1.0", text(open(p, About.class), R.id.aboutText));
		click(p, "updatePharm");
		// Updating the pharmacies closes Preferences once done, and the file's default gets the
		// server's name back.
		until(p::isFinishing);
		assertEquals("Belvotia Pharmacy Main Street", new pharmacyList(pharmFile()).defPharm.name);
		// A fresh Preferences screen; removing settings clears the e-mail and distance and deletes
		// pharms.xml.
		click(preferences(), "removePrefs");
		assertFalse(settings.contains("email"));
		assertFalse(settings.contains("distance"));
		assertFalse(pharmFile().exists());
	}
	
	@Test
	public void loginOpensThePatientsProfile() throws Exception {
		savePharms("1234567");
		Login login = login("ann@mail.com", "password1");
		// Waits until the login thread's answer has started PocketProfile.
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		PocketProfile p = open(login, PocketProfile.class);
		assertEquals("Ann Lee", text(p, R.id.ppPatient));
		assertEquals("Belvotia Pharmacy Main Street", text(p, R.id.ppPharmName));
		assertEquals("Phone: 901-555-0100", text(p, R.id.ppPharmPhone));
		assertEquals("Fax: 901-555-0101", text(p, R.id.ppPharmFax));
		assertEquals("Belvotia Health Plan", text(p, R.id.ppInsName));
		assertEquals("BIN: 610014", text(p, R.id.ppInsBIN));
		assertEquals("ID: ID12345", text(p, R.id.ppInsID));
		assertEquals("- Penicillin\n- Sulfa", text(p, R.id.ppAllergies));
		assertEquals("Lisinopril 10mg\n\tTake one tablet daily\nMetformin 500mg\n\tTake one tablet twice daily", text(p, R.id.ppMeds));
		assertEquals("- Dr. Ada Smith, Memphis Clinic\n\t901-555-0199\n- Dr. Bo Jones, Heart Center", text(p, R.id.ppDocs));
		assertEquals("- I10\n- E11.9", text(p, R.id.ppICD));
		assertEquals("Cell Phone: 901-555-0103", text(p, R.id.ppCPhone));
		assertEquals("DOB: 01/02/1970", text(p, R.id.ppDOB));
		// A new Login starts with the e-mail saved by this login.
		assertEquals("ann@mail.com", Robolectric.buildActivity(Login.class).setup().get().email.getText().toString());
	}
	
	@Test
	public void newAccountHandsItsEmailBackToLogin() throws Exception {
		savePharms("1234567");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.create.performClick();
		createAccount c = open(login, createAccount.class);
		fill(c, "new.person@mail.com", "password2");
		c.create.performClick();
		// Waits for the account request to end.
		until(() -> !c.pDialog.isShowing());
		assertEquals("Success", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		// The account screen's result intent carries the e-mail that Login fills in.
		shadowOf(login).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals("new.person@mail.com", login.email.getText().toString());
	}
}
