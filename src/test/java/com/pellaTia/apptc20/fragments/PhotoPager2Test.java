/*
 * Walks event 101 through Documenti to the "Foto della giornata" roll and checks that the pager's
 * title tracks its page as "n di N". It then presses the toolbar's share item twice. The first
 * press, without the storage permission, must request it with code 123, and a fed-back denial must
 * toast "Permission Denied". After the permission is granted through the application shadow, the
 * second press runs inside DocumentiCategorieTest.avvioEsterno so the started intent can be
 * captured.
 */
package com.pellaTia.apptc20.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toolbar;

import androidx.viewpager.widget.ViewPager;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J18: the photo viewer and its share button. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPager2Test {

    /**
     * A roll opens on its first photo with "n di N" in the title, following the swipes; share asks
     * for the storage permission: refused it says so, granted it sends the photo.
     */
    @Test
    public void rollPagesCountInTheTitleAndShareNeedsTheStoragePermission() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("Documenti");
        host.click("Foto (1)");
        Activity event = host.click("Foto della giornata");
        assertEquals("1 di 2", event.getActionBar().getTitle().toString());
        ((ViewPager) event.findViewById(R.id.photo_container)).setCurrentItem(1);
        assertEquals("2 di 2", event.getActionBar().getTitle().toString());

        condividi(host, event);
        // 123 is the code the share action requests with; the same code is fed back below so the
        // result reaches the share handling.
        assertEquals(123, shadowOf(event).getLastRequestedPermission().requestCode);
        event.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        // Granting at application level means the next share press finds the permission already
        // held and sends straight away.
        shadowOf(event.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Toolbar barra = event.findViewById(R.id.my_toolbar);
        // The captured intent must be a send carrying the photo as its stream extra.
        Intent invio = DocumentiCategorieTest.avvioEsterno(() -> barra.getMenu().performIdentifierAction(R.id.menu_item_share, 0));
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertNotNull(invio.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Presses the share item through the toolbar's menu, then settles; it is used for the press
     * that only asks for the permission and starts no activity.
     */
    private static void condividi(AppHost host, Activity event) throws Exception {
        Toolbar barra = event.findViewById(R.id.my_toolbar);
        barra.getMenu().performIdentifierAction(R.id.menu_item_share, 0);
        host.settle();
    }
}
