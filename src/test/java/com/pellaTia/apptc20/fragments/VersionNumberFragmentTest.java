/*
 * Launches the app, taps Versione and checks that VersionNumberFragment shows the app name and a
 * version line. The expected line is built from the package manager's PackageInfo for this
 * package, so it follows whatever version the build declares.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** J44: the version screen of the app menu (CONTROLLO_VERSIONE). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VersionNumberFragmentTest {

    @Test
    public void versionItemShowsTheInstalledVersion() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity a = host.click("Versione");
        assertTrue(AppHost.shownFragment(a) instanceof VersionNumberFragment);
        PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        // For versionName 1.2 and versionCode 7, the expected text is "Versione 1.2 (7)".
        assertTrue(AppHost.visibleTexts(a).contains("Versione " + info.versionName + " (" + info.versionCode + ")"));
        assertTrue(AppHost.visibleTexts(a).contains(a.getString(R.string.app_name)));
    }
}
