package com.pellaTia.apptc20.utils.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout with two children: the main content, then a panel that slides up from the bottom. When
 * COLLAPSED only the panel's minimum height (android:minHeight of the panel, 68dp if unset) shows
 * under the content; EXPANDED the panel is at its full height; HIDDEN it is off screen and the
 * content takes the whole height. The panel starts EXPANDED.
 * <p>
 * The slide offset is 0 collapsed, 1 expanded, negative towards hidden. While the panel moves,
 * by a drag or by setPanelState, the state is DRAGGING and listeners get onPanelSlide; when it
 * stops they get onPanelStateChanged. A tap on the collapsed strip expands it.
 * canChangePosition(false) locks the panel where it is.
 */
public class SlidingUpPanel extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    /**
     * At 1 the anchor matches the expanded offset, so an ANCHORED panel rests fully open.
     * getStatoPerOffset returns ANCHORED only for offsets strictly between 0 and 1, such as a move
     * cancelled midway.
     */
    private static final float ANCHOR_POINT = 1f;
    /**
     * Milliseconds for every settle animation, whether it comes from setPanelState or from the end
     * of a drag.
     */
    private static final int DURATA_ANIMAZIONE = 300;

    private final List<PanelSlideListener> listeners = new ArrayList<PanelSlideListener>();
    private final ScrollableViewHelper scrollableViewHelper = new ScrollableViewHelper();
    private final int touchSlop;
    private final int minFling;
    private final int altezzaPredefinita;

    private PanelState stato = PanelState.EXPANDED;
    private float slideOffset = 1f;
    private boolean puoMuoversi = true;
    private View scrollableView;
    private ValueAnimator animazione;

    private VelocityTracker velocita;
    private float yIniziale, xIniziale, yPrecedente;
    private boolean trascinando, tocco;

    public SlidingUpPanel(Context context) {
        this(context, null);
    }

    public SlidingUpPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configurazione = ViewConfiguration.get(context);
        touchSlop = configurazione.getScaledTouchSlop();
        minFling = configurazione.getScaledMinimumFlingVelocity();
        // 68dp in pixels, truncated; at density 2 this is 136 px.
        altezzaPredefinita = (int) (68 * context.getResources().getDisplayMetrics().density);
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    /** false locks the panel: it can be neither dragged nor moved by setPanelState. */
    public void canChangePosition(boolean puoMuoversi) {
        this.puoMuoversi = puoMuoversi;
    }

    public PanelState getPanelState() {
        return stato;
    }

    /**
     * Moves the panel to the state (DRAGGING is not a target). A running move is stopped first;
     * the request is ignored while locked, while a drag is under way and when the panel already
     * rests in that state.
     */
    public void setPanelState(PanelState nuovo) {
        if (nuovo == null || nuovo == PanelState.DRAGGING) {
            throw new IllegalArgumentException("Panel state cannot be null or DRAGGING.");
        }
        // These checks come before the cancel, so a locked or finger-held panel keeps any move
        // already running.
        if (!puoMuoversi || trascinando) {
            return;
        }
        if (animazione != null) {
            // Cancelling runs onAnimationCancel, which settles the state from the current offset.
            // The new move then starts from where the panel stopped.
            animazione.cancel();
        }
        // A state still DRAGGING here was not settled by a cancel, so the request is dropped.
        if (stato == PanelState.DRAGGING) {
            return;
        }
        if (getPannello() == null || getIntervallo() <= 0) {
            // not laid out yet: the first layout places the panel for this state
            setPanelStateInternal(nuovo);
            requestLayout();
            return;
        }
        float destinazione = getOffsetPerStato(nuovo);
        // Both must match: the same state at a different offset is still moved. This happens when
        // the interval changed for HIDDEN.
        if (nuovo == stato && destinazione == slideOffset) {
            return;
        }
        scorriA(destinazione, nuovo);
    }

    /**
     * Records the state and tells the listeners, without moving the panel; the next layout places a
     * resting panel where the state says.
     */
    public void setPanelStateInternal(PanelState nuovo) {
        if (stato == nuovo) {
            return;
        }
        PanelState precedente = stato;
        stato = nuovo;
        // Entering or leaving HIDDEN changes the content height in onMeasure, so a new measure
        // pass is needed.
        if (precedente == PanelState.HIDDEN || nuovo == PanelState.HIDDEN) {
            requestLayout();
        }
        // Iterates over a copy, so a listener may add listeners while it is being called.
        for (PanelSlideListener listener : new ArrayList<PanelSlideListener>(listeners)) {
            listener.onPanelStateChanged(getPannello(), precedente, nuovo);
        }
    }

    private View getPannello() {
        // The second child is the panel. The first is the content.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getAltezzaPannello() {
        View pannello = getPannello();
        int minima = pannello != null ? pannello.getMinimumHeight() : 0;
        // A minHeight of 0 (unset) falls back to the 68dp default.
        return minima > 0 ? minima : altezzaPredefinita;
    }

    /** Distance in pixels between the collapsed and the expanded position. */
    private int getIntervallo() {
        View pannello = getPannello();
        // This is zero or negative when the panel is no taller than its minimum height. Callers
        // treat <= 0 as "cannot slide".
        return pannello == null ? 0 : pannello.getMeasuredHeight() - getAltezzaPannello();
    }

    private float getOffsetPerStato(PanelState s) {
        switch (s) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return ANCHOR_POINT;
            case HIDDEN:
                // The offset that puts the panel top on the bottom edge. With height 600 and
                // minimum 136, the interval is 464 and the offset is -136/464 ≈ -0.29, so the top
                // is H - padding.
                return getIntervallo() > 0 ? -(float) getAltezzaPannello() / getIntervallo() : -1f;
            default:
                return 0f;
        }
    }

    private int getTopPerOffset(float offset) {
        // With H=1000, no padding, minimum 136 and interval 464: offset 1 gives top 400, offset 0
        // gives 864.
        return getMeasuredHeight() - getPaddingBottom() - getAltezzaPannello() - (int) (offset * getIntervallo());
    }

    /** Animates the panel to the offset; it is DRAGGING on the way and takes the state at the end. */
    private void scorriA(float destinazione, final PanelState arrivo) {
        // Starts from the current offset, so reversing a move midway does not make the panel jump.
        animazione = ValueAnimator.ofFloat(slideOffset, destinazione);
        animazione.setDuration(DURATA_ANIMAZIONE);
        animazione.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spostaA((Float) animation.getAnimatedValue());
            }
        });
        animazione.addListener(new AnimatorListenerAdapter() {
            // Cancel is followed by onAnimationEnd. This flag keeps the end callback from
            // overwriting the state already taken from the offset.
            private boolean annullata;

            @Override
            public void onAnimationCancel(Animator animation) {
                annullata = true;
                animazione = null;
                setPanelStateInternal(getStatoPerOffset());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!annullata) {
                    animazione = null;
                    setPanelStateInternal(arrivo);
                }
            }
        });
        animazione.start();
    }

    /** Puts the panel at the offset and tells the listeners. */
    private void spostaA(float offset) {
        slideOffset = offset;
        // Each frame marks DRAGGING. Listeners hear of the change only on the first frame, because
        // setPanelStateInternal ignores the same state.
        setPanelStateInternal(PanelState.DRAGGING);
        View pannello = getPannello();
        if (pannello != null) {
            // Moves the panel by the difference without a layout pass.
            pannello.offsetTopAndBottom(getTopPerOffset(offset) - pannello.getTop());
            for (PanelSlideListener listener : new ArrayList<PanelSlideListener>(listeners)) {
                listener.onPanelSlide(pannello, offset);
            }
        }
    }

    private PanelState getStatoPerOffset() {
        // Offsets at or above 1 count as expanded, and any negative offset counts as hidden.
        if (slideOffset >= 1f) {
            return PanelState.EXPANDED;
        } else if (slideOffset == 0f) {
            return PanelState.COLLAPSED;
        } else if (slideOffset < 0f) {
            return PanelState.HIDDEN;
        }
        return PanelState.ANCHORED;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int larghezza = MeasureSpec.getSize(widthMeasureSpec);
        int altezza = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(larghezza, altezza);
        int larghezzaUtile = larghezza - getPaddingLeft() - getPaddingRight();
        int altezzaUtile = altezza - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View figlio = getChildAt(i);
            int altezzaFiglio;
            int modo = MeasureSpec.EXACTLY;
            if (i == 0) {
                // the content ends where the collapsed panel begins
                altezzaFiglio = stato == PanelState.HIDDEN ? altezzaUtile : altezzaUtile - getAltezzaPannello();
            } else if (figlio.getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                altezzaFiglio = altezzaUtile;
                // WRAP_CONTENT lets the panel choose its own height, up to the available space.
                modo = MeasureSpec.AT_MOST;
            } else if (figlio.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                altezzaFiglio = altezzaUtile;
            } else {
                // A fixed height is capped at the available space.
                altezzaFiglio = Math.min(figlio.getLayoutParams().height, altezzaUtile);
            }
            figlio.measure(MeasureSpec.makeMeasureSpec(larghezzaUtile, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, altezzaFiglio), modo));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View contenuto = getChildAt(0);
        contenuto.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + contenuto.getMeasuredWidth(),
                getPaddingTop() + contenuto.getMeasuredHeight());
        View pannello = getPannello();
        if (pannello != null) {
            if (stato != PanelState.DRAGGING) {
                // A resting panel takes its offset from the state on every layout, because the
                // interval may have changed. During DRAGGING the live offset is kept.
                slideOffset = getOffsetPerStato(stato);
            }
            int top = getTopPerOffset(slideOffset);
            pannello.layout(getPaddingLeft(), top, getPaddingLeft() + pannello.getMeasuredWidth(), top + pannello.getMeasuredHeight());
        }
    }

    private boolean dentroPannello(MotionEvent ev) {
        View pannello = getPannello();
        // Bounds are inclusive, so a touch exactly on the panel's top edge counts.
        return pannello != null && ev.getY() >= pannello.getTop() && ev.getY() <= pannello.getBottom();
    }

    private boolean dentroScrollable(MotionEvent ev) {
        if (scrollableView == null || !scrollableView.isShown()) {
            return false;
        }
        int[] mio = new int[2];
        int[] suo = new int[2];
        getLocationOnScreen(mio);
        scrollableView.getLocationOnScreen(suo);
        // Converts the touch to the scrollable view's coordinates through both screen positions.
        float x = mio[0] + ev.getX() - suo[0];
        float y = mio[1] + ev.getY() - suo[1];
        return x >= 0 && x < scrollableView.getWidth() && y >= 0 && y < scrollableView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While hidden, locked or disabled, no gesture is intercepted, and any drag in progress is
        // forgotten.
        if (!puoMuoversi || !isEnabled() || stato == PanelState.HIDDEN) {
            trascinando = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                iniziaTocco(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocita != null) {
                    velocita.addMovement(ev);
                }
                float dy = ev.getY() - yIniziale;
                float dx = ev.getX() - xIniziale;
                // Only gestures that start on the panel and move past the slop, more vertically
                // than horizontally, are intercepted.
                if (tocco && !trascinando && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // an expanded panel lets its scrollable content scroll, up always and down
                    // until the content is back at its top
                    boolean scorreContenuto = stato == PanelState.EXPANDED && dentroScrollable(ev)
                            && (dy < 0 || scrollableViewHelper.getScrollableViewScrollPosition(scrollableView, true) > 0);
                    if (!scorreContenuto) {
                        trascinando = true;
                        // The drag is measured from here, so the panel does not jump by the slop
                        // distance.
                        yPrecedente = ev.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trascinando = false;
                tocco = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the children.
        return trascinando;
    }

    private void iniziaTocco(MotionEvent ev) {
        xIniziale = ev.getX();
        yIniziale = ev.getY();
        yPrecedente = yIniziale;
        trascinando = false;
        tocco = dentroPannello(ev);
        if (velocita != null) {
            // The tracker of the previous gesture is released before a new one is taken.
            velocita.recycle();
        }
        velocita = VelocityTracker.obtain();
        velocita.addMovement(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!puoMuoversi || !isEnabled() || stato == PanelState.HIDDEN) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            iniziaTocco(ev);
            // The gesture is claimed only when it goes down on the panel.
            return tocco;
        }
        if (!tocco) {
            return false;
        }
        if (velocita != null) {
            velocita.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!trascinando && Math.abs(ev.getY() - yIniziale) > touchSlop) {
                    trascinando = true;
                    yPrecedente = ev.getY();
                }
                if (trascinando && getIntervallo() > 0) {
                    if (animazione != null) {
                        // A running settle animation is stopped so that it does not fight the
                        // finger.
                        animazione.cancel();
                    }
                    // A finger moving down lowers the offset. With an interval of 464, 46 px down
                    // takes off about 0.1.
                    float offset = slideOffset - (ev.getY() - yPrecedente) / getIntervallo();
                    yPrecedente = ev.getY();
                    // Clamped to [0, 1], so a drag never hides the panel.
                    spostaA(Math.max(0f, Math.min(1f, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (trascinando) {
                    trascinando = false;
                    float vy = 0;
                    if (velocita != null) {
                        // Pixels per second. A negative vy means upward.
                        velocita.computeCurrentVelocity(1000);
                        vy = velocita.getYVelocity();
                    }
                    // a fling decides the side; otherwise the nearer end
                    boolean apri = vy < -minFling || (Math.abs(vy) <= minFling && slideOffset >= 0.5f);
                    scorriA(apri ? 1f : 0f, apri ? PanelState.EXPANDED : PanelState.COLLAPSED);
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && stato == PanelState.COLLAPSED) {
                    // a tap on the collapsed strip opens the panel
                    setPanelState(PanelState.EXPANDED);
                }
                // Every gesture ends with the touch released, whether it was a drag, a tap or a
                // cancel.
                tocco = false;
                return true;
        }
        // Other actions, such as extra pointers, are consumed.
        return true;
    }
}
