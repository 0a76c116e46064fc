/*
 * Runs the app's self-update flow. checkUpdate posts client info to the configured update URL on a
 * background thread, parses and caches the reply, reports its status, and passes a needed update
 * to startUpdate unless a named package is installed. startUpdate uses the update, download and
 * hint modes plus any saved LocalUpgradeInfo to choose one of four paths: a browser guide, an
 * install offer for a ready package, a download dialog, or a silent download. startDownload
 * fetches the full package to one fixed file, checks its size and MD5, and saves it as ready. The
 * singleton holds the last Activity and the download dialog's shared status and file path.
 */
package com.obravan.updater;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.obravan.app.GameActivity;
import com.obravan.config.ConfigManager;
import com.obravan.config.ConfigUtils;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.net.ProgressListener;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UpdateAgent {

    private static final String TAG = "ENJOY_GAME";
    private static UpdateAgent _instance;
    /**
     * Set by each checkUpdate call and read by every later dialog, download and storage lookup, so
     * none of those may run before checkUpdate has received a non-null activity.
     */
    private Activity _activity = null;

    /**
     * Download-dialog state shared by UI clicks and download callbacks. It is 1 while a download
     * runs and 2 after onDownloadFinished. It is 3, 4 or 5 after a download, validation or merge
     * failure, and 9 once the installer has been launched. 0 resets it.
     */
    private int upgrade_status = 0;
    /**
     * APK path handed to the installer when status reaches 9, kept so a later OK tap can rerun the
     * installer without downloading again.
     */
    private String upgrade_file = null;

    private UpdateAgent() {
    }

    public static UpdateAgent getInstance() {
        if (_instance == null) {
            _instance = new UpdateAgent();
        }
        return _instance;
    }

    /**
     * Returns at once and does all network work on a new thread; a null activity makes the call do
     * nothing. extParams entries are written over the client info map, so a key present in both
     * takes the extParams value converted with String.valueOf.
     */
    public void checkUpdate(Activity activity, final JSONObject extParams, final boolean needNotifyUser, final UpdateListener updateListener) {
        if (null == activity) {
            return;
        }

        _activity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String updateURL = ConfigManager.getUpdateUrl(_activity);
                Log.d(TAG, "Start Update Check : " + updateURL);
                Map<String, String> params = ConfigUtils.getClientInfoMap(_activity);
                if (null != extParams) {
                    try {
                        // An exception while copying extras is caught and logged, so the check
                        // still runs with whichever keys were copied before it.
                        Iterator<String> paramsKeys = extParams.keys();
                        while (paramsKeys.hasNext()) {
                            String key = paramsKeys.next();
                            params.put(key, String.valueOf(extParams.get(key)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (GameActivity.IS_DEBUG_MODE) {
                    for (String key : params.keySet()) {
                        Log.d(TAG, "Update Param => " + key + " : " + params.get(key));
                    }
                }
                // Posts with two timeouts, 3000 and 5000 ms. A null or empty response ends the
                // check with only the log line below.
                String updateResponse = HttpUtils.doPost(_activity, updateURL, 3 * 1000, 5 * 1000, params);
                Log.d(TAG, "Update Response = " + updateResponse);
                if (!TextUtils.isEmpty(updateResponse)) {
                    try {
                        JSONObject responseObject = new JSONObject(updateResponse);
                        UpdateInfo updateInfo = UpdateInfo.parseInfo(responseObject);
                        if (null != updateInfo) {
                            // The raw response is cached as updateinfo.json only after it parses
                            // into a non-null UpdateInfo.
                            Utils.saveLocalConfig(_activity, "updateinfo.json", updateResponse);
                            int currentVersionCode = BaseUtils.getVersionCode(_activity);
                            if (updateListener != null) {
                                // The listener hears the status for each parsed response, whether
                                // or not an update is then started.
                                updateListener.onGetUpdateInfo(updateInfo.getStatus(currentVersionCode));
                            }
                            if (updateInfo.needUpdate(currentVersionCode)) {
                                // Ignore-package mode 2 also skips the update if the named package
                                // was ever installed. The next check skips it in any mode if the
                                // package is installed now.
                                if (updateInfo.getIgnorePackageMode() == 2
                                        && ApkUtils.isAppInstalledInHistory(_activity, updateInfo.getIgnorePackageName())) {
                                    // 游戏曾经安装过
                                    Log.d(TAG, "Ignore update since package had been installed in history => " + updateInfo.getIgnorePackageName());
                                    return;
                                }
                                if (ApkUtils.isAppInListInstalled(_activity, updateInfo.getIgnorePackageName())) {
                                    // 游戏已经安装
                                    Log.d(TAG, "Ignore update since package had been installed => " + updateInfo.getIgnorePackageName());
                                    return;
                                }
                                startUpdate(updateInfo, needNotifyUser);
                            }
                        }
                    } catch (Exception e) {
                        // Parse or processing errors are only logged. If one happens before
                        // onGetUpdateInfo, the listener is never called for this check.
                        e.printStackTrace();
                        Log.e(TAG, "Update Info data Error : " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * start to Update Game with updateInfo
     */
    protected void startUpdate(final UpdateInfo updateInfo, final boolean needNotifyUser) {
        // The saved record is read once and used for two things: the ignore test and whether a
        // verified package is already on disk.
        LocalUpgradeInfo localUpgradeInfo = LocalUpgradeInfo.loadLatestUpgradeInfo(_activity);
        // An earlier ignore is honoured only on automatic checks (needNotifyUser false), only
        // outside update modes 1 and 2, and only when the saved version code equals this latest
        // version code. For example, ignoring version 12 does not silence an offer of 13.
        if (!needNotifyUser && updateInfo.getUpdateMode() != 1 && updateInfo.getUpdateMode() != 2) {
            // 如果用户已经选择放弃更新，则静默忽略
            if (null != localUpgradeInfo && updateInfo.isIgnorable() //
                    && localUpgradeInfo.isIngored() //
                    && localUpgradeInfo.getVersionCode() == updateInfo.getLatestVersionCode()) {
                Log.d(TAG, "User has ignored this update, just keep slient");
                return;
            }
        }

        // A null saved record counts as not ready. Readiness decides between offering installation
        // and downloading again.
        boolean updateReady = (null != localUpgradeInfo && localUpgradeInfo.isReady(updateInfo));
        Log.d(TAG, "Update   Mode  : " + updateInfo.getUpdateMode());
        Log.d(TAG, "Download Mode  : " + updateInfo.getDownloadMode());
        Log.d(TAG, "Hint     Mode  : " + updateInfo.getHintMode());
        Log.d(TAG, "Update   Ready : " + updateReady);

        // 如果设置成外部下载，则跳转
        if (updateInfo.getDownloadMode() == 4) {
            // This test runs before the readiness test, so download mode 4 always shows the
            // browser guide, even when a package is already downloaded.
            showUpdateGuideDialog(updateInfo);
            return;
        }

        if (updateReady) {
            // With a ready package, update mode 5 stays silent on automatic checks. Every other
            // case, including mode 5 when the user asked, shows the install dialog.
            if (updateInfo.getUpdateMode() == 5 && !needNotifyUser) {
                // 静默忽略
            } else {
                showUpdateDialog(updateInfo, localUpgradeInfo);
            }
        } else if (updateInfo.getUpdateMode() == 1 || updateInfo.getUpdateMode() == 3) {
            // Update modes 1 and 3 without a ready package ask the user before downloading; the
            // remaining modes fall through to a background download.
            showDownloadAndUpdateDialog(updateInfo);
        } else {
            // Background download is skipped entirely in download mode 3. In download mode 2 it is
            // skipped only while on a mobile network.
            if (updateInfo.getDownloadMode() == 3) {
                // 不下载
            } else if (updateInfo.getDownloadMode() == 2 && BaseUtils.isMobileNetwork(_activity)) {
                Log.d(TAG, "NO WIFI Network, ignore download");
            } else {
                // With no listener, startDownload runs on the caller's thread, which is the
                // checkUpdate worker when reached from there. It decides itself whether to show an
                // install dialog afterward.
                startDownload(updateInfo, null);
            }
        }
    }

    /**
     * Status and file are reset before the dialog is built, so state left by an earlier dialog
     * cannot make the new OK button skip the download or reinstall an old path.
     */
    private void showDownloadAndUpdateDialog(final UpdateInfo updateInfo) {
        upgrade_status = 0;
        upgrade_file = null;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Converts the byte size to MB shown with two decimals. For example, 52428800
                // bytes shows as 50.00.
                final float sizeF = updateInfo.getFullpackSize() / 1024f / 1024f;
                DecimalFormat df = new DecimalFormat("##0.00");
                final UpdateDialog dialog = new UpdateDialog(_activity);
                dialog.getUpdateContent().setText("更新包大小：" + df.format(sizeF) + " MB\n" + updateInfo.getUpdateDesc());

                dialog.getProgressBar().setVisibility(View.VISIBLE);
                dialog.getProgressBar().setMax(100);
                dialog.getProgressBar().setProgress(0);

                // In update modes 1 and 2 back, outside touch, close and cancel are all disabled
                // or hidden, leaving OK as the only control.
                boolean forceExit = (updateInfo.getUpdateMode() == 1 || updateInfo.getUpdateMode() == 2);
                dialog.setCancelable(!forceExit);
                dialog.setCanceledOnTouchOutside(!forceExit);

                dialog.getIgnoreCheckbox().setVisibility(View.GONE);
                if (forceExit) {
                    dialog.getCloseButton().setVisibility(View.INVISIBLE);
                    dialog.getCancelButton().setVisibility(View.GONE);
                } else {
                    dialog.getCloseButton().setVisibility(View.VISIBLE);
                    dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Ignoring here saves a record with empty file fields and the ignored
                            // flag set. startUpdate later matches that record by version code
                            // only.
                            if (updateInfo.isIgnorable() && dialog.getIgnoreCheckbox().isChecked()) {
                                // 忽略安装
                                LocalUpgradeInfo.saveUpgradeInfo(_activity, new LocalUpgradeInfo(updateInfo.getLatestVersionCode(), "", "", "", true));
                            }
                            dialog.dismiss();
                        }
                    });
                    if (updateInfo.isIgnorable()) {
                        dialog.getIgnoreCheckbox().setVisibility(View.VISIBLE);
                    }
                }
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK has three roles. It does nothing while a download runs, reruns the
                        // installer once status is 9 and the file still exists, and otherwise
                        // starts a fresh download.
                        if (upgrade_status == 1) {
                            // downloading ignore
                            return;
                        } else if (upgrade_status == 9 && !TextUtils.isEmpty(upgrade_file) && FileUtils.isFileExists(upgrade_file)) {
                            ApkUtils.installApk(_activity, upgrade_file);
                            upgrade_status = 0;
                            upgrade_file = null;
                            return;
                        }
                        // The button is disabled and status set to 1 on the UI thread before the
                        // worker starts, so a quick second tap cannot start a second download.
                        dialog.getOkButton().setText("下载中...");
                        dialog.getOkButton().setEnabled(false);
                        upgrade_status = 1;
                        // startDownload blocks on the network and file hashing, so it runs on its
                        // own thread, and the callbacks it makes directly arrive on that thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startDownload(updateInfo, new ProgressListener() {
                                        @Override
                                        public void onDownloadProgress(long current, long total) {
                                            // Progress is only pushed while current is strictly
                                            // between 0 and total. For example, 3 MB of 12 MB
                                            // gives 25. The product current * 100 is computed as a
                                            // long, so large files do not overflow int, and 100 is
                                            // set in onDownloadFinished instead.
                                            if (current > 0 && total > 0 && total > current) {
                                                long percent = (current * 100 / total);
                                                dialog.getProgressBar().setProgress((int) percent);
                                            }
                                        }

                                        @Override
                                        public void onDownloadFinished() {
                                            dialog.getProgressBar().setProgress(100);
                                            upgrade_status = 2;
                                        }

                                        @Override
                                        public void onDownloadFailed() {
                                            dialog.getProgressBar().setProgress(0);
                                            upgrade_status = 3;
                                            // After failure statuses 3, 4 and 5 OK is re-enabled,
                                            // and since the status is neither 1 nor 9, the next
                                            // tap starts a new download.
                                            updateOkButton(dialog, "火速更新", true);
                                        }

                                        @Override
                                        public void onValidationFailed() {
                                            dialog.getProgressBar().setProgress(0);
                                            upgrade_status = 4;
                                            updateOkButton(dialog, "火速更新", true);
                                        }

                                        @Override
                                        public void onMergeFailed() {
                                            dialog.getProgressBar().setProgress(0);
                                            upgrade_status = 5;
                                            updateOkButton(dialog, "火速更新", true);
                                        }

                                        @Override
                                        public void onReadyToInstall(final LocalUpgradeInfo localUpgradeInfo) {
                                            // Status becomes 9 and the path is kept, so pressing
                                            // OK again reruns the installer. The timer re-enables
                                            // the button after 3000 ms so that is possible.
                                            updateOkButton(dialog, "正在安装...", false);
                                            Log.d(TAG, "Start install apk : " + localUpgradeInfo.getFileName());
                                            upgrade_file = localUpgradeInfo.getFileName();
                                            ApkUtils.installApk(_activity, upgrade_file);
                                            upgrade_status = 9;
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    updateOkButton(dialog, "火速更新", true);
                                                }
                                            }, 3000);
                                        }

                                        // Button text and enabled state must be changed on the UI
                                        // thread. onReadyToInstall and the failure calls made by
                                        // startDownload run on the download thread.
                                        private void updateOkButton(final UpdateDialog dialog, final String title, final boolean enable) {
                                            _activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.getOkButton().setText(title);
                                                    dialog.getOkButton().setEnabled(enable);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Offers an already verified package. OK calls the installer on every tap and leaves the
     * dialog open.
     */
    private void showUpdateDialog(final UpdateInfo updateInfo, final LocalUpgradeInfo localUpdateInfo) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateDialog dialog = new UpdateDialog(_activity);
                dialog.getUpdateContent().setText("安装包已经准备就绪，无需下载\n" + updateInfo.getUpdateDesc());
                boolean forceExit = (updateInfo.getUpdateMode() == 1 || updateInfo.getUpdateMode() == 2);
                dialog.getCloseButton().setVisibility(forceExit ? View.INVISIBLE : View.VISIBLE);
                dialog.setCancelable(!forceExit);
                dialog.setCanceledOnTouchOutside(!forceExit);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Start install apk : " + localUpdateInfo.getFileName());
                        ApkUtils.installApk(_activity, localUpdateInfo.getFileName());
                    }
                });
                dialog.getCancelButton().setVisibility(forceExit ? View.GONE : View.VISIBLE);
                dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignoring flags the existing record instead of replacing it, so the
                        // downloaded file path stays saved alongside the ignore flag.
                        if (updateInfo.isIgnorable() && dialog.getIgnoreCheckbox().isChecked()) {
                            Log.d(TAG, "Current Update is Ignored by user");
                            localUpdateInfo.setIngored(true);
                            LocalUpgradeInfo.saveUpgradeInfo(_activity, localUpdateInfo);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.getIgnoreCheckbox().setVisibility((forceExit || !updateInfo.isIgnorable()) ? View.INVISIBLE : View.VISIBLE);
                dialog.show();
            }
        });
    }

    /**
     * Reached for download mode 4. OK opens the update URL through GameActivity.openBrowser
     * instead of downloading; in update modes 1 and 2 the dialog stays open afterward.
     */
    private void showUpdateGuideDialog(final UpdateInfo updateInfo) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateDialog dialog = new UpdateDialog(_activity);
                dialog.getUpdateContent().setText(updateInfo.getUpdateDesc());
                boolean forceExit = (updateInfo.getUpdateMode() == 1 || updateInfo.getUpdateMode() == 2);
                dialog.getCloseButton().setVisibility(forceExit ? View.INVISIBLE : View.VISIBLE);
                dialog.setCancelable(!forceExit);
                dialog.setCanceledOnTouchOutside(!forceExit);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Open URL : " + updateInfo.getUrl());
                        GameActivity.openBrowser(updateInfo.getUrl());
                    }
                });
                dialog.getCancelButton().setVisibility(forceExit ? View.GONE : View.VISIBLE);
                dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (updateInfo.isIgnorable() && dialog.getIgnoreCheckbox().isChecked()) {
                            Log.d(TAG, "Current Update is Ignored by user");
                            // As in the download dialog, the ignore record carries only the latest
                            // version code and empty file fields.
                            LocalUpgradeInfo.saveUpgradeInfo(_activity, new LocalUpgradeInfo(updateInfo.getLatestVersionCode(), "", "", "", true));
                        }
                        dialog.dismiss();
                    }
                });
                dialog.getIgnoreCheckbox().setVisibility((forceExit || !updateInfo.isIgnorable()) ? View.INVISIBLE : View.VISIBLE);
                dialog.show();
            }
        });
    }

    /**
     * clear saved upgrade info, then download and verify current version's full package
     */
    private void startDownload(UpdateInfo updateInfo, ProgressListener progressListener) {
        // The saved record, including any ignore flag, is dropped before downloading and written
        // again only after verification passes, so an aborted download leaves no record pointing
        // at a partial file.
        LocalUpgradeInfo.clearUpgradeInfo(_activity);
        String filePath = getLocalUpdateFileName();
        // A missing storage path, a size of zero or less, or an empty URL or MD5 fails before any
        // network access, so the checks below always have a size and hash to compare with.
        if (TextUtils.isEmpty(filePath) || updateInfo.getFullpackSize() <= 0 //
                || TextUtils.isEmpty(updateInfo.getFullpackUrl()) //
                || TextUtils.isEmpty(updateInfo.getFullpackMd5())) {
            if (progressListener != null) progressListener.onDownloadFailed();
            return;
        }

        Log.d(TAG, "Start Download => " + updateInfo.getFullpackUrl() + " => " + filePath);
        // Every download writes to the same game_update.apk path. An empty returned path ends the
        // method without any further callback from here.
        String savedPath = HttpUtils.downloadFile(_activity, updateInfo.getFullpackUrl(), filePath, progressListener);
        Log.d(TAG, "Download Finished : " + savedPath);
        if (!TextUtils.isEmpty(savedPath)) {
            File savedFile = new File(savedPath);
            if (!savedFile.exists()) {
                Log.e(TAG, "Download File Not Found : " + savedPath);
                if (progressListener != null) progressListener.onDownloadFailed();
                return;
            }
            // Both the exact byte length and the MD5 must match. On a mismatch the file is
            // deleted, so it cannot be offered for installation later.
            boolean verifySize = (savedFile.length() == updateInfo.getFullpackSize());
            String saveMd5 = SignUtils.getMD5(savedFile);
            boolean verifyMd5 = (saveMd5.equalsIgnoreCase(updateInfo.getFullpackMd5()));
            Log.d(TAG, "Download Verify [Size]: " + verifySize + " => " + savedFile.length() + " / " + updateInfo.getFullpackSize());
            Log.d(TAG, "Download Verify [MD5 ]: " + verifyMd5 + " => " + saveMd5 + " / " + updateInfo.getFullpackMd5());
            if (verifySize && verifyMd5) {
                LocalUpgradeInfo localUpgradeInfo = new LocalUpgradeInfo(updateInfo.getLatestVersionCode(), savedPath, updateInfo.getFullpackMd5(), updateInfo.getUpdateDesc(), false);
                LocalUpgradeInfo.saveUpgradeInfo(_activity, localUpgradeInfo);
                if (progressListener != null) {
                    progressListener.onReadyToInstall(localUpgradeInfo);
                } else if (updateInfo.getHintMode() == 2//
                        || updateInfo.getUpdateMode() == 1 //
                        || updateInfo.getUpdateMode() == 3) {
                    // For a background download, a dialog appears only for hint mode 2 or update
                    // modes 1 and 3. Otherwise the package waits for a later startUpdate to find
                    // it ready.
                    showUpdateDialog(updateInfo, localUpgradeInfo);
                }
            } else {
                savedFile.delete();
                if (progressListener != null) progressListener.onValidationFailed();
            }
        }
    }

    /**
     * Uses the internal cache when external storage is unmounted and removable. Otherwise it uses
     * the external cache, falling back to public Downloads. It then ensures a game_update folder
     * exists and returns the fixed APK path inside it, or null if no directory works.
     */
    private String getLocalUpdateFileName() {
        String storageDir = null;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) && Environment.isExternalStorageRemovable()) {
            try {
                storageDir = _activity.getCacheDir().getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // getExternalCacheDir can return null. The resulting exception is caught and
                // leaves storageDir empty, so the Downloads fallback is tried next.
                storageDir = _activity.getExternalCacheDir().getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(storageDir)) {
                try {
                    storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(storageDir)) {
            Log.e(TAG, "Update File Cache Path Not accessable.");
            return null;
        }
        String filePath = storageDir + File.separator + "game_update";
        try {
            File folder = new File(filePath);
            if (!folder.exists()) {
                // mkdir creates only the final folder. On failure null is returned, and
                // startDownload then reports onDownloadFailed.
                if (!folder.mkdir()) {
                    Log.e(TAG, "Update FilePath Create Error => " + filePath);
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Create local cache fold failed => " + filePath + " : " + e.getMessage());
            return null;
        }
        String result = filePath + File.separator + "game_update.apk";
        Log.d(TAG, "Update FilePath => " + result);
        return result;
    }
}
