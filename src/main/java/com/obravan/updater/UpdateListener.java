package com.obravan.updater;

public abstract interface UpdateListener {
    void onGetUpdateInfo(int status);
}
