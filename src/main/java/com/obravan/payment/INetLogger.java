/*
 * Declares a logging contract for named events with string attributes, start, finish and fail
 * markers for named levels, purchase records and error reports.
 */
package com.obravan.payment;

import android.content.Context;

import java.util.HashMap;

public interface INetLogger {
	public abstract void onEvent(Context context, String eventName, HashMap<String, String> attributes);
	public abstract void startLevel(String levelName);
	public abstract void finishLevel(String levelName);
	public abstract void failLevel(String levelName);
	public abstract void pay(double cash, String item, int amount, double price, int source);
	public abstract void reportError(Context context, String error);
}
