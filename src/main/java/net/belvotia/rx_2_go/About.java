/*
 * Shows the app's name and the package manager's version name in one text view; when the package
 * can't be found, the error is logged and the text stays as the layout sets it.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

// the app's name and version
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView about = (TextView)findViewById(R.id.aboutText);
		try {
			about.setText(getString(R.string.app_name) + "\nVersion " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("About","Could not read the version", e);
		}
	}
}
