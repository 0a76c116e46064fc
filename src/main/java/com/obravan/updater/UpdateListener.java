/*
 * Single-method callback that passes an integer update status to its implementer.
 */
package com.obravan.updater;

public interface UpdateListener {
    void onGetUpdateInfo(int status);
}
