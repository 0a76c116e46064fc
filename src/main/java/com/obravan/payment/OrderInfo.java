/*
 * Mutable record of one purchase, passed to gateways and loggers, with public fields and no
 * checks. It holds ids for the order, user and SDK user, the item, the amount, a token, flags for
 * fast, single-player and web orders, a web callback handler and the gateway id.
 */
package com.obravan.payment;

import com.obravan.web.jsbridge.JSCallbackHandler;

public class OrderInfo {
	public String orderId = null;	
	public String uidStr = null;	
	public String sdkUID = null;    
    public String unameStr= null;   	
    public String itemName = null;
    public String itemId =null;
    /**
     * The float literal widens to the double 0.0.
     */
    public double payAmount = 0.00f;    
    public String token = null;    
    public boolean isFastPay = true;
    public boolean isSinglePlayerOrder = false;
    public boolean isWebOrder = false;
    public JSCallbackHandler webPaymentCallback = null;	
    public int gwId = 0;
    
    /**
     * Prints every field except webPaymentCallback; null strings print as "null".
     */
    public String toString() {
    	return "orderId = " + orderId + " uidStr = " + uidStr + " sdkUID = " + sdkUID + 
    			" unameStr = " + unameStr + " itemName = " + itemName + " itemId = " + itemId + 
    			" payAmount = " + payAmount + " token = " + token + " isFastPay = " + isFastPay + 
    			" isSinglePlayerOrder = " + isSinglePlayerOrder + " isWebOrder = " + isWebOrder + " gwId = " + gwId;
    }	
}
