/*
 * Tracks whether a member has completed real-name binding and can open the form that submits it.
 * checkRealNameBindingStatus parses and range-checks the uid, then starts a background thread that
 * posts it to the check URL and maps the JSON "ret" field onto the STATUS constants. If the server
 * reports no binding and sets "launch" to 1, that thread calls launchRealNameSubmit, which builds
 * RealNameDialog on the UI thread and records a successful binding. The status field is shared
 * across threads, and memberId is only set by a check, so a check has to run before the dialog
 * opens.
 */
package com.obravan.account;

import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.net.Hosts;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 *
 * @filename RealNameManager
 * @description 实名制管理类
 *
 */
public class RealNameManager {
    /**
     * The three STATUS values double as the server's "ret" codes; -1 covers not yet checked, check
     * in flight, request failed and unrecognised codes.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_NOT_BINDING = 0;
    public static final int STATUS_ALREADY_BINDING = 1;
    /**
     * Milliseconds, applied to both the connect timeout and the socket read timeout.
     */
    private static final int HTTP_TIME_OUT = 10000;

    /**
     * Volatile because the worker thread writes it while getRealNameBindingStatus is read from
     * other threads.
     */
    private volatile int realNameBindingStatus = STATUS_UNKNOWN;
    /**
     * Passed to RealNameDialog, so opening the dialog before any accepted check sends 0.
     */
    private int memberId = 0;
    /**
     * Only stored and returned by isForce; the check itself never consults it.
     */
    private boolean isForce = false;

    /**
     * Check RealName Binding Status
     * @param uid member id, must be at least 10000
     * @param _isForce whether real-name binding is forced
     */
    public void checkRealNameBindingStatus(String uid, boolean _isForce) {
        // Stored before the uid is validated, so a rejected uid still updates the flag.
        isForce = _isForce;
        try {
            // A null, non-numeric or out-of-int-range uid throws NumberFormatException and falls
            // back to 0, which the range check below then rejects.
            memberId = Integer.parseInt(uid);
        } catch (Exception e) {
            memberId = 0;
            e.printStackTrace();
        }

        // For example "9999" is rejected and "10000" accepted; on rejection no request is sent and
        // the status keeps its previous value.
        if (memberId < 10000) {
            Log.e("ENJOY_GAME", "RealName Check => Invalid UID : "+uid);
            return;
        }

        // Runs the request off the calling thread because Android refuses network access on the
        // main thread.
        new Thread(new RealNameCheckRunnable()).start();
    }

    /**
     * Launch RealName Submit
     */
    public void launchRealNameSubmit(final RealNameSubmitCallback _callback) {
        // The dialog must be built on the UI thread, which lets the worker thread trigger it
        // safely.
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RealNameDialog(GameActivity.getInstance(), memberId, new RealNameSubmitCallback() {
                    @Override
                    public void callback(int status, String message) {
                        // Only a successful binding is recorded, so a cancelled or failed submit
                        // never downgrades the stored status.
                        if (status == RealNameManager.STATUS_ALREADY_BINDING) {
                            realNameBindingStatus = STATUS_ALREADY_BINDING;
                        }
                        // The callback is optional; the automatic launch from the check passes
                        // null.
                        if (_callback != null) {
                            _callback.callback(status, message);
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Get RealName Binding Status
     */
    public int getRealNameBindingStatus() {
        return realNameBindingStatus;
    }

    /**
     * Accepts any int without checking it against the three STATUS constants.
     */
    public void setRealNameBindingStatus(int realNameBindingStatus) {
        this.realNameBindingStatus = realNameBindingStatus;
    }

    public boolean isForce() {
        return isForce;
    }

    /**
     *
     * @description RealName Check Runnable
     *
     */
    private class RealNameCheckRunnable implements Runnable {
        @Override
        public void run() {
            // Reset first so readers see STATUS_UNKNOWN while the request runs and after any
            // failure.
            realNameBindingStatus = STATUS_UNKNOWN;

            HttpClient httpClient = null;
            try {
                HttpPost httpPost = new HttpPost(Hosts.getRealNameCheckUrl());
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIME_OUT);
                HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIME_OUT);
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
                // Disables the Expect: 100-continue handshake so headers and body go out together.
                HttpProtocolParams.setUseExpectContinue(httpParams, false);
                httpPost.setParams(httpParams);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // Sends the id as the single form field, for example realname_uid=123456.
                nvps.add(new BasicNameValuePair("realname_uid", String.valueOf(memberId)));

                httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

                httpClient = new DefaultHttpClient(httpParams);
                HttpResponse response = httpClient.execute(httpPost);

                // Any non-200 reply only logs, leaving the status at STATUS_UNKNOWN.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseJson = EntityUtils.toString(response.getEntity());
                    Log.d("ENJOY_GAME", "RealName Check response => " + responseJson);

                    JSONObject rootObject = new JSONObject(responseJson);
                    // A missing or non-integer "ret" throws JSONException, which the catch below
                    // absorbs, leaving STATUS_UNKNOWN.
                    int status = rootObject.getInt("ret");
                    if (status == STATUS_NOT_BINDING) {
                        realNameBindingStatus = STATUS_NOT_BINDING;
                    } else if (status == STATUS_ALREADY_BINDING) {
                        realNameBindingStatus = STATUS_ALREADY_BINDING;
                    } else {
                        realNameBindingStatus = STATUS_UNKNOWN;
                    }

                    // The form opens automatically only when the server reports no binding and
                    // sets "launch" to 1; an absent "launch" counts as 0.
                    if (realNameBindingStatus == STATUS_NOT_BINDING && rootObject.optInt("launch", 0) == 1) {
                        launchRealNameSubmit(null);
                    }

                } else {
                    Log.e("ENJOY_GAME", "RealName Check Error => " + response.getStatusLine().getStatusCode());
                }
            } catch (Throwable e) {
                // Any failure, including timeouts and JSON errors, ends here with the status still
                // STATUS_UNKNOWN.
                e.printStackTrace();
                Log.e("ENJOY_GAME", "RealName Check Error => " + e.getMessage());
            } finally {
                // Releases the client's connections on success and failure alike; the client is
                // null when the failure came before it was created.
                if (httpClient != null) httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
