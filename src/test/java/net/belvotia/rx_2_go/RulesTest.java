/*
 * Checks, through Robolectric, behaviour a user would see: the saved pharmacies file and its
 * default, pickup codes and the order note, the message for each refill answer, the not-connected
 * dialog, store search, account creation and login. Tests drive the activities by clicking and
 * typing, then read view text or the shown dialog's text through message(); where an answer
 * arrives later, a condition is handed to until first.
 */
package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, where a fault would show to a user. */
public class RulesTest extends AppTest {
	@Test
	public void pharmsXmlKeepsItsPharmaciesAndDefaultThroughSavesAndUpdates() throws Exception {
		pharmacyList saved = savePharms("1234567,2345678");
		// The favorite is the second pharmacy, so the checks below show that the default read back
		// is not simply the first entry.
		saved.setFavorite(saved.getPharmacies().get(1));
		saved.saveXml(pharmFile());
		pharmacyList read = new pharmacyList(pharmFile());
		assertEquals("1234567,2345678", read.nabps);
		assertEquals("2345678", read.defPharm.nabp);
		assertEquals(1, read.getPharmacies().stream().filter(p -> p.isDefault).count());
		assertEquals("Your order will be ready after 4 PM.", read.getPharmacies().get(0).customOrderConfirm);
		// Gson reads the update's JSON array into an ArrayList of maps; the list built from it
		// together with the saved file must still name 2345678 as default.
		pharmacyList updated = new pharmacyList(new Gson().fromJson(new Main().executeHttpGetUpdate(read.nabps), ArrayList.class), pharmFile());
		assertEquals("2345678", updated.defPharm.nabp);
		// Removing the default leaves no default rather than moving it to another pharmacy, and
		// drops its number from nabps.
		updated.remove(updated.defPharm);
		assertNull(updated.defPharm);
		assertEquals("1234567", updated.nabps);
	}
	
	@Test
	public void pickupValuesAndTheAltMailNotePrefix() throws Exception {
		pharmacy broadway = savePharms("3456789").defPharm;
		assertEquals("X", broadway.getPickupValue("Express"));
		assertEquals("N", broadway.getPickupValue("Deliver"));
		Main main = startMain();
		assertEquals(3, main.rg.getChildCount());
		main.typeRxButton.performClick();
		type(main, R.id.patName, "Cy Moss");
		type(main, R.id.rx1, "3000001");
		// RadioGroup.check takes a view id, not a position; the expected EXPRESS prefix on the
		// note shows which button id 2 must be.
		main.rg.check(2);
		submit(main, "07/08/1990", "Gate code");
		assertEquals("EXPRESS Gate code", main.note);
		assertEquals("Success!", main.rx1.getText().toString());
	}
	
