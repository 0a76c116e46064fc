/*
 * Callback pair reporting an exit attempt's outcome, or that it was cancelled.
 */
package com.obravan.app;

public interface IExitCallback {
    
    void onExit(boolean success);

    void onCancel();

}
