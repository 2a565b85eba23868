/*
 * Shows a map bitmap that one finger pans and two fingers pinch-zoom, with an optional marker, a
 * balloon holding a short description, and an info icon, and reports taps on the marker or balloon
 * through OnMarkerClick. Each touch event goes to a two-finger TouchHelper in onTouch, which adds
 * one-finger deltas to mPosizione or multiplies mScale by the change in finger spacing. onDraw
 * rebuilds the Matrix from mScale and mPosizione every frame. It also leaves the marker's screen
 * position in mMarcatoreDest and the balloon bounds in mTempRect, and onTouch hit-tests taps
 * against those values from the last drawn frame.
 */
package com.pellaTia.apptc20.touchimage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

import customViews.ColorButton;

/**
 * TouchImageView
 * <p>
 * Vista che mostra una mappa con un eventuale marcatore,
 * ingrandibile attraverso la pressione con due dita
 * e spostabile con il tocco di un dito.
 * <p>
 * NB: Il centro di una mappa
 * corrisponde al centro della vista (centrato)
 * se la scala è pari ad 1x (ovvero non si è zoomato)
 */
public class TouchImageView extends View implements View.OnTouchListener {
    private final float mDensity;
    private final Bitmap mBitmapMarcatore;
    private final Paint mPaint;
    private final Paint mPaint2;
    /**
     * Screen position of the marker tip from the last onDraw, read by onTouch for hit tests; it
     * stays at 0,0 until a marker has been drawn.
     */
    private final float[] mMarcatoreDest;
    private final Matrix mTrasformazione;
    /**
     * Balloon bounds in view pixels from the last draw, reused by onTouch to hit-test the balloon.
     */
    private final Rect mTempRect;
    private final Rect mTempRect2;
    private final TouchHelper mTouchHelper;
    private final Bitmap mBitmapbaloon;
    private final Bitmap mBitmapI;
    private final int coloreTesto;
    private final int coloreSecondario;
    private final int darkerColor;
    private Bitmap mBitmap;
    /**
     * Zoom factor, where 1 means not zoomed; onTouch multiplies it during a pinch.
     */
    private float mScale;
    /**
     * Pan offset in view pixels; onDraw treats exactly (0,0) as unset and replaces it with the
     * bitmap centre.
     */
    private Vettore2D mPosizione;
    /**
     * Marker point in bitmap pixel coordinates, or null when there is no marker.
     */
    private float[] mMarcatore;
    private OnMarkerClick mOnMarkerClick;
    private String mDescrizioneMarcatore = null;
    private boolean balloonOpen = false;
    /**
     * Tap tolerance: scaled by density for the marker, but applied as raw pixels around the
     * balloon.
     */
    private static float DELTA_MARCATORE = 20;

    /**
     * Istanzia una vista che può dire quando un marcatore è
     * stato cliccato attraverso un'interface predefinita, permette
     * di tenere le pressioni con due dita per zoomare o con uno
     * lasciando intatto l'ultimo zoom applicato, mentre muove la mappa.
     *
     * @param context contesto della propria activity
     * @param attrs   attributi XML della vista
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint2 = new Paint();
        mDensity = getContext().getResources().getDisplayMetrics().density;

        mPaint.setTextSize(20 * mDensity);

        // Inizializzazioni
        mBitmap = null;
        mTrasformazione = new Matrix();
        // Only pointer ids 0 and 1 are tracked, so a third finger is ignored.
        mTouchHelper = new TouchHelper(2, mDensity);
        mMarcatoreDest = new float[2];
        mBitmapMarcatore = BitmapFactory.decodeResource(getResources(), R.drawable.plan_marker);
        mOnMarkerClick = null;
        mTempRect = new Rect();
        mTempRect2 = new Rect();
        mBitmapbaloon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bal2x);
        mBitmapI = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_info);


        // Definizione dei colori della descrizione
        SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", 0);
        // The event id picks the colour keys; "appMULTI" becomes "0", so the keys read are for
        // example PRINCIPALE0, falling back to the appMULTI key and then to the light background
        // colour.
        String id = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        if ("appMULTI".equals(id)) {
            id = "0";
        }
        coloreTesto = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + id, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));
        coloreSecondario = prefs.getInt("com.pellaTia.apptc20.SFONDO" + id, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", context.getResources().getColor(android.R.color.background_light)));
        // This colour tints the info icon in onDraw.
        darkerColor = ColorButton.getDarker(coloreTesto, coloreSecondario);

        // Called before the listener is set so mPosizione is never null in onDraw or onTouch.
        reset();

        setOnTouchListener(this);
    }

    /**
     * The zero position is turned into the bitmap centre at the next onDraw.
     */
    public void reset() {
        mScale = 1f;
        mPosizione = new Vettore2D(0, 0);
        invalidate();
    }

