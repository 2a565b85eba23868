package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;

/**
 * Callback with which a menu (drawer, bottom panel or list) hands the host the fragment chosen by
 * the user; titolo is null or a hint such as "schermo intero".
 */
public interface MenuDinamicoSceltaSelezionata {

    /**
     * Implementations must accept a null titolo.
     */
    void onSceltoFrammento(Fragment fragment, String titolo);
}
