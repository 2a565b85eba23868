package com.pellaTia.apptc20.beans;

import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;

import java.lang.reflect.Field;

/**
 * TCDBHelper and CentraleNotificheDatiCambiati (whose timer opens the database) are singletons
 * that keep the Context they were first given: under Robolectric they outlive the test's
 * application and its files. Each test drops them and so starts on a new, empty database.
 */
public final class DbDiProva {

    private DbDiProva() {
    }

    public static void nuovo() throws Exception {
        for (Class<?> c : new Class<?>[] { TCDBHelper.class, CentraleNotificheDatiCambiati.class }) {
            Field my = c.getDeclaredField("my");
            my.setAccessible(true);
            my.set(null, null);
        }
    }
}
