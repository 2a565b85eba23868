package com.pellaTia.apptc20.sinottico;

import com.pellaTia.apptc20.touchimage.TouchHelper;

/**
 * Tracciamento del tocco a un dito per SinotticoView (trascinamento e click): e' il TouchHelper
 * di touchimage limitato a un dito.
 */
public class SimpleTouchHelper extends TouchHelper {

    public SimpleTouchHelper(float density) {
        // The first argument limits tracking to one finger.
        super(1, density);
    }
}
