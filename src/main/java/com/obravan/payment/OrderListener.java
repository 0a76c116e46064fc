/*
 * Receives either the server order id with the request details and the raw response map, or an
 * error status code.
 */
package com.obravan.payment;

import java.util.HashMap;

public interface OrderListener {
	void onOrder(String orderId, String gameOrderId, double payMoney, String uidStr, String itemName, String itemId, HashMap<String, Object> map);
	void onError(int statusCode);
}
