/*
 * Receives install events for the single plugin package named by getPackageName.
 */
package com.obravan.sdk.common.plugin.manager;

public interface IPluginInstallCallback {
	
	void onAdded(boolean needRestart);
	void onRemoved(boolean needRestart);
	void onReplaced(boolean needRestart);
	
	String getPackageName();

}
