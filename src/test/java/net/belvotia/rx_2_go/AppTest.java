package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers that act as a user does, against the stand-in server that the README's command starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	ActivityController<Main> mainController;
	
	static File pharmFile() {
		return RuntimeEnvironment.getApplication().getFileStreamPath("pharms.xml");
	}
	
	// saves the server's pharmacies as pharms.xml, the first one the default
	static pharmacyList savePharms(String nabps) throws Exception {
		pharmacyList pl = new pharmacyList(new Gson().fromJson(new Main().executeHttpGetUpdate(nabps), ArrayList.class), pharmFile());
		pl.setFavorite(pl.getPharmacies().get(0));
		pl.saveXml(pharmFile());
		return pl;
	}
	
	// idles the main looper until the work of a background thread has been handled
	static void until(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 1500 && !done.getAsBoolean(); i++){
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
	
	// starts Main as the launcher does, answers its phone state request, and waits for the daily update
	Main startMain() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		mainController = Robolectric.buildActivity(Main.class).setup();
		Main main = mainController.get();
		until(() -> "".equals(main.tType) || main.tType == null);
		return main;
	}
	
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue(String.valueOf(next), next != null && next.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, next).setup().get();
	}
	
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
	
	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}
	
	// types into the field of an input dialog and presses its button
	static void answer(String text, int button) {
		((EditText) ((FrameLayout) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
		press(button);
	}
	
	// a dialog's button runs its listener through the main looper
	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// a tap: down, then up
	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
	
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
	
	// Main is paused while the capture screen is open, and gets its result before it resumes
	void scan(Main main, String contents, String dob) throws InterruptedException {
		main.scanRxButton.performClick();
		Intent capture = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(ScanRx.class.getName(), capture.getComponent().getClassName());
		mainController.pause();
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
		mainController.resume();
		answer(dob, AlertDialog.BUTTON_NEGATIVE);
		shadowOf(dialog()).clickOnItem(0);
		answer("", AlertDialog.BUTTON_NEGATIVE);
		until(() -> !main.pDialog.isShowing());
	}
	
	// presses Submit, answers the date of birth and notes dialogs and waits for the pharmacy's answer
	static void submit(Main main, String dob, String note) throws InterruptedException {
		main.submit.performClick();
		answer(dob, AlertDialog.BUTTON_NEGATIVE);
		answer(note, AlertDialog.BUTTON_NEGATIVE);
		until(() -> !main.pDialog.isShowing());
	}
	
	Login login(String email, String password) throws Exception {
		Main main = startMain();
		main.myProfileButton.performClick();
		Login login = open(main, Login.class);
		type(login, R.id.loginEmail, email);
		type(login, R.id.loginPassword, password);
		login.login.performClick();
		return login;
	}
	
	static void fill(createAccount c, String email, String password) {
		type(c, R.id.cFName, "New");
		type(c, R.id.cLName, "Person");
		type(c, R.id.cEmail, email);
		type(c, R.id.cEmailConf, email);
		type(c, R.id.cPass, password);
		type(c, R.id.cPassConf, password);
	}
}
