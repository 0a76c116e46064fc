/*
 * Holds the result of a version check parsed from a JSON reply with parseInfo, and turns it into
 * an update decision for a given client version. The parsed updateStatus gates everything:
 * needUpdate is true only once parsing finished with status 2 and the reply's version is newer,
 * and getStatus then maps the update mode to 1 or 2. Instances come only from parseInfo, since the
 * constructor is private.
 */
package com.obravan.updater;

import org.json.JSONObject;

public class UpdateInfo {

    /**
     * Filled from fullpack.ver and compared with the client's version code in needUpdate.
     */
    private int latestVersionCode = 0; //最新版本代码，低于此值的版本都应提示更新。
    private int updateMode = 2; // 1=全量更新; 其他按模式2处理;
    private int hintMode = 1;
    private int downloadMode = 2;
    private boolean ignorable = true;  // 是否可忽略本版本
    private String fullpackUrl = "";
    private long fullpackSize = 0;
    private String fullpackMd5 = "";
    private String updateDesc = "";

    /**
     * Set by parseInfo from the reply's ret value: 404 gives 1, any other value than 200 gives 0,
     * and 200 keeps 2.
     */
    private int updateStatus = 0;  // 0=版本检测失败; 1=无更新信息; 2=版本检测完成;
    private int ignorePackageMode = 1;
    private String ignorePackageName;

    private String url ;

    private UpdateInfo() {
    }

    public int getLatestVersionCode() {
        return latestVersionCode;
    }

    public void setLatestVersionCode(int latestVersionCode) {
        this.latestVersionCode = latestVersionCode;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(int updateMode) {
        this.updateMode = updateMode;
    }

    public int getDownloadMode() {
        return downloadMode;
    }

    public void setDownloadMode(int downloadMode) {
        this.downloadMode = downloadMode;
    }

    public int getHintMode() {
        return hintMode;
    }

    public void setHintMode(int hintMode) {
        this.hintMode = hintMode;
    }

    public boolean isIgnorable() {
        return ignorable;
    }

    public void setIgnorable(boolean ignorable) {
        this.ignorable = ignorable;
    }

    public String getFullpackUrl() {
        return fullpackUrl;
    }

    public void setFullpackUrl(String fullpackUrl) {
        this.fullpackUrl = fullpackUrl;
    }

    public long getFullpackSize() {
        return fullpackSize;
    }

    public void setFullpackSize(long fullpackSize) {
        this.fullpackSize = fullpackSize;
    }

    public String getFullpackMd5() {
        return fullpackMd5;
    }

    public void setFullpackMd5(String fullpackMd5) {
        this.fullpackMd5 = fullpackMd5;
    }

    public String getUpdateDesc() {
        return updateDesc;
    }

    public void setUpdateDesc(String updateDesc) {
        this.updateDesc = updateDesc;
    }

    public int getIgnorePackageMode() {
        return ignorePackageMode;
    }

    public void setIgnorePackageMode(int ignorePackageMode) {
        this.ignorePackageMode = ignorePackageMode;
    }

    public String getIgnorePackageName() {
        return ignorePackageName;
    }

    public void setIgnorePackageName(String ignorePackageName) {
        this.ignorePackageName = ignorePackageName;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public boolean needUpdate(int clientVersionCode) {
        // The comparison is strict, so a client already on the latest version gets false. With
        // status 1 or 0 it is also false, whatever the versions are.
        return updateStatus == 2 && latestVersionCode > clientVersionCode;
    }

    public int getStatus(int clientVersionCode) {
        int status = 0;
        if (needUpdate(clientVersionCode)) {
            // Worked example: with status 2, latest 105 and client 100, update mode 1 gives 1 and
            // mode 3 gives 2. A client on 105 gets 0.
            status = getUpdateMode() == 1 ? 1 : 2;
        }
        return status;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static UpdateInfo parseInfo(JSONObject data) {
        UpdateInfo info = null;

        try {
            info = new UpdateInfo();
            // Status starts at 2 and is lowered only by the ret checks below. A reply that gets
            // past them is treated as a finished check.
            info.setUpdateStatus(2);

            // A missing ret key throws and the method returns null, not a status-0 object, so
            // callers must handle null separately.
            if (data.getInt("ret") == 404) {
                info.setUpdateStatus(1);
                return info;
            }

            if (data.getInt("ret") != 200) {
                info.setUpdateStatus(0);
                return info;
            }

            // um, dm, hm, ig and the fullpack block are read with the throwing getters, so if any
            // of them is missing the result is null. ig_pm, ig_pn, url and ud fall back to
            // defaults instead.
            info.setUpdateMode(data.getInt("um"));
            info.setDownloadMode(data.getInt("dm"));
            info.setHintMode(data.getInt("hm"));
            info.setIgnorable(data.getBoolean("ig"));
            info.setIgnorePackageMode(data.optInt("ig_pm", 1));
            // The ignore package name is trimmed, so a value made only of spaces becomes empty.
            info.setIgnorePackageName(data.optString("ig_pn", "").trim());
            info.setUrl(data.optString("url", ""));
            info.setUpdateDesc(data.optString("ud", ""));

            JSONObject fullPackDataBlock = data.getJSONObject("fullpack");

            info.setLatestVersionCode(fullPackDataBlock.getInt("ver"));
            info.setFullpackUrl(fullPackDataBlock.getString("url"));
            info.setFullpackSize(fullPackDataBlock.getLong("size"));
            info.setFullpackMd5(fullPackDataBlock.getString("md5"));

            return info;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


}
