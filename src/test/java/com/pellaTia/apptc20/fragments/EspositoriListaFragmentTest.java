/*
 * Tests of event 101's exhibitors: the list by category, the floor plan, the bookcase of cards and
 * a single card. espositori starts the server, opens the event and clicks past the section's ad.
 * tapMarker opens an exhibitor on its plan and sends a tap at the plan's centre. Whether the tap
 * leads to the bookcase or straight to a card follows the exhibitor's number of cards: two for
 * MedTech Italia, one for Farmaceutica Nord.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import customViews.BookCaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J29: exhibitors by category, their floor plan, the bookcase of their cards and a card. */
@RunWith(RobolectricTestRunner.class)
public class EspositoriListaFragmentTest {

    @Test
    public void exhibitorWithSeveralCardsGoesFromThePlanToTheBookcase() throws Exception {
        AppHost host = new AppHost();
        Activity shown = espositori(host);
        List<String> texts = AppHost.visibleTexts(shown);
        // OrdinamentoEspositori "C": grouped under their categories
        assertEquals(List.of("Dispositivi medici", "MedTech Italia", "Farmaci", "Farmaceutica Nord"), texts.subList(0, 4));

        shown = tapMarker(host, "MedTech Italia");
        assertTrue(AppHost.shownFragment(shown) instanceof EspositoriBookCaseFragment);
        BookCaseView grid = shown.findViewById(R.id.espositori_bookcase_view);
        // With two cards the bookcase is shown, and the test then picks the first card.
        assertEquals(2, grid.getCount());
        // Calls performItemClick with the first child, its position and the id the adapter
        // reports, the same arguments a tap on that card passes.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        texts = AppHost.visibleTexts(host.settle());
        assertTrue(texts.toString(), texts.containsAll(List.of("Ecografo portatile", "Indirizzo", "Via Roma 1, Milano")));
    }

    @Test
    public void exhibitorWithOneCardGoesFromThePlanToTheCard() throws Exception {
        AppHost host = new AppHost();
        espositori(host);
        Activity shown = tapMarker(host, "Farmaceutica Nord");
        assertTrue(AppHost.shownFragment(shown) instanceof EspositoreDettaglioFragment);
        List<String> texts = AppHost.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("Linea cardiologica", "Stand", "B03")));
        // The card shows Stand B03, so the Telefono label is the field that is missing here.
        assertFalse(texts.contains("Telefono"));  // empty fields are left out
    }

    @Test
    public void draggingThePlanFromTheBalloonStaysOnThePlan() throws Exception {
        AppHost host = new AppHost();
        espositori(host);
        Activity shown = host.click("Farmaceutica Nord");
        View plan = shown.findViewById(R.id.planimetria);
        // The plan is drawn once onto a bitmap of its own size before the gesture, as tapMarker
        // also does.
        plan.draw(new Canvas(Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        float x = plan.getWidth() / 2f, y = plan.getHeight() / 2f;
        plan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 20 ms apart and 30 px further left each time, reach x−150. The up at t+120
        // ends a 150 px drag rather than a tap, and the plan must stay the shown fragment.
        for (int i = 1; i <= 5; i++) {
            plan.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 30 * i, y, 0));
        }
        plan.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 150, y, 0));
        assertTrue(AppHost.shownFragment(host.settle()) instanceof PlanFragment);
    }

    private static Activity espositori(AppHost host) throws Exception {
        AppHost.startServer();
        host.openEvent("101");
        host.click("Espositori");
        return host.click("Continua");  // the section's advertising comes first
    }

    /** Opens the exhibitor on its plan and taps the marker, where its balloon has opened. */
    private static Activity tapMarker(AppHost host, String espositore) throws Exception {
        Activity shown = host.click(espositore);
        assertTrue(AppHost.shownFragment(shown) instanceof PlanFragment);
        View plan = shown.findViewById(R.id.planimetria);
        plan.draw(new Canvas(Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // Drawn the same way as in the drag test before any touch.
        float x = plan.getWidth() / 2f, y = plan.getHeight() / 2f;  // the plan is centred on the marker
        // A down and an up at the same point 50 ms apart make a tap on the centre.
        plan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        plan.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return host.settle();
    }
}
