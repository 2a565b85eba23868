package com.pellaTia.apptc20.touchimage;

import android.view.MotionEvent;

/**
 * Tracks up to a fixed number of fingers by pointer id, keeping current and previous position per
 * finger, and flags a click when a release comes within 1000 ms and 20 dp of the last press.
 */
public class TouchHelper {
    private static final int MAX_CLICK_DURATION = 1000;
    private float MAX_CLICK_DISTANCE;
    private final Vettore2D[] mPunti;
    private final Vettore2D[] mPuntiPrecedenti;
    private final int mNumeroDita;
    private boolean isClick = false;
    private Vettore2D posizioneClick;
    private long momentoClick;

    public TouchHelper(int numeroDita, float density) {
        mNumeroDita = numeroDita;
        mPunti = new Vettore2D[numeroDita];
        mPuntiPrecedenti = new Vettore2D[numeroDita];
        // Click tolerance scales with screen density, so at density 2.0 a tap may drift up to 40
        // px and still count as a click.
        MAX_CLICK_DISTANCE = density * 20;
    }

    /**
     * Verifica se un dito è premuto
     *
     * @param dito numero del dito. NB il primo dito ha numero 0
     * @return true se il dito è premuto
     */
    public boolean isPremuto(int dito) {
        return mPunti[dito] != null;
    }

    /**
     * Ottiene il numero di dita attualmente premute
     */
    public int getDitaPremute() {
        int conteggio = 0;
        for (int i = 0; i < mPunti.length; i++) {
            if (isPremuto(i)) conteggio++;
        }
        return conteggio;
    }

    /**
     * Ottiene il movimento del dito, ovvero
     * il vettore dalla posizione del dito al frame
     * precedente alla posizione attuale.
     * Se il dito non è premuto, torna il vettore zero.
     *
     * @param dito numero del dito
     * @return il vettore dalla posizione precedente
     * alla posizione attuale
     */
    public Vettore2D deltaMovimento(int dito) {
        // A released finger reports zero movement, so callers may add the delta unconditionally.
        if (!isPremuto(dito)) return new Vettore2D(0, 0);
        // On the first move after a press there is no previous position yet, so the delta is taken
        // against the current one and comes out zero.
        Vettore2D posizionePrec = mPuntiPrecedenti[dito] != null ?
                mPuntiPrecedenti[dito] :
                mPunti[dito];
        return Vettore2D.sottrai(mPunti[dito], posizionePrec);
    }

    /**
     * Ottiene la posizione attuale di un dito
     */
    public Vettore2D getPosizione(int dito) {
        Vettore2D pos = mPunti[dito];
        return (pos == null ? new Vettore2D(0, 0) : pos);
    }

    /**
     * Ottiene la posizione precedente di un dito
     */
    public Vettore2D getPosizionePrecedente(int dito) {
        Vettore2D pos = mPuntiPrecedenti[dito];
        return (pos == null ? new Vettore2D(0, 0) : pos);
    }

    /**
     * Da chiamare alla ricezione di un evento di tocco, per
     * passare a questo oggetto l'evento appena avvenuto
     */
    public void processaEvento(MotionEvent event) {
        // Masking strips the pointer index bits, so multi-finger down and up actions compare equal
        // to the plain constants.
        final int azione = event.getAction() & MotionEvent.ACTION_MASK;
        if (azione == MotionEvent.ACTION_POINTER_UP || azione == MotionEvent.ACTION_UP) {
            long timeDiff = System.currentTimeMillis() - momentoClick;
            // Only pointer 0 is measured, so the click test looks at the first finger even when
            // another finger is the one lifted.
            Vettore2D endPos = Vettore2D.sottrai(new Vettore2D(event.getX(0), event.getY(0)), posizioneClick);
            // The click flag is overwritten on every release, so only the last release of a
            // gesture decides whether it was a click.
            if (timeDiff < MAX_CLICK_DURATION && endPos.getLength() < MAX_CLICK_DISTANCE)
                setClick(true);
            else
                setClick(false);
            // Every pointer in the event is cleared, not only the lifted one, so remaining fingers
            // start from zero delta on their next move.
            gestisciDitoRilasciato(event);
        } else {
            if (azione == MotionEvent.ACTION_POINTER_DOWN || azione == MotionEvent.ACTION_DOWN) {
                momentoClick = System.currentTimeMillis();
                posizioneClick = new Vettore2D(event.getX(0), event.getY(0));
            }
            gestisciDitoPremuto(event);
        }
    }

    private void gestisciDitoRilasciato(MotionEvent event) {
        // ogni dito che rimane (se ce ne sono ancora) rimane
        // dove si trova: la delta sarà quindi 0
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            if (id >= mNumeroDita) continue;
            mPuntiPrecedenti[id] = null;
            mPunti[id] = null;
        }
    }

    private void gestisciDitoPremuto(MotionEvent event) {
        // bisogna controllare che la quantità di dita che
        // vengono dette attive sia la stessa, oppure il sistema
        // "dimentica" di aver considerato una delle dita in precedenza
        for (int currentFinger = 0; currentFinger < mNumeroDita; currentFinger++) {

            // Slots whose pointer id is absent from the event are cleared so a finger the system
            // stopped reporting is not left pressed.
            if (event.findPointerIndex(currentFinger) == -1) {
                mPunti[currentFinger] = null;
                mPuntiPrecedenti[currentFinger] = null;
            }

            if (currentFinger < event.getPointerCount()) {
                int idPuntatore;
                Vettore2D posPunto;
                try {
                    idPuntatore = event.getPointerId(currentFinger);
                    posPunto = new Vettore2D(event.getX(currentFinger), event.getY(currentFinger));
                } catch (IllegalArgumentException e) {
                    // On an inconsistent event the remaining fingers are left unchanged for this
                    // event.
                    return;
                }
                // A pointer id past the tracked slots (a third finger, or a second one on the
                // one-finger SimpleTouchHelper) is not tracked.
                if (idPuntatore >= mNumeroDita) continue;
                // A new finger only records its position; its previous stays null so its first
                // delta is zero.
                if (mPunti[idPuntatore] == null) {
                    mPunti[idPuntatore] = posPunto;
                } else {
                    if (mPuntiPrecedenti[idPuntatore] != null) {
                        mPuntiPrecedenti[idPuntatore].set(mPunti[idPuntatore]);
                    } else {
                        mPuntiPrecedenti[idPuntatore] = new Vettore2D(posPunto);
                    }
                    // cerca di evitare i salti nella posizione del puntatore
                    // che ogni tanto succedono

                    if (Vettore2D.sottrai(mPunti[idPuntatore], posPunto)
                            .getLength() < 64) {
                        mPunti[idPuntatore].set(posPunto);
                    }
                }
            }
        }
    }

    /**
     * Reading the flag clears it, so each click is reported at most once.
     */
    public boolean wasClick() {
        boolean currentClick = isClick;
        isClick = false;
        return currentClick;
    }

    public void setClick(boolean click) {
        this.isClick = click;
    }
}
