/*
 * Draws a scrollable conference-style timetable: rooms from sale are columns, hours from ore are
 * rows split into half-hour cells, and each row of sessioni becomes a box placed by its room and
 * start/end times. onDraw shifts the canvas by the scroll offset mPosizione, then paints the grid,
 * the session boxes, the hour column and the room bar, so the headers cover content scrolled
 * beneath them. drawSessioni records each box's on-screen rectangle in sezioniPosizionate, and
 * onTouch uses those rectangles to turn a tap into a session id for the OnSessioneClick listener.
 * Drags move mPosizione within the content bounds. Callers must call setDati and then reset before
 * any draw or drag, because mPosizione stays null until reset. The Context must be an Activity
 * with an action bar.
 */
package com.pellaTia.apptc20.sinottico;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SinotticoView extends View implements View.OnTouchListener {
    /**
     * Sizes here are in dp and are multiplied by mDensity when used. One hour spans two
     * ALTEZZA_CELLE rows (200 dp), so each cell is half an hour.
     */
    private final int ALTEZZA_CELLE = 100;
    private final int LARGHEZZA_CELLE = 200;
    private final int LARGHEZZA_ORE = 80;
    private final int ALTEZZA_SALE = 50;
    private final int COLORE_BARRA_SALE = Color.DKGRAY;
    private final int COLORE_TXT_SALE = Color.WHITE;
    private int colorePrincipale = Color.BLUE;
    private int coloreTesti = Color.YELLOW;
    private final int COLORE_SFONDO;
    private final TextView txtVSessioni;
    private final TextView txtVSale;
    private final TextView txtVOre;
    private final TextView txtVFillSale;
    private final TextView txtVFillOre;
    private Paint mPaint, mPaintTick, mPaintRect;
    /**
     * Scroll offset in pixels, added to content coordinates. Drag clamping keeps it at or below
     * zero on both axes while the content is larger than the screen.
     */
    private Vettore2D mPosizione;
    private final float mDensity;
    private SimpleTouchHelper mTouchHelper;
    /**
     * Maps a session id to {left, top, right, bottom} in view coordinates, as of the most recent
     * drawSessioni pass. getSessione hit-tests against it.
     */
    private HashMap<String, int[]> sezioniPosizionate;
    private float screenHeight, screenWidth;
    private OnSessioneClick mOnSessioneClick;
    private ArrayList<String> sale;
    private int[] ore;
    /**
     * Each row holds id, HTML title, start "H:MM", end "H:MM", room name (must match an entry of
     * sale) and a flag string, at indices 0 to 5.
     */
    private ArrayList<String[]> sessioni;

    public SinotticoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        COLORE_SFONDO = getContext().getResources().getColor(android.R.color.background_light);

        mPaint = new Paint();
        mPaintTick = new Paint();
        mPaintRect = new Paint();
        mPaintRect.setColor(Color.BLUE);
        mPaintRect.setStyle(Paint.Style.FILL);

        mDensity = getContext().getResources().getDisplayMetrics().density;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        mPaint.setStrokeWidth(mDensity);
        mPaintTick.setStrokeWidth(2 * mDensity);

        //Per l'analisi del tocco
        mTouchHelper = new SimpleTouchHelper(mDensity);
        //HashMap con le posizioni delle sezioni
        sezioniPosizionate = new HashMap<String, int[]>();

        // These TextViews serve as stamps: they are laid out by hand and drawn straight onto the
        // canvas, never added to a view hierarchy.
        txtVSessioni = new TextView(getContext());
        txtVSessioni.setBackgroundResource(R.drawable.rounded_corners);
        // mutate() gives this TextView its own copy of the drawable state, so recolouring it
        // leaves other users of the same resource untouched.
        GradientDrawable shape = (GradientDrawable) txtVSessioni.getBackground().mutate();
        shape.setStroke((int) (1 * mDensity), coloreTesti);
        shape.setColor(colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);
        txtVSessioni.setTextSize(18);

        txtVSale = new TextView(getContext());
        txtVSale.setLayoutParams(new ViewGroup.LayoutParams(
                (int) mDensity * LARGHEZZA_CELLE, (int) mDensity * ALTEZZA_SALE));
        // The cast applies to mDensity alone, so at a density of 2.625 the size becomes 2 × 200 =
        // 400 px rather than 525.
        txtVSale.layout(0, 0, (int) mDensity * LARGHEZZA_CELLE, (int) mDensity * ALTEZZA_SALE);
        txtVSale.setGravity(Gravity.CENTER);
        txtVSale.setTextSize(18);
        txtVSale.setTextColor(COLORE_TXT_SALE);
        txtVSale.setBackgroundColor(COLORE_BARRA_SALE);

        txtVOre = new TextView(getContext());
        txtVOre.setLayoutParams(new ViewGroup.LayoutParams(
                (int) mDensity * LARGHEZZA_ORE, (int) mDensity * 2 * ALTEZZA_CELLE));
        txtVOre.layout(0, 0, (int) mDensity * LARGHEZZA_ORE, (int) mDensity * 2 * ALTEZZA_CELLE);
        txtVOre.setTextSize(18);
        txtVOre.setBackgroundColor(COLORE_SFONDO);

        txtVFillSale = new TextView(getContext());
        txtVFillSale.setLayoutParams(new ViewGroup.LayoutParams(
                (int) mDensity * LARGHEZZA_ORE, (int) mDensity * ALTEZZA_SALE));
        txtVFillSale.layout(0, 0, (int) mDensity * LARGHEZZA_ORE, (int) mDensity * ALTEZZA_SALE);
        txtVFillSale.setGravity(Gravity.CENTER);
        txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE);

        txtVFillOre = new TextView(getContext());
        txtVFillOre.setLayoutParams(new ViewGroup.LayoutParams(
                (int) mDensity * LARGHEZZA_ORE, (int) mDensity * 85));
        txtVFillOre.layout(0, 0, (int) mDensity * LARGHEZZA_ORE, (int) mDensity * 85);
        txtVFillOre.setGravity(Gravity.CENTER);
        txtVFillOre.setBackgroundColor(COLORE_SFONDO);

        setOnTouchListener(this);
    }

    /**
     * A null argument keeps that colour unchanged. Both colours are then reapplied to the session
     * box's stroke, fill and text.
     */
    public void setColori(Integer colore, Integer testi) {
        if (colore != null)
            colorePrincipale = colore;
        if (testi != null)
            coloreTesti = testi;
        GradientDrawable shape = (GradientDrawable) txtVSessioni.getBackground().mutate();
        shape.setStroke((int) (1 * mDensity), coloreTesti);
        shape.setColor(colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);
    }

    public void setOnSessioneClick(OnSessioneClick mOnSessioneClick) {
        this.mOnSessioneClick = mOnSessioneClick;
    }

    /**
     * Only stores the references and does not redraw. Call reset() afterwards, which sets the
     * offset onDraw needs and invalidates the view.
     */
    public void setDati(ArrayList<String> sale, int[] ore, ArrayList<String[]> sessioni) {
        this.sale = sale;
        this.ore = ore;
        this.sessioni = sessioni;
    }

    public void reset() {
        mPosizione = new Vettore2D(0, 0);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(COLORE_SFONDO);
        if (sale != null) {
            // From here on, everything is drawn in content coordinates. The helpers undo part of
            // this shift to keep the headers pinned.
            canvas.translate(mPosizione.getX(), mPosizione.getY());
            drawGrid(canvas);
            if (sessioni.size() > 0)
                drawSessioni(canvas);
            drawOre(canvas);
            drawSale(canvas);
        }

    }

    private void drawGrid(Canvas canvas) {
        for (int i = 0; i < sale.size(); i++) {
            // The vertical divider after room i sits at 80 + 200(i+1) dp. Its ends are clipped to
            // whichever is shorter: the grid height or one screen below the visible room bar.
            canvas.drawLine(mDensity * (LARGHEZZA_ORE + LARGHEZZA_CELLE * i + LARGHEZZA_CELLE),
                    mDensity * ALTEZZA_SALE - mPosizione.getY(),
                    mDensity * (LARGHEZZA_ORE + LARGHEZZA_CELLE * i + LARGHEZZA_CELLE),
                    Math.min((ore.length * 2 * ALTEZZA_CELLE + ALTEZZA_SALE + ALTEZZA_CELLE) * mDensity,
                            mDensity * ALTEZZA_SALE - mPosizione.getY() + screenHeight), mPaintTick);
        }
        // Draws 2·n+1 horizontal lines at 150 + 100·j dp. Even j marks a whole hour with the
        // thicker paint and odd j marks a half hour. With n = 3 hours there are 7 lines, ending at
        // 750 dp.
        for (int j = 0; j < ore.length * 2 + 1; j++) {
            canvas.drawLine(mDensity * LARGHEZZA_ORE - mPosizione.getX(),
                    mDensity * (ALTEZZA_SALE + ALTEZZA_CELLE + ALTEZZA_CELLE * j),
                    Math.min(mDensity * LARGHEZZA_ORE + sale.size() * LARGHEZZA_CELLE * mDensity, mDensity * LARGHEZZA_ORE - mPosizione.getX() + screenWidth),
                    mDensity * (ALTEZZA_SALE + ALTEZZA_CELLE + ALTEZZA_CELLE * j),
                    j % 2 == 1 ? mPaint : mPaintTick);
        }
    }

    private void drawSale(Canvas canvas) {
        canvas.save();
        // Cancelling the vertical scroll keeps the room bar at the top while it still follows
        // horizontal scrolling.
        canvas.translate(0, -mPosizione.getY());
        txtVFillSale.draw(canvas);
        canvas.translate((int) mDensity * LARGHEZZA_ORE, 0);
        for (String sala : sale) {
            txtVSale.setText(Html.fromHtml(sala).toString());
            txtVSale.draw(canvas);
            canvas.translate((int) mDensity * LARGHEZZA_CELLE, 0);
        }
        canvas.restore();
    }

    private void drawOre(Canvas canvas) {
        canvas.save();
        // Cancelling the horizontal scroll pins the hour column to the left edge, just under the
        // room bar.
        canvas.translate(-mPosizione.getX(), (int) mDensity * ALTEZZA_SALE);
        // sfondo per riempire buco
        txtVFillOre.draw(canvas);
        // After the 85 dp filler, the first label box starts at 135 dp, 15 dp above the first hour
        // line at 150 dp. Each following box is one hour (200 dp) tall.
        canvas.translate(0, (int) mDensity * 85);
        for (int i = 0; i < ore.length; i++) {
            txtVOre.setText(Integer.toString(ore[i]) + ":00");
            txtVOre.draw(canvas);
            canvas.translate(0, (int) mDensity * 2 * ALTEZZA_CELLE);
        }
        // One extra blank box paints the background below the last hour label.
        txtVOre.setText(" ");
        txtVOre.draw(canvas);
        canvas.restore();
    }

    private void drawSessioni(Canvas canvas) {
        for (String[] sessione : sessioni) {
            // The column comes from the position of sessione[4] in sale. A room name missing from
            // sale gives indexOf −1, which puts x1 at 80 − 200 = −120 dp.
            int x1 = (int) mDensity * LARGHEZZA_ORE
                    + (int) (mDensity * (sale.indexOf(sessione[4]) * LARGHEZZA_CELLE));
            int x2 = (int) (x1 + LARGHEZZA_CELLE * mDensity);
            String[] s1 = sessione[2].split(":");
            int h1 = Integer.parseInt(s1[0]);
            int m1 = Integer.parseInt(s1[1]);
            // For example, with ore[0] = 8 a start of 9:30 gives ((9 − 8 + 0.5)·200 + 50 +
            // 30/30·100) = 450 dp. Only ore[0] enters the formula, so the labels match the boxes
            // when ore holds consecutive hours.
            int y1 = (int) (((h1 - ore[0] + 0.5) * 2 * ALTEZZA_CELLE + ALTEZZA_SALE
                    + m1 / 30.0F * ALTEZZA_CELLE) * mDensity);

            String[] s2 = sessione[3].split(":");
            int h2 = Integer.parseInt(s2[0]);
            int m2 = Integer.parseInt(s2[1]);
            int y2 = (int) (((h2 - ore[0] + 0.5) * 2 * ALTEZZA_CELLE + ALTEZZA_SALE
                    + m2 / 30.0F * ALTEZZA_CELLE) * mDensity);

            if (x1 > mPosizione.getX() || x2 < mPosizione.getX() + screenWidth) {
                if (y1 > mPosizione.getY() || y2 < mPosizione.getY() + screenHeight) {
                    canvas.save();
                    canvas.translate(x1, y1);
                    txtVSessioni.setLayoutParams(new ViewGroup.LayoutParams(x2 - x1, y2 - y1));
                    // layout() sets the stamp's size to the box, so getHeight() below returns y2 −
                    // y1.
                    txtVSessioni.layout(x1, y1, x2, y2);
                    // setta icona (1 primo carattere per easy,
                    // 1 ultimo carattere per abstract)
                    if (sessione[5].startsWith("1")) {
                        // The top icon comes from the flag string: '1' at both ends gives
                        // easyabstract, only the first gives easyrec, only the last gives
                        // abstract, and neither gives no icon.
                        if (sessione[5].endsWith("1"))
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyabstract,
                                    0, 0);
                        else
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyrec, 0,
                                    0);
                    } else {
                        if (sessione[5].endsWith("1"))
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_abstract, 0, 0);
                        else
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    // imposta i Lines
                    float remHeight = txtVSessioni.getHeight(); // Lines rimanenti
                    // The lines that fit equal the box height minus the icon's height, divided by
                    // the line height. For example, 400 px − 64 px over 48 px gives 7 lines, and
                    // any text beyond that is cut with an ellipsis.
                    remHeight -= txtVSessioni.getCompoundDrawables()[1] != null ? txtVSessioni.getCompoundDrawables()[1]
                            .getIntrinsicHeight() : 0;
                    remHeight /= txtVSessioni.getLineHeight();
                    txtVSessioni.setMaxLines((int) remHeight);
                    txtVSessioni.setEllipsize(TextUtils.TruncateAt.END);
                    txtVSessioni.setText(Html.fromHtml(sessione[1]));
                    txtVSessioni.draw(canvas);
                }
            }
            // Adding the negative scroll offset converts the content rectangle into view
            // coordinates, matching the touch coordinates later passed to getSessione.
            int[] posizioni = {(int) (x1 + mPosizione.getX()), (int) (y1 + mPosizione.getY()),
                    (int) (x2 + mPosizione.getX()), (int) (y2 + mPosizione.getY())};
            // A repeated id overwrites the earlier rectangle, so only the last box drawn for that
            // id can be tapped.
            sezioniPosizionate.put(sessione[0], posizioni);
            canvas.restore();

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.w("MOVE", "Evento: " + event.toString());
        mTouchHelper.processaEvento(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap is acted on only at ACTION_UP, when the helper judged the gesture a click. The
            // flag is cleared at once so the next gesture starts fresh.
            if (mTouchHelper.wasClick()) {
                String sessione = getSessione(new Vettore2D(event.getX(0), event.getY(0)));
                mTouchHelper.setClick(false);
                if (mOnSessioneClick != null && sessione != null)
                    mOnSessioneClick.onSessioneClick(sessione);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The finger's movement is added to the offset and then clamped. If the content is
            // narrower than the screen, the lower bound is positive; because it is applied last,
            // the offset ends at that positive value.
            Vettore2D delta = mTouchHelper.deltaMovimento(0);
            this.mPosizione.aggiungi(delta);
            if (mPosizione.getX() > 0)
                mPosizione.set(0, mPosizione.getY());
            if (mPosizione.getY() > 0)
                mPosizione.set(mPosizione.getX(), 0);
            // Lowest x keeps the grid's right edge at the screen edge. For example, at density 2
            // with 5 rooms the content is (80 + 1000)·2 = 2160 px, so on a 1080 px screen the
            // bound is −1080.
            if (mPosizione.getX() < -(LARGHEZZA_ORE * mDensity + sale.size() * LARGHEZZA_CELLE
                    * mDensity) + screenWidth)
                mPosizione.set(-(LARGHEZZA_ORE * mDensity + sale.size() * LARGHEZZA_CELLE
                        * mDensity) + screenWidth, mPosizione.getY());
            // The grid is (200·n + 150) dp tall. The visible height removes the action bar and
            // status bar from the screen height, so the last row can scroll fully into view.
            if (mPosizione.getY() < -((ore.length * 2 * ALTEZZA_CELLE + ALTEZZA_SALE + ALTEZZA_CELLE)
                    * mDensity) + this.screenHeight - ((Activity) getContext()).getActionBar().getHeight()
                    - getStatusBarHeight())
                mPosizione.set(mPosizione.getX(),
                        -((ore.length * 2 * ALTEZZA_CELLE + ALTEZZA_SALE + ALTEZZA_CELLE) * mDensity)
                        + screenHeight - ((Activity) getContext()).getActionBar().getHeight()
                        - getStatusBarHeight());
            invalidate();
        }
        return true;

    }

    /**
     * Returns the id of the first stored rectangle that strictly contains the point, or null if
     * none does. Points on an edge never match, and HashMap order decides among overlapping boxes.
     */
    private String getSessione(Vettore2D posizione) {
        int x = (int) posizione.getX();
        int y = (int) posizione.getY();
        for (Map.Entry<String, int[]> sezione : sezioniPosizionate.entrySet()) {
            int[] p = sezione.getValue();
            if (p[0] < x && p[1] < y && p[2] > x && p[3] > y) {
                Log.w("SESSIONE", "trovata la sessione" + sezione.getKey());
                return sezione.getKey();
            }
        }
        Log.w("SESSIONE", "non trovata la sessione");
        return null;
    }

    /**
     * Uses the top of the window's visible display frame as the status bar height.
     */
    public int getStatusBarHeight() {
        Rect rectgle = new Rect();
        Window window = ((Activity) getContext()).getWindow();
        window.getDecorView()
                .getWindowVisibleDisplayFrame(rectgle);
        return rectgle.top;
    }

    /**
     * Called with the tapped session's id, which is sessione[0].
     */
    public interface OnSessioneClick {
        void onSessioneClick(String id);
    }
}
