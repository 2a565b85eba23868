/*
 * Draws a scrollable, pinch-zoomable timetable on a canvas: one column per entry of sale, hour
 * rows down the left side, and each entry of sessioni as a box placed by its column name and its
 * start and end times. setDati must run before anything is drawn. It derives the hour range, the
 * starting zoom and the minimum zoom, then reset clears the pan offset and requests a redraw.
 * onDraw scales the canvas, shifts it by mPosizione and paints grid, sessions, hour labels and
 * column headers; onTouchEvent pans mPosizione and ScaleListener changes mScaleFactor. Each
 * session box drawn is recorded in sezioniPosizionate, so a short tap can be mapped back to its id
 * and passed to the OnSessioneClick listener.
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
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TouchEventView extends View {
    /**
     * Longest press, in milliseconds, that still counts as a tap when the finger is lifted.
     */
    private static final int MAX_CLICK_DURATION = 300;

    /**
     * Sizes are in dp and are multiplied by mDensity where drawn. A half-hour row is ALTEZZA_CELLE
     * high, so one hour spans two rows, which equals LARGHEZZA_CELLE (200); drawOre and
     * drawSessioni use that value as the hour height.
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
    private final int COLORE_TXT_ORE;

    private long momentoClick;
    private float xPrecedente, yPrecedente;
    private float mScaleFactor = 1;
    private float minScaleFactor;
    private boolean disegnaMezzoraIniziale = false;

    private ArrayList<String> sale;
    /**
     * Each array is read by index: 0 is the id returned on tap, 1 HTML text, 2 and 3 start and end
     * times, 4 the column name matched against sale, 5 a flag string whose first and last
     * characters pick the icon, and 6 an optional comma-separated list of colours.
     */
    private ArrayList<String[]> sessioni;
    /**
     * Rectangles {left, top, right, bottom}, unscaled but including the pan offset, for the
     * sessions drawn in the latest frame, keyed by session id.
     */
    private HashMap<String, int[]> sezioniPosizionate;
    /**
     * Whole hours shown, from the start hour to the end hour inclusive, filled by setDati.
     */
    private int[] ore;

    private ScaleGestureDetector mScaleDetector;
    /**
     * Pan offset applied after scaling; onTouchEvent keeps both coordinates at or below zero.
     */
    private Vettore2D mPosizione;
    private Vettore2D posizioneClick;
    private Paint mPaint;
    private Paint mPaintRect;
    private Paint mPaintTick;

    private final float mDensity;

    private float MAX_CLICK_DISTANCE;
    private float screenHeight;
    private float screenWidth;

    /**
     * These views are never added to a parent, so each gets its size from a manual layout() call
     * before draw(). The same instance is refilled for every label or box it paints.
     */
    private final TextView txtVSessioni;
    private final TextView txtVSale;
    private final TextView txtVOre;
    private final TextView txtVFillSale;
    private final TextView txtVFillOre;
    private final LinearLayout tagLayout;

    public interface OnSessioneClick {
        void onSessioneClick(String id_sessione);
    }

    private OnSessioneClick mOnSessioneClick;

    public TouchEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        COLORE_SFONDO = getContext().getResources().getColor(android.R.color.background_light);
        COLORE_TXT_ORE = getContext().getResources().getColor(R.color.neretto);

        mPaint = new Paint();
        mPaintTick = new Paint();
        mPaintRect = new Paint();

        mPaintRect.setColor(Color.BLUE);
        mPaintRect.setStyle(Paint.Style.FILL);

        mDensity = getContext().getResources().getDisplayMetrics().density;

        // Tap tolerance of 20 dp converted to pixels, e.g. 40 px at density 2.
        MAX_CLICK_DISTANCE = 20 * mDensity;

        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        mPaint.setStrokeWidth(1 * mDensity);
        mPaintTick.setStrokeWidth(2 * mDensity);
        sezioniPosizionate = new HashMap<>();

        // Preparativi per la SESSIONI
        txtVSessioni = new TextView(getContext());
        txtVSessioni.setBackgroundResource(R.drawable.rectangle);
        // mutate() gives this view its own drawable state, so changing stroke and fill does not
        // alter other uses of the same resource; setColori repeats the same change.
        GradientDrawable gd = (GradientDrawable) txtVSessioni.getBackground().mutate();
        gd.setStroke((int) (1 * mDensity), coloreTesti);
        gd.setColor(colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);
        txtVSessioni.setTextSize(18F);

        // PREPARATIVI PER TXTV_SALE
        txtVSale = new TextView(getContext());
        txtVSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_CELLE * mDensity), (int) (ALTEZZA_SALE * mDensity)));
        txtVSale.layout(0, 0, (int) (LARGHEZZA_CELLE * mDensity), (int) (ALTEZZA_SALE * mDensity));
        txtVSale.setGravity(Gravity.CENTER);
        txtVSale.setTextSize(18F);
        txtVSale.setTextColor(COLORE_TXT_SALE);
        txtVSale.setBackgroundColor(COLORE_BARRA_SALE);

        // PREPARATIVI PER TXTV_ORE
        txtVOre = new TextView(getContext());
        // Each hour label is LARGHEZZA_CELLE tall, one hour's height, so consecutive labels stack
        // one per hour.
        txtVOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE * mDensity), (int) (LARGHEZZA_CELLE * mDensity)));
        txtVOre.layout(0, 0, (int) (LARGHEZZA_ORE * mDensity), (int) (LARGHEZZA_CELLE * mDensity));
        txtVOre.setTextSize(18F);
        txtVOre.setBackgroundColor(COLORE_SFONDO);

        // PREPARATIVI PER TXTV_FILL_SALE
        txtVFillSale = new TextView(getContext());
        txtVFillSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_SALE * mDensity)));
        txtVFillSale.layout(0, 0, (int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_SALE * mDensity));
        txtVFillSale.setGravity(Gravity.CENTER);
        txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE);

        // PREPARATIVI PER TXTV_FILL_ORE
        txtVFillOre = new TextView(getContext());
        // Half-hour-high blank block, drawn by drawOre as the extra row before the first hour.
        txtVFillOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE * mDensity), (int) (LARGHEZZA_CELLE * mDensity / 2)));
        txtVFillOre.layout(0, 0, (int) (LARGHEZZA_ORE * mDensity), (int) (LARGHEZZA_CELLE * mDensity / 2));
        txtVFillOre.setGravity(Gravity.CENTER);
        txtVFillOre.setBackgroundColor(COLORE_SFONDO);

        // PREPARATIVI PER LINEARLAYOUT DEI TAG
        tagLayout = new LinearLayout(getContext());
        tagLayout.setBackgroundColor(Color.BLUE);
        tagLayout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A null argument leaves that colour unchanged; the resulting colours are applied at once to
     * the session box's stroke, fill and text.
     */
    public void setColori(Integer colorePrincipale, Integer coloreTesti) {
        if (colorePrincipale != null) this.colorePrincipale = colorePrincipale;
        if (coloreTesti != null) this.coloreTesti = coloreTesti;
        GradientDrawable gd = (GradientDrawable) txtVSessioni.getBackground().mutate();
        gd.setStroke((int) (1 * mDensity), this.coloreTesti);
        gd.setColor(this.colorePrincipale);
        txtVSessioni.setTextColor(this.coloreTesti);
    }

    /**
     * True once setDati has stored both lists; onDraw itself only checks sale before drawing.
     */
    public boolean isDatiSetted() {
        return this.sessioni != null && this.sale != null;
    }

    /*
     * prende i dati come devono essere utilizzati all'interno del sinottico
     */
    public void setDati(ArrayList<String> sale, String oraInizio, String oraFine, ArrayList<String[]> sessioni) {
        this.sale = sale;
        this.sessioni = sessioni;
        String[] inizio = oraInizio.split(":");
        String[] fine = oraFine.split(":");
        int hinizio = ora24(oraInizio, Integer.parseInt(inizio[0]));
        int minutiInizio = Integer.parseInt(inizio[1].replace(" AM", "").replace(" PM", ""));
        int hfine = ora24(oraFine, Integer.parseInt(fine[0]));
        int minutiFine = Integer.parseInt(fine[1].replace(" AM", "").replace(" PM", ""));
        // When the range starts exactly on the hour, an extra half-hour row is added above the
        // first hour, and every session is shifted down by half an hour.
        if (minutiInizio == 0) this.disegnaMezzoraIniziale = true;
        else this.disegnaMezzoraIniziale = false;
        // Example: "9:00" and "6:45 PM" give hinizio 9 and hfine 18, which becomes 19 because 45 >
        // 30, so ore holds 9 to 19, eleven entries.
        if (minutiFine > 30) {
            hfine++;
        }
        int[] h = new int[hfine - hinizio + 1];
        for (int i = 0; i < h.length; i++) {
            h[i] = i + hinizio;
        }
        this.ore = h;

        // The initial zoom shows about three columns across the screen width.
        setMScaleFactor(3);

        //LARGHEZZA TABELLA = LARGHEZZA_ORE + numeroSale*LARGHEZZA_CELLE
        //ALTEZZA TABELLA = ALTEZZA_SALE + (numeroOre*2+3)*ALTEZZA_CELLE
        float largTotale = this.sale.size() * LARGHEZZA_CELLE;
        float altTotale = (this.ore.length * 2 + 3) * ALTEZZA_CELLE + ALTEZZA_SALE;

        // minScaleFactor is the zoom at which the whole table, hour column included, fits both the
        // screen width and height; ScaleListener uses it as the lower bound.
        minScaleFactor = Math.min(screenWidth / (largTotale * mDensity + LARGHEZZA_ORE * mDensity),
                screenHeight / (altTotale * mDensity));
        reset();
    }

    /**
     * The suffix is read from the raw string: "1:30 PM" with 1 gives 13, "12:15 AM" with 12 gives
     * 0, and "12:15 PM" stays 12. Times without a suffix are returned unchanged.
     */
    private int ora24(String orario, int ora) {
        if (orario.contains(" PM") && ora < 12) return ora + 12;
        if (orario.contains(" AM") && ora == 12) return 0;
        return ora;
    }

    /**
     * Fits numeroSale columns plus half of the next one, and the hour column, into the screen
     * width, or all columns when there are no more than numeroSale. Example: five columns,
     * numeroSale 3, density 3 gives (3.5*200 + 80)*3 = 2340 px, so a 1080 px screen zooms to about
     * 0.46.
     */
    public void setMScaleFactor(int numeroSale) {
        float largTotale;
        if (this.sale.size() <= numeroSale)
            largTotale = this.sale.size() * LARGHEZZA_CELLE * mDensity + LARGHEZZA_ORE * mDensity;
        else largTotale = (numeroSale + 0.5F) * LARGHEZZA_CELLE * mDensity + LARGHEZZA_ORE * mDensity;
        mScaleFactor = screenWidth / (largTotale);
    }

    public void setOnSessioneClick(OnSessioneClick mOnSessioneClick) {
        this.mOnSessioneClick = mOnSessioneClick;
    }

    /**
     * The cast requires the context to be an Activity. Posting through runOnUiThread lets callers
     * on other threads trigger the redraw.
     */
    public void reset() {
        this.mPosizione = new Vettore2D(0, 0);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Because scaling comes before the translate, mPosizione and every coordinate drawn
        // afterward are in unscaled units.
        canvas.scale(mScaleFactor, mScaleFactor);
        canvas.drawColor(COLORE_SFONDO);

        if (mPosizione != null) Log.d("POSIZIONE SCHERMATA", "X: " + Float.toString(mPosizione.getX()) + " Y: " + Float.toString(mPosizione.getY()));

        // Until setDati has run, only the background is drawn. Hour labels and column headers come
        // last so they cover grid and sessions scrolled under them.
        if (sale != null) {
            canvas.translate(mPosizione.getX(), mPosizione.getY());
            drawGrid(canvas);
            if (sessioni.size() > 0) drawSessioni(canvas);
            drawOre(canvas);
            drawSale(canvas);
        }
    }

    /*
     * disegna la griglia del sinottico
     */
    private void drawGrid(Canvas canvas) {
        // traccio le linee verticali tra le sale
        for (int i = 0; i < this.sale.size(); i++) {
            // Draws a line at the right edge of each column. Subtracting the vertical pan from the
            // top makes the line always start just below the header bar on screen.
            canvas.drawLine((LARGHEZZA_ORE + (i + 1) * LARGHEZZA_CELLE) * mDensity, ALTEZZA_SALE * mDensity - mPosizione.getY(), (LARGHEZZA_ORE + (i + 1) * LARGHEZZA_CELLE) * mDensity, (this.ore.length * 2 * ALTEZZA_CELLE + ALTEZZA_SALE + ALTEZZA_CELLE) * mDensity, mPaintTick);
        }

        // Draws one line per half-hour boundary, starting one row below the header. The paint
        // alternates between the 2 dp and 1 dp strokes, with the phase flipped by
        // disegnaMezzoraIniziale.
        for (int i = 0; i < this.ore.length * 2 + (disegnaMezzoraIniziale ? 1 : 0); i++) {
            canvas.drawLine(LARGHEZZA_ORE * mDensity - mPosizione.getX(), ALTEZZA_SALE * mDensity + ALTEZZA_CELLE * mDensity + (i) * ALTEZZA_CELLE * mDensity, LARGHEZZA_ORE * mDensity + this.sale.size() * LARGHEZZA_CELLE * mDensity, ALTEZZA_SALE * mDensity + ALTEZZA_CELLE * mDensity + (i) * ALTEZZA_CELLE * mDensity, i % 2 == 1 ? disegnaMezzoraIniziale ? mPaint : mPaintTick : disegnaMezzoraIniziale ? mPaintTick : mPaint);
        }
    }

    /*
     * disegna le sale
     */
    private void drawSale(Canvas canvas) {
        // Translating by the negative vertical pan cancels it, so the header bar stays pinned at
        // the top while still following horizontal scrolling.
        canvas.save();
        canvas.translate(0, -mPosizione.getY());
        txtVFillSale.draw(canvas);
        // The corner block above the hour column is drawn first. Each column header then moves one
        // column width right, and Html.fromHtml turns any HTML in the names into plain text.
        canvas.translate((int) (LARGHEZZA_ORE * mDensity), 0);
        for (String sala : this.sale) {
            txtVSale.setText(Html.fromHtml(sala).toString());
            txtVSale.draw(canvas);
            canvas.translate((int) (LARGHEZZA_CELLE * mDensity), 0);
        }
        canvas.restore();
    }

    /*
     * disegna le ore
     */
    private void drawOre(Canvas canvas) {
        canvas.save();
        // Cancels the horizontal pan so the hour column stays on the left edge, starting below the
        // header bar.
        canvas.translate(-mPosizione.getX(), (int) (ALTEZZA_SALE * mDensity));
        if (disegnaMezzoraIniziale) {
            txtVFillOre.draw(canvas);
            // Steps down one row minus half the text size and top padding, which centres each
            // following label's text on its hour line.
            canvas.translate(0, (int) (ALTEZZA_CELLE * mDensity - txtVOre.getTextSize() / 2 - txtVOre.getPaddingTop()));
        }

        // Stepping by one hour's height keeps the labels in step with the grid's two rows per
        // hour.
        for (int i = 0; i < this.ore.length; i++) {
            txtVOre.setText(Integer.toString(this.ore[i]) + ":00");
            txtVOre.setTextColor(COLORE_TXT_ORE);
            txtVOre.draw(canvas);
            canvas.translate(0, (int) (LARGHEZZA_CELLE * mDensity));
        }
        // A final blank label covers the column below the last hour.
        txtVOre.setText(" ");
        txtVOre.draw(canvas);
        canvas.restore();
    }

    /*
     * disegna le sessioni
     */
    private void drawSessioni(Canvas canvas) {
        // Recreated on every draw, so taps only match sessions drawn in the latest frame.
        sezioniPosizionate = new HashMap<>();
        for (String[] sezione : this.sessioni) {
            int left, right, top, bottom;
            // The x position follows the index of sezione[4] in sale.
            left = (int) (LARGHEZZA_ORE * mDensity) + (int) (this.sale.indexOf(sezione[4]) * LARGHEZZA_CELLE * mDensity); //DA GESTIRE IL NULL DELLA LISTA
            right = (int) (left + LARGHEZZA_CELLE * mDensity);
            int oraInizio;
            int minutiInizio;
            int oraFine;
            int minutiFine;
            String inizio;
            String fine;
            // Times may use '.' or ':' as separator. The AM/PM suffix is stripped here and applied
            // afterwards by ora24 from the raw strings.
            inizio = sezione[2].replace(".", ":");
            inizio = inizio.replace(" AM", "");
            inizio = inizio.replace(" PM", "");
            String[] istanteInizio = inizio.split(":");
            fine = sezione[3].replace(".", ":");
            fine = fine.replace(" AM", "");
            fine = fine.replace(" PM", "");
            String[] istanteFine = fine.split(":");
            if (istanteInizio.length == 2) {
                oraInizio = Integer.parseInt(istanteInizio[0]);
                minutiInizio = Integer.parseInt(istanteInizio[1]);
            } else {
                // With no separator the time is read as one token whose last three characters are
                // the minutes, the rest the hour. The AM/PM suffix is removed before and applied
                // below by ora24.
                oraInizio = Integer.parseInt(istanteInizio[0].substring(0, istanteInizio[0].length() - 3));
                minutiInizio = Integer.parseInt(istanteInizio[0].substring(istanteInizio[0].length() - 3, istanteInizio[0].length()));
            }
            if (istanteFine.length == 2) {
                oraFine = Integer.parseInt(istanteFine[0]);
                minutiFine = Integer.parseInt(istanteFine[1]);
            } else {
                oraFine = Integer.parseInt(istanteFine[0].substring(0, istanteFine[0].length() - 3));
                minutiFine = Integer.parseInt(istanteFine[0].substring(istanteFine[0].length() - 3, istanteFine[0].length()));
            }
            oraInizio = ora24(sezione[2], oraInizio);
            oraFine = ora24(sezione[3], oraFine);
            // The top is the header height, plus 200 units per whole hour after ore[0], plus half
            // an hour if the flag is set, plus 100 units per 30 minutes. Example: ore[0] 9, flag
            // set, start 10:30 gives 50 + 1.5*200 + 100 = 450 units, times mDensity.
            top = (int) ((ALTEZZA_SALE + (oraInizio - this.ore[0] + (disegnaMezzoraIniziale ? 0.5 : 0)) * LARGHEZZA_CELLE + (minutiInizio / 30F) * ALTEZZA_CELLE) * mDensity);
            bottom = (int) ((ALTEZZA_SALE + (oraFine - this.ore[0] + (disegnaMezzoraIniziale ? 0.5 : 0)) * LARGHEZZA_CELLE + (minutiFine / 30F) * ALTEZZA_CELLE) * mDensity);

            // VERIFICO SE LA SESSIONE IN QUESTIONE E' VISIBILE O MENO

            if (!((left > mPosizione.getX() || right < mPosizione.getX() + screenWidth) && (top > mPosizione.getY() || bottom < mPosizione.getY() + screenHeight))) {
                // SE LA SESSIONE NON è VISIBILE CONTINUO OLTRE
                continue;
            }
            // Only sessions that pass the test above are drawn and recorded; a skipped one cannot
            // be tapped until a later frame draws it.
            canvas.save();
            canvas.translate(left, top);

            // PREPARATIVI PER DISEGNARE TXTV_SESSIONI
            this.txtVSessioni.setLayoutParams(new ViewGroup.LayoutParams(right - left, bottom - top));
            // draw() paints at the canvas origin set by translate, so only the width and height
            // from this layout() matter; getHeight() below depends on them.
            this.txtVSessioni.layout(left, top, right, bottom);
            // Both characters "1" choose one icon, only the first or only the last choose the
            // other two, and neither removes the icon.
            if (sezione[5].startsWith("1")) {
                if (sezione[5].endsWith("1"))
                    this.txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyabstract, 0, 0);
                else
                    this.txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyrec, 0, 0);
            } else if (sezione[5].endsWith("1")) {
                this.txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_abstract, 0, 0);
            } else {
                this.txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Counts the lines that fit below the icon by integer division. For example, a 300 px
            // box, 60 px icon and 50 px line height give 240 / 50 = 4 lines, after which the text
            // ends with an ellipsis.
            float altezzaHTML = (this.txtVSessioni.getHeight()-(this.txtVSessioni.getCompoundDrawables()[1]!=null?this.txtVSessioni.getCompoundDrawables()[1].getIntrinsicHeight():0))/this.txtVSessioni.getLineHeight();
            this.txtVSessioni.setMaxLines((int) altezzaHTML);
            this.txtVSessioni.setEllipsize(TextUtils.TruncateAt.END);
            this.txtVSessioni.setText(sezione[1] != null ? Html.fromHtml(sezione[1]) : "");
            // A left padding of one tenth of the width leaves room for the tag colour strip drawn
            // at the box's left edge.
            this.txtVSessioni.setPadding((right - left) / 10, 0, 0, 0);
            // A failure drawing one box is logged, and the loop goes on with the next session.
            try {
                this.txtVSessioni.draw(canvas);
            } catch (Exception ex) {
                Log.d("ERRORE SESSIONE", "Sessione " + sezione[1] + " errore " + ex.getStackTrace());
            }
            // Adding the pan offset back stores where the box appears on screen before scaling;
            // getSessione compares this against touch points.
            int[] posizione = {(int) (left + mPosizione.getX()), (int) (top + mPosizione.getY()), (int) (right + mPosizione.getX()), (int) (bottom + mPosizione.getY())};
            sezioniPosizionate.put(sezione[0], posizione);

            if (sezione.length > 6 && sezione[6] != null && !"".equals(sezione[6])) {
                String[] tags = sezione[6].split(",");
                // The strip is split evenly by integer division, e.g. a 100 px box with three tags
                // gives 33 px slices and leaves 1 px unpainted.
                int altezza = (bottom - top) / tags.length;
                for (int i = 0; i < tags.length; i++) {
                    // Each slice after the first moves the canvas down one slice; canvas.restore
                    // below undoes these moves together with the box translation.
                    if (i != 0) canvas.translate(0, altezza);
                    this.tagLayout.setLayoutParams(new LinearLayout.LayoutParams((right - left) / 10, bottom - top));
                    this.tagLayout.layout(left, i * altezza, left + (right - left) / 10, (i + 1) * altezza);
                    if ((tags[i] != null) && (tags[i].length() > 0)) {
                        try {
                            // Each tag is parsed as a colour string; one that fails to parse is
                            // reported and painted white, as is an empty one.
                            this.tagLayout.setBackgroundColor(Color.parseColor(tags[i]));
                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                            this.tagLayout.setBackgroundColor(Color.WHITE);
                        }
                    } else {
                        this.tagLayout.setBackgroundColor(Color.WHITE);
                    }
                    this.tagLayout.draw(canvas);
                }
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);

        final float x = ev.getX();
        final float y = ev.getY();

        // getAction() is not masked, so secondary-pointer events fall to the default case; the
        // scale detector has already received them above.
        final int action = ev.getAction();
        switch (action) {
            // Records the point and time for tap detection and returns without redrawing.
            case MotionEvent.ACTION_DOWN: {
                xPrecedente = x;
                yPrecedente = y;
                momentoClick = System.currentTimeMillis();
                posizioneClick = new Vettore2D(x, y);
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mPosizione == null) break;
                // Passes the finger's displacement since the previous event to mPosizione. The
                // checks below then clamp both coordinates.
                mPosizione.aggiungi(new Vettore2D(x - xPrecedente, y - yPrecedente));

                if (mPosizione.getX() > 0) {
                    mPosizione.set(0, mPosizione.getY());
                }

                if (mPosizione.getY() > 0) mPosizione.set(mPosizione.getX(), 0);

                // The horizontal limit is the total width of all columns. The vertical limit is
                // the grid height below the header, extended by the action bar and status bar
                // heights.
                if (mPosizione.getX() < -sale.size() * LARGHEZZA_CELLE * mDensity)
                    mPosizione.set(-sale.size() * LARGHEZZA_CELLE * mDensity, mPosizione.getY());
                if (mPosizione.getY() < -(ore.length * 2 * ALTEZZA_CELLE + ALTEZZA_CELLE) * mDensity - ((Activity) getContext()).getActionBar().getHeight() - getStatusBarHeight())
                    mPosizione.set(mPosizione.getX(), -(ore.length * 2 * ALTEZZA_CELLE + ALTEZZA_CELLE) * mDensity - ((Activity) getContext()).getActionBar().getHeight() - getStatusBarHeight());

                xPrecedente = x;
                yPrecedente = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                Vettore2D posizioneUp = new Vettore2D(x, y);
                // An up event counts as a tap if it is within MAX_CLICK_DISTANCE of the down point
                // and under MAX_CLICK_DURATION ms after it. The listener is called only when a
                // session lies under that point.
                if (Vettore2D.sottrai(posizioneUp, posizioneClick).getLength() < MAX_CLICK_DISTANCE && System.currentTimeMillis() - momentoClick < MAX_CLICK_DURATION) {
                    String id_sessione = getSessione(posizioneUp);
                    if (mOnSessioneClick != null && id_sessione != null)
                        mOnSessioneClick.onSessioneClick(id_sessione);
                }

                break;
            }
            default:
                // Any other action, including cancel, returns false without redrawing.
                return false;
        }
        invalidate();
        return true;
    }

    /*
     * Restituisce la sessione che si trova alle coordinate specificate
     *
     * PARAMETRI:
     * posizione: vettore otenuto dalle coordinate del cui restituisco la sessione
     * */
    private String getSessione(Vettore2D posizione) {
        int x = (int) posizione.getX();
        int y = (int) posizione.getY();
        for (Map.Entry<String, int[]> sezione : sezioniPosizionate.entrySet()) {
            int[] posizioni = sezione.getValue();
            // Stored rectangles are unscaled, so they are multiplied by mScaleFactor before
            // comparing with the touch. The first hit in HashMap iteration order wins, and that
            // order is unspecified if boxes overlap.
            if ((posizioni[0] * mScaleFactor < x) && (posizioni[1] * mScaleFactor < y) && (posizioni[2] * mScaleFactor > x) && (posizioni[3] * mScaleFactor > y)) {
                Log.w("SESSIONE", "trovata la sessione" + sezione.getKey());
                return sezione.getKey();
            }
        }
        Log.w("SESSIONE", "non trovata la sessione");
        return null;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each gesture step multiplies the zoom, so steps compound: two steps of 1.1 give
            // 1.21.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(minScaleFactor, Math.min(mScaleFactor, 2.0f));

            invalidate();
            return true;
        }
    }

    public int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = ((Activity) getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the window's visible display frame is taken as the status bar height.
        return rectangle.top;
    }

}