    /**
     * Resets the zoom but keeps the current pan offset.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mScale = 1;
        invalidate();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Drawing shifts the map so this point lands at the view centre at scale 1 with the default
     * position.
     */
    public void setMarcatore(float x, float y) {
        this.mMarcatore = new float[2];
        mMarcatore[0] = x;
        mMarcatore[1] = y;
        invalidate();
    }

    /**
     * Only gates the balloon hit test in onTouch; the balloon is drawn whenever a description is
     * set.
     */
    public void setBalloonOpen(Boolean aperto) {
        balloonOpen = aperto;
    }

    public void setDescrizioneMarcatore(String descrizione) {
        // Longer text is cut to 20 characters plus "...", so a 25-character text becomes 23
        // characters.
        mDescrizioneMarcatore = descrizione.length() > 20 ? descrizione.substring(0, 20) + "..." : descrizione;
        invalidate();
    }

    public void setOnMarkerClick(OnMarkerClick onMarkerClick) {
        this.mOnMarkerClick = onMarkerClick;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // posizione sensata della mappa di default
            // (all'apertura, alla rotazione ecc)
            if (mPosizione.getX() == 0 && mPosizione.getY() == 0)
                mPosizione.set(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);

            // Order matters: move the bitmap centre to the origin, scale around it, pan, then
            // shift so the marker (or the bitmap centre) sits at the view centre. With a marker at
            // m, scale 1 and position B/2 for a bitmap of size B, m maps to m - B/2 + B/2 - m +
            // V/2 = V/2 for a view of size V.
            mTrasformazione.reset();
            mTrasformazione.postTranslate(-mBitmap.getWidth() / 2, -mBitmap.getHeight() / 2);
            mTrasformazione.postScale(mScale, mScale);
            mTrasformazione.postTranslate(mPosizione.getX(), mPosizione.getY());
            if (mMarcatore != null) {
                mTrasformazione.postTranslate(-mMarcatore[0] + getWidth() / 2, -mMarcatore[1] + getHeight() / 2);
            } else {
                mTrasformazione.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
            }
            canvas.drawBitmap(mBitmap, mTrasformazione, mPaint);

            // applica l'icona
            if (mMarcatore != null) {
                // The marker is mapped before the matrix is reset, because the same Matrix is
                // reused for the icon.
                mTrasformazione.mapPoints(mMarcatoreDest, mMarcatore);
                mTrasformazione.reset();
                // Anchors the icon at its bottom centre, so its tip points at the marker.
                mTrasformazione.postTranslate(-mBitmapMarcatore.getWidth() / 2, -mBitmapMarcatore.getHeight());
                mTrasformazione.postTranslate(mMarcatoreDest[0], mMarcatoreDest[1]);

                canvas.drawBitmap(mBitmapMarcatore, mTrasformazione, mPaint);

                if (mDescrizioneMarcatore != null) {
                    mPaint.getTextBounds(mDescrizioneMarcatore, 0, mDescrizioneMarcatore.length(), mTempRect);
                    // Places the text bounds to the right of the marker and about 2.3 text heights
                    // above it, grows them by 30 and 19 density units on each side, then moves
                    // them left by half their width less 20 units.
                    mTempRect.offset((int) (mMarcatoreDest[0] + mBitmapMarcatore.getWidth() / 4), (int) (mMarcatoreDest[1] - mTempRect.height() * 2 - mTempRect.height() * 0.3));
                    mTempRect.inset((int) (-30 * mDensity), (int) (-19 * mDensity));
                    mTempRect.offset(-mTempRect.width() / 2 + (int) (20 * mDensity), 0);

                    // disegna il baloon
                    canvas.drawBitmap(mBitmapbaloon, null, mTempRect, mPaint);

                    // scrive la descrizione
                    canvas.drawText(mDescrizioneMarcatore, mTempRect.left + (int) (5 * mDensity), mTempRect.bottom - mTempRect.height() / 3 - (int) (11 * mDensity), mPaint);
                    // A 35-unit square in the balloon's top right corner for the info icon.
                    mTempRect2.set((int) (mTempRect.right - 35 * mDensity), mTempRect.top, mTempRect.right, (int) (mTempRect.top + 35 * mDensity));
                    // colora l'I

                    PorterDuffColorFilter filter = new PorterDuffColorFilter(darkerColor, PorterDuff.Mode.SRC_IN);
                    mPaint2.setColorFilter(filter);
                    canvas.drawBitmap(mBitmapI, null, mTempRect2, mPaint2);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mTouchHelper.processaEvento(event);

        // Panning uses finger slot 0 only; if only slot 1 is down, the delta is the zero vector.
        if (mTouchHelper.getDitaPremute() == 1) {
            mPosizione.aggiungi(mTouchHelper.deltaMovimento(0));

            invalidate();
        } else if (mTouchHelper.getDitaPremute() == 2) {
            float distNew = Vettore2D.sottrai(mTouchHelper.getPosizione(1), mTouchHelper.getPosizione(0))
                    .getLength();
            float distOld = Vettore2D.sottrai(mTouchHelper.getPosizionePrecedente(1), mTouchHelper.getPosizionePrecedente(0))
                    .getLength();
            // The scale changes by the ratio of the spacings, e.g. 100 to 110 pixels gives 1.1; a
            // jump of 64 pixels or more is skipped, and so is a zero previous spacing, which
            // avoids dividing by zero.
            if (distOld != 0 && Math.abs(distNew - distOld) < 64) {
                mScale *= distNew / distOld;
            }
            invalidate();
        }
        // Only a tap, a press released soon without moving, reaches the marker or its balloon.
        if (mOnMarkerClick != null && event.getAction() == MotionEvent.ACTION_UP && mTouchHelper.wasClick()) {
            // Compared against positions from the last draw, not recomputed here.
            Vettore2D tap = new Vettore2D(event.getX(0), event.getY(0));
            Vettore2D markerPos = new Vettore2D(mMarcatoreDest[0], mMarcatoreDest[1]);

            if (balloonOpen) {
                // The tap must fall inside the balloon rectangle grown by DELTA_MARCATORE on each
                // side.
                boolean IntvR = mTempRect.top - DELTA_MARCATORE < tap.getY() && tap.getY() < mTempRect.bottom + DELTA_MARCATORE;
                boolean IntvL = mTempRect.left - DELTA_MARCATORE < tap.getX() && tap.getX() < mTempRect.right + DELTA_MARCATORE;
                if (IntvR && IntvL) {
                    mOnMarkerClick.onBalloonClick(markerPos.getX(), markerPos.getY());
                    balloonOpen = true;
                }
            }
            // A tap within 20 density units of the marker tip counts; one tap can trigger both
            // callbacks if it also hit the balloon.
            if (Vettore2D.sottrai(tap, markerPos).getLength() < DELTA_MARCATORE * mDensity) {
                mOnMarkerClick.onMarkerClick(markerPos.getX(), markerPos.getY());
                balloonOpen = true;
            }

        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Interface che permette di gestire i clicks provenienti
     * dai marcatori del plesso.
     */
    public interface OnMarkerClick {

        /**
         * Receives the marker's screen coordinates from the last draw, not bitmap coordinates.
         */
        void onMarkerClick(float x, float y);

        void onBalloonClick(float x, float y);
    }
}
