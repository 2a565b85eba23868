package com.pellaTia.apptc20.datafetch;

import com.pellaTia.apptc20.drawerLeft.Sezione;

/**
 * Notified when a refresh has changed the data of a section.
 */
public interface SezioneCambiataListener {
    /**
     * Receives the type of the section whose data changed.
     */
    void onSezioneCambiata(Sezione.TipoSezione tipoSezione);
}
