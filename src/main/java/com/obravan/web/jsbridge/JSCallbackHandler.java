package com.obravan.web.jsbridge;

/**
 * Given to a bridged method that answers the page later (its second parameter):
 * complete(value) delivers the value to the page's callback on the UI thread.
 */
public interface JSCallbackHandler {

    void complete(String value);
}
