package com.obravan.account;

/**
 *
 * @filename RealNameSubmitCallback
 * @description 实名制提交回调
 *
 */
public interface RealNameSubmitCallback {
    /**
     * status uses the RealNameManager STATUS_ constants.
     */
    public void callback(int status, String msg);
}
