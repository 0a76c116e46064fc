/*
 * Does one API call when run: it checks connectivity, looks up the URL for the action in Hosts,
 * builds an encrypted form body with ApiRequestFactory, POSTs it with the shared client, and turns
 * a 200 reply into a result through ApiResponseFactory. Results reach the listener through
 * onSuccess or onError, tagged with the action number, with an error code from the constants below
 * or the HTTP status itself. Delivery is dropped when there is no listener or the context is an
 * Activity that is finishing.
 */
package com.obravan.net;

import android.app.Activity;
import android.content.Context;

import com.obravan.sdk.common.net.AndroidHttpClient;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.net.HttpClientFactory;
import com.obravan.sdk.common.utils.BaseUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class ApiAsyncTask implements Runnable {

    /**
     * These are compared against the "rc" entry of a response map, but only RESULT_OK and
     * RESULT_HTTP_OK are checked here (in handleCommonError); any other rc value reaches the
     * listener's onError unchanged, so listeners can compare it with these constants.
     */
    public static final int RESULT_OK = 100;
    public static final int RESULT_ERR_APP_KEY = 101;
    public static final int RESULT_ERR_DECODE = 102;
    public static final int RESULT_ERR_ACCESS_TOKEN = 104;
    public static final int RESULT_INVALID_ACCESS_TOKEN = 105;
    public static final int RESULT_USER_NOT_EXIST = 106;
    public static final int RESULT_ERR_PWD = 107;
    public static final int RESULT_ERR_NAME = 108;
    public static final int RESULT_INVALID_NAME = 109;
    public static final int RESULT_ERR_EMAIL = 110;
    public static final int RESULT_INVALID_EMAIL = 111;
    public static final int RESULT_INVALID_PWD = 112;
    public static final int RESULT_CANNOT_MODIFY = 125;
    public static final int RESULT_INVALID_REFRESH_TOKEN = 128;

    public static final int RESULT_HTTP_OK = 200;
    
    /**
     * Local codes, kept apart from the HTTP statuses that onError also receives: NETWORK_ERROR for
     * no connectivity or any exception while sending or parsing, BUSSINESS_ERROR for a body that
     * cannot be encoded or a reply without usable content.
     */
    public static final int NETWORK_ERROR = 600;
    public static final int BUSSINESS_ERROR = 610;
    
    private Context mContext;
    private int mReuqestAction;
    private ApiRequestListener mHandler;
    private Object mParameter;

    /**
     * Obtained once per task from the shared factory and used only in run.
     */
    private AndroidHttpClient mClient;

    ApiAsyncTask(Context context, int action, ApiRequestListener callback, Object parameter) {
        mContext = context;
        mReuqestAction = action;
        mHandler = callback;
        mParameter = parameter;
        
		mClient = HttpClientFactory.get().getSDKHttpClient(null);
    }

    @Override
    public void run() {

        HttpResponse httpResponse = null;
        HttpUriRequest request = null;
        try {
            if (!BaseUtils.isNetworkAvailable(mContext)) {
                onError(NETWORK_ERROR);
                return;
            }
            
            String api = Hosts.getApiUrls(mReuqestAction);
            HttpEntity entity;
            try {
				entity = ApiRequestFactory.getRequestEntity(api, mContext, mReuqestAction, mParameter);
			} catch (UnsupportedEncodingException e1) {
				onError(BUSSINESS_ERROR);
				return;
			}

			try {
                request = ApiRequestFactory.getRequest(api, mReuqestAction,
						entity, mContext);
                
				// The call is synchronous, so run blocks the thread that calls it until the reply
				// arrives or the client fails.
				httpResponse = mClient.execute(
						request);

				final int responseCode = httpResponse.getStatusLine()
						.getStatusCode();

				// A non-200 status is passed on as the code itself; for example, a 404 reply gives
				// onError(action, 404), which does not collide with the local 600 and 610 codes.
				if (HttpURLConnection.HTTP_OK == responseCode) {
					Object response = ApiResponseFactory.getResponse(mContext,
							mReuqestAction, httpResponse, null);
					
					if (response == null) {
						onError(BUSSINESS_ERROR);
					} else {
						onSuccess(response);
					}
				} else {
					onError(responseCode);
				}
            } catch (Exception e) {
                onError(NETWORK_ERROR);
                return;
            }
        } finally {
            // This runs on every exit path, the early returns included; aborting the request and
            // consuming the entity releases the connection back to the client.
            if (request != null) {
            	request.abort();
            }
            if (httpResponse != null) {
            	try {
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						httpEntity.consumeContent();
					}
				} catch (IOException e) {
				}
            }
        }
    }

    protected void onError(int error) {
        if (mHandler == null) {
        	return;
        }

        // Once the Activity is finishing, nothing is delivered, so the listener does not act on a
        // screen that is closing.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        mHandler.onError(mReuqestAction, error);
    }

    protected void onSuccess(Object object) {
        if (mHandler == null) {
            return;
        }

        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        // A map result must carry an Integer under "rc". With rc 100 or 200 the map goes to
        // onSuccess, any other rc goes to onError with that rc, and a map without "rc" gives
        // BUSSINESS_ERROR. An object that is not a map passes straight to onSuccess.
        if (object instanceof HashMap<?, ?>) {
            HashMap<?, ?> map = (HashMap<?, ?>) object;
            if (map.containsKey("rc")) {
                int code = (Integer) map.get("rc");
                if (!handleCommonError(code)) {
                    mHandler.onError(mReuqestAction, code);
                    return;
                }
            } else {
                mHandler.onError(mReuqestAction, BUSSINESS_ERROR);
                return;
            }
        }
        mHandler.onSuccess(mReuqestAction, object);
    }
    
    /**
     * 判断返回码是否表示成功
     * @param code
     * @return true if the code is RESULT_OK or RESULT_HTTP_OK
     */
    private boolean handleCommonError(int code) {
        
        if (code == RESULT_OK || code == RESULT_HTTP_OK) {
            return true;
        }

        return false;
    }

}
