package com.obravan.sdk.common.plugin.manager;

/**
 * 服务器上插件的版本信息
 */
public class UpdataInfo {
	private int version = 0;
	private String url = null;
	private String description = null;
	private boolean needRestart = false;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isNeedRestart() {
		return needRestart;
	}

	public void setNeedRestart(boolean needRestart) {
		this.needRestart = needRestart;
	}
}
