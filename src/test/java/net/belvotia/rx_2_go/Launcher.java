/*
 * Starts the app as a phone's launcher would and prints its first screen: launch() takes the
 * launch intent, brings that activity up through Robolectric and hands the window's root view to
 * print(), which walks the tree depth first.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part only. Finds the manifest's MAIN/LAUNCHER activity as a phone's
 * launcher would, starts it and prints what its screen shows. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Null when no activity declares MAIN/LAUNCHER; the next line then throws
		// NullPointerException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("Started " + launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		print(activity.getWindow().getDecorView());
	}
	
	static void print(View v) {
		if(v.getVisibility() != View.VISIBLE) return;
		if(v instanceof ViewGroup){
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
		else if(v instanceof Button || v instanceof ImageButton){
			System.out.println("[" + (v instanceof Button ? ((Button) v).getText() : v.getContentDescription()) + "]");
		}
		else if(v instanceof TextView && ((TextView) v).getText().length() > 0){
			System.out.println(((TextView) v).getText());
		}
	}
}
