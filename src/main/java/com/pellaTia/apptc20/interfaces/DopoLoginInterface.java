package com.pellaTia.apptc20.interfaces;

/**
 * What to do after an inline login or registration.
 */
public interface DopoLoginInterface {
    /**
     * Login or registration did not succeed.
     */
    void fallito();

    /**
     * Login or registration succeeded.
     */
    void risucito();
}