	@Test
	public void typedExpiredNoRefillsAndInvalidRxAreShownAndListed() throws Exception {
		savePharms("1234567");
		Main main = startMain();
		main.typeRxButton.performClick();
		type(main, R.id.patName, "Ann Lee");
		type(main, R.id.rx1, "1000003");
		type(main, R.id.rx2, "1000004");
		type(main, R.id.rx3, "1000005");
		submit(main, "01/02/1970", "");
		assertEquals("Expired", main.rx1.getText().toString());
		assertEquals("No Refills Remain", main.rx2.getText().toString());
		assertEquals("Success!", main.rx3.getText().toString());
		// The first dialog lists the refused numbers 1000003 and 1000004, each after a blank line,
		// under the call-your-doctor sentence; the successful one comes in a second dialog once
		// this one is accepted.
		assertTrue(message(), message().endsWith("Please call your doctor for a new prescription.\n\n1000003\n\n1000004"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message(), message().endsWith("\n\n1000005"));
		type(main, R.id.patName, "Bob Ray");
		type(main, R.id.rx1, "1000001");
		submit(main, "01/02/1970", "");
		assertEquals("Invalid Name/Rx", main.rx1.getText().toString());
	}
	
	@Test
	public void typedNoteIsSentWholeAndAFailedRequestShowsTheConnectionError() throws Exception {
		savePharms("1234567");
		Main main = startMain();
		main.typeRxButton.performClick();
		type(main, R.id.patName, "Ann Lee");
		type(main, R.id.rx1, "1000008");
		submit(main, "01/02/1970", "Back door & ring twice");
		assertEquals("Success!", main.rx1.getText().toString());
		// a request that fails leaves run() with "" as the answer
		main.tType = "sendRx";
		// "".split gives {""}, one empty element rather than an empty array, so the handler sees
		// the same shape it gets from an empty answer.
		main.returnVals = "".split("\\|");
		// The handler is private, so it is reached by reflection and sent message 0 directly
		// instead of making a request.
		Field handler = Main.class.getDeclaredField("handler");
		handler.setAccessible(true);
		((Handler) handler.get(main)).sendEmptyMessage(0);
		// sendEmptyMessage only queues; idling the main looper runs the queued message so the
		// dialog exists when message() reads it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("There Was An Error Connecting To Your Pharmacy.\n\nPlease Try Again In A Few Minutes.", message());
	}
	
	@Test
	public void scannedNoRefillsThenExpiredEachGetTheirOwnMessage() throws Exception {
		savePharms("1234567");
		Main main = startMain();
		scan(main, "1000004", "01/02/1970");
		assertEquals("The prescription has no refills remaining.\n\nPlease call your doctor for a new prescription.", message());
		press(AlertDialog.BUTTON_POSITIVE);
		scan(main, "1000003", "01/02/1970");
		assertEquals("The prescription has expired.\n\nPlease call your doctor for a new prescription.", message());
		press(AlertDialog.BUTTON_POSITIVE);
		// With a different date of birth the same number no longer gives the expired message but
		// the general verification one.
		scan(main, "1000003", "12/12/1999");
		assertEquals("There was a problem verifying your Rx number.", message());
	}
	
	@Test
	public void noNetworkShowsTheNotConnectedDialog() throws Exception {
		savePharms("1234567");
		Main main = startMain();
		// A null active network is how the shadow reports no connection; the submit click below
		// has to end in the not-connected dialog.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.typeRxButton.performClick();
		main.submit.performClick();
		assertEquals("You Are Not Connected To The Internet.", message());
	}
	
	@Test
	public void pharmacySearchKeepsToTheDistanceAndSaysWhenNoneIsFound() throws Exception {
		// The value "5" is stored under distance as a string; commit() writes it synchronously,
		// before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("distance", 0).edit().putString("distance", "5").commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), pharmList.class).putExtra("chainKey", "BELV").putExtra("multistore", true);
		pharmList search = Robolectric.buildActivity(pharmList.class, i).setup().get();
		search.search.performClick();
		assertNull(search.pDialog);
		type(search, R.id.zip, "38103");
		search.search.performClick();
		// peek leaves the intent in place; getNextStartedActivity below then takes it, and its
		// pharmacies extra must hold only 1234567.
		until(() -> shadowOf(search).peekNextStartedActivity() != null);
		assertEquals("1234567", ((pharmacyList) shadowOf(search).getNextStartedActivity().getSerializableExtra("pharmacies")).nabps);
		type(search, R.id.zip, "90210");
		search.search.performClick();
		until(() -> !search.pDialog.isShowing());
		assertTrue(message(), message().startsWith("No store found"));
	}
	
	@Test
	public void createAccountChecksEachFieldOnceAndShowsTheServersError() throws Exception {
		pharmacyList saved = savePharms("2345678,1234567");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), createAccount.class).putExtra("pharmacy", saved.defPharm);
		createAccount c = Robolectric.buildActivity(createAccount.class, i).setup().get();
		// For the pharmacy in defPharm both extra sections stay GONE, while for the one at index 1
		// they show, so the form depends on which pharmacy is passed.
		assertEquals(View.GONE, c.findViewById(R.id.relativeLayout2).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.RelativeLayout01).getVisibility());
		c.create.performClick();
		assertEquals("First Name is required\nLast Name is required\nA valid E-Mail address is required\nPassword must be at least 8 characters\n", message());
		fill(c, "ann@mail.com", "password1");
		type(c, R.id.cEmailConf, "anne@mail.com");
		type(c, R.id.cPassConf, "password2");
		c.create.performClick();
		assertEquals("Confirmation E-Mail and E-Mail must match\nPassword and confirmation password must match\n", message());
		i.putExtra("pharmacy", saved.getPharmacies().get(1));
		createAccount full = Robolectric.buildActivity(createAccount.class, i).setup().get();
		assertEquals(View.VISIBLE, full.findViewById(R.id.relativeLayout2).getVisibility());
		assertEquals(View.VISIBLE, full.findViewById(R.id.RelativeLayout01).getVisibility());
		fill(full, "ann@mail.com", "password1");
		full.create.performClick();
		until(() -> !full.pDialog.isShowing());
		assertEquals("An account already exists for ann@mail.com.", message());
	}
	
	@Test
	public void loginShowsTheServersSentenceAndNeedsBothFields() throws Exception {
		savePharms("1234567");
		Login login = login("ann@mail.com", "");
		assertEquals("Please enter your E-Mail and Password.", message());
		type(login, R.id.loginPassword, "wrong");
		login.login.performClick();
		until(() -> !login.pDialog.isShowing());
		assertEquals("The E-Mail or Password you entered is incorrect.", message());
		// The password field still holds wrong, so a changed e-mail must give the same sentence as
		// a wrong password.
		type(login, R.id.loginEmail, "new@mail.com");
		login.login.performClick();
		until(() -> !login.pDialog.isShowing());
		assertEquals("The E-Mail or Password you entered is incorrect.", message());
	}
}
