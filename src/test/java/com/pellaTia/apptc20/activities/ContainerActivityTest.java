/*
 * Opens events through AppHost.openEvent and checks the two menu layouts of ContainerActivity: a
 * left drawer for event 102 and a SlidingUpPanel with a bottom bar for event 101. The helpers open
 * the drawer without animation, read the Sezione names from its adapter, and send a down/up tap at
 * a chosen height. A plain launch of ContainerActivity gives the drawer without the trailing back
 * entry. With the server stopped, the launch ends in an error dialog that closes the event.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the event container with its two menus (drawer, sliding bottom panel) and the event colours. */
@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {

    /** Event 102 uses the drawer: it opens on its first entry, Home, coloured with the event's colours. */
    @Test
    public void drawerEventOpensHomeInTheEventColoursAndRoutesEntries() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        Activity event = host.openEvent("102");
        assertTrue(AppHost.shownFragment(event) instanceof HomeFragment);
        ColorDrawable toolbar = (ColorDrawable) event.findViewById(R.id.my_toolbar).getBackground();
        // The toolbar background is a ColorDrawable carrying the event's main colour, and drawer
        // row titles take its second colour; both are compared as parsed colour ints.
        assertEquals(Color.parseColor("#D4AC0D"), toolbar.getColor());

        View riga = apriDrawer(host).getListView().getChildAt(0);
        assertEquals(Color.parseColor("#145A32"), ((TextView) riga.findViewById(R.id.menu_multi_list_item_title)).getCurrentTextColor());
        assertTrue(AppHost.shownFragment(host.click("Luoghi")) instanceof LuoghiListaFragment);

        ListView voci = apriDrawer(host).getListView();
        // Moves the list to its last entry and settles, so that row is laid out and click can find
        // it by text; the click finishes the container, so settle returns null.
        voci.setSelection(voci.getCount() - 1);
        host.settle();
        assertNull(host.click("Tutti gli eventi"));
    }

    /**
     * The drawer lists the top-level entries of the menu file in its order; "back to all events"
     * only for an event opened from the multi-event app.
     */
    @Test
    public void drawerEntriesComeFromTheMenuFile() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("102");
        List<String> voci = Arrays.asList("Home", "Programma", "Programma classico", "Informazioni", "Luoghi",
                "Documenti", "News", "Iscrizioni", "Badge");
        List<String> conIndietro = new ArrayList<>(voci);
        conIndietro.add("Tutti gli eventi");
        assertEquals(conIndietro, titoli(apriDrawer(host)));

        AppHost diretto = new AppHost();
        // A plain intent with no extras, unlike openEvent, yields the same entries without the
        // trailing back entry.
        diretto.launch(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class));
        assertEquals(voci, titoli(apriDrawer(diretto)));
    }

    /**
     * Event 101 uses the bottom panel: it starts expanded over an empty screen; a choice collapses
     * it and shows the bar; Back expands it again before a second Back leaves; a tap on the
     * collapsed bar expands it.
     */
    @Test
    public void bottomPanelCollapsesOnChoiceAndExpandsOnBackOrTap() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        ContainerActivity event = (ContainerActivity) host.openEvent("101");
        SlidingUpPanel panel = event.getSlidingUpPanel();
        View bar = event.findViewById(R.id.bottom_bar);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        // Before any choice the container holds no fragment, so shownFragment returns null.
        assertNull(AppHost.shownFragment(event));

        host.click("Luoghi");
        assertTrue(AppHost.shownFragment(event) instanceof LuoghiListaFragment);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Called on the activity directly; with the panel collapsed it expands the panel and hides
        // the bar instead of leaving.
        event.onBackPressed();
        host.settle();
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        assertEquals(View.GONE, bar.getVisibility());

        host.click("Home");
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        // Taps the middle of the bar, measured up from the panel's bottom edge: with a 1000 px
        // panel and a 100 px bar, the tap lands at y = 950.
        tocca(panel, panel.getHeight() - bar.getHeight() / 2f);
        host.settle();
        assertEquals(PanelState.EXPANDED, panel.getPanelState());

        event.onBackPressed();
        assertNull(host.settle());
    }

    /** Without the event's ads (no server, nothing cached) the event cannot start: OK on the error closes it. */
    @Test
    public void failedAdsDownloadShowsTheErrorThatClosesTheEvent() throws Exception {
        // This test leaves the server stopped; the other tests in this class start it themselves.
        AppHost.stopServer();
        AppHost host = new AppHost();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errore_download),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(host.settle());
    }

    private static ListFragment apriDrawer(AppHost host) throws Exception {
        Activity a = host.current();
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        host.settle();
        // The activity is re-read from host.current() on each call, so the helper still works
        // after a click has moved to another screen.
        return (ListFragment) a.getFragmentManager().findFragmentById(R.id.left_drawer);
    }

    private static List<String> titoli(ListFragment menu) {
        List<String> titoli = new ArrayList<>();
        ListAdapter adapter = menu.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to Sezione; an item of any other type would throw
            // ClassCastException.
            titoli.add(((Sezione) adapter.getItem(i)).getNomeSezione());
        }
        return titoli;
    }

    private static void tocca(View v, float y) {
        long t = SystemClock.uptimeMillis();
        // The up event is stamped 50 ms after the down at the same point, a short press that the
        // panel can take as a tap rather than a drag.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
    }
}
