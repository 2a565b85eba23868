/*
 * Base activity that, on creation, compares the display name of the device language with the one
 * saved in shared preferences and, when they differ, deletes the app's files directory and empties
 * the locally stored news table before saving the new name. It also offers analytics logging into
 * the local database and a static helper that hides the soft keyboard.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.io.File;
import java.util.Locale;

public class TecnoConferenceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manageDeviceLanguage();
	}

	private void manageDeviceLanguage() {
		Locale locale = Locale.getDefault();
		String currentLang = locale.getDisplayLanguage();
		SharedPreferences sp = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// On first run nothing is saved, so the current language is the default, the comparison
		// matches and nothing is wiped.
		String lastLang = sp.getString("deviceLanguage", currentLang);
		if (!lastLang.equals(currentLang)) {
			File filesDir = new File(getFilesDir().getAbsolutePath());
			deleteRecursive(filesDir);
			reloadNews(); // news are stored locally in a db
		}
		// The name is written on every start, so the wipe happens once per change.
		ed.putString("deviceLanguage", currentLang).commit();
	}

	private void reloadNews() {
		NewsBean nb = new NewsBean();
		TCDBHelper.getInstance(this).deleteRows(nb.getTableName(), null, null);
	}

	public void logEvent(String label, String category, String action) {
		// Events logged without a value record 0.
		logEvent(label, category, action, 0);
	}

	public void logEvent(String label, String category, String action, int value) {
		// Any failure while storing is only printed, so logging never interrupts the caller.
		try {
			Log.d("LOG_EVENT", "label: " + label + "; category: "
					+ category + "; action: " + action + "; value: " + String.valueOf(value));

			AnalyticsBean ab = new AnalyticsBean(label, category, action, value);
			TCDBHelper.getInstance(this).insertInTable(ab);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Children are removed before their directory, because a directory must be empty to be
	 * deleted; the starting directory itself is deleted too.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
	
	public static void hideKeyboard(Activity activity) {
		// Check if no view has focus:
	    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
	    View view = activity.getCurrentFocus();
	    // With no focused view, a new unattached View is used so the call still has a view to
	    // pass.
	    if(view == null)
	    	view = new View(activity);
	    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

}
