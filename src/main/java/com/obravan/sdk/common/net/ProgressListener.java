/*
 * Callbacks for a download's byte progress and its failure, validation, merge or ready-to-install
 * outcome.
 */
package com.obravan.sdk.common.net;

import com.obravan.updater.LocalUpgradeInfo;

public interface ProgressListener {
    
	void onDownloadProgress(long currentBytes, long totalBytes);
	void onDownloadFailed();
	void onDownloadFinished();
	void onValidationFailed();
	void onReadyToInstall(LocalUpgradeInfo result);
    void onMergeFailed();
}
