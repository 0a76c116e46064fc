package com.obravan.sdk.common.plugin.manager;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * 解析插件检查地址返回的xml:
 * <info><version>2</version><url>...</url><description>...</description><needrestart>true</needrestart></info>
 */
public class UpdataInfoParser {
	private static final String TAG = "ddzplugin";

	public static UpdataInfo getUpdateInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		UpdataInfo info = new UpdataInfo();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("version".equals(name)) {
					info.setVersion(Integer.parseInt(parser.nextText().trim()));
				} else if ("url".equals(name)) {
					info.setUrl(parser.nextText().trim());
				} else if ("description".equals(name)) {
					info.setDescription(parser.nextText());
				} else if ("needrestart".equals(name)) {
					info.setNeedRestart(Boolean.parseBoolean(parser.nextText().trim()));
				}
			}
			type = parser.next();
		}
		Log.d(TAG, "Plugin Info => " + info.getVersion() + " : " + info.getUrl() + " / restart = " + info.isNeedRestart());
		return info;
	}
}
