/*
 * Single-method callback that a personal-data task invokes when it finishes.
 */
package com.pellaTia.androidAppUtils.Async;

public interface InterfaceDatiPersonaliFinalize {
    void finalizeTask();
}
