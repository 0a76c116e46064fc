package com.obravan.sdk.common.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final int DOWNLOAD_CONNECT_TIMEOUT = 10 * 1000;
    private static final int DOWNLOAD_READ_TIMEOUT = 30 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * 表单方式 POST, 返回状态码 200 时的响应内容, 否则返回 null
     */
    public static String doPost(Context context, String url, int connectTimeout, int readTimeout, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            byte[] data = body.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "doPost Http Status Error => " + code + " : " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "doPost Error => " + url + " : " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 下载文件到 filePath, 通过 listener 报告进度/完成/失败; 成功返回文件路径, 失败返回 null
     */
    public static String downloadFile(Context context, String url, String filePath, ProgressListener listener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        File file = new File(filePath);
        File tempFile = new File(filePath + ".tmp");
        boolean finished = false;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.e(TAG, "downloadFile Path Error => " + parent);
                return null;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT);
            conn.setReadTimeout(DOWNLOAD_READ_TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "downloadFile Http Status Error => " + code + " : " + url);
                return null;
            }
            long total = conn.getContentLength();
            long current = 0;
            long reported = -1;
            in = conn.getInputStream();
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                // 按百分比(长度未知时按64K)报告进度
                long step = total > 0 ? current * 100 / total : current / (64 * 1024);
                if (listener != null && step != reported) {
                    reported = step;
                    listener.onDownloadProgress(current, total);
                }
            }
            out.close();
            out = null;
            if (total > 0 && current != total) {
                Log.e(TAG, "downloadFile Incomplete => " + current + " / " + total);
                return null;
            }
            if (file.exists() && !file.delete()) {
                Log.e(TAG, "downloadFile Cannot Replace => " + filePath);
                return null;
            }
            if (!tempFile.renameTo(file)) {
                Log.e(TAG, "downloadFile Rename Error => " + filePath);
                return null;
            }
            finished = true;
            Log.d(TAG, "downloadFile Finished => " + url + " : " + current + " bytes");
            return filePath;
        } catch (Exception e) {
            Log.e(TAG, "downloadFile Error => " + url + " : " + e);
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (listener != null) {
                if (finished) {
                    listener.onDownloadFinished();
                } else {
                    listener.onDownloadFailed();
                }
            }
        }
    }
}
