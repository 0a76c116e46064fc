/*
 * Modal dialog that collects a real name and an ID number and submits them for real-name
 * verification. The confirm button checks both fields with IDCardUtils, shows a progress dialog
 * and posts the data on a worker thread. The worker reports to onResponse, which switches to the
 * UI thread to clear the progress dialog, show a toast and, on success, notify the callback with
 * RealNameManager.STATUS_ALREADY_BINDING and close. The close button reports -1 to the callback
 * and dismisses without contacting the server.
 */
package com.obravan.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obravan.app.GameActivity;
import com.obravan.gamesdk.R;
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

public class RealNameDialog extends Dialog {
    /**
     * Milliseconds, applied to both the connect timeout and the socket read timeout.
     */
    private static final int HTTP_TIME_OUT = 10000;

    /**
     * Set on the UI thread when a submission starts and cleared by onResponse, also on the UI
     * thread, so it is only read or written there.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Carries copies of the form values to a worker thread so the blocking HTTP call stays off the
     * UI thread.
     */
    private class RealNameSubmitRunnable implements Runnable {

        int uid;
        String name;
        String idno;
        RealNameSubmitCallback callback = null;

        public RealNameSubmitRunnable(int userid, String rname, String rid_no, RealNameSubmitCallback submitCallback) {
            uid = userid;
            name = rname;
            idno = rid_no;
            callback = submitCallback;
        }

        @Override
        public void run() {
            // Kept outside the try so the finally block can shut it down on every exit path.
            HttpClient httpClient = null;
            try {
                HttpPost postRequest = new HttpPost(Hosts.getRealNameSubmitUrl());

                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIME_OUT);
                HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIME_OUT);

                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
                // Turns off Expect: 100-continue, so the form body is sent along with the headers.
                HttpProtocolParams.setUseExpectContinue(httpParams,false);
                postRequest.setParams(httpParams);
                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("realname_uid", String.valueOf(uid)));
                params.add(new BasicNameValuePair("realname_name", name));
                params.add(new BasicNameValuePair("realname_idno", idno));

                // The three fields are sent as a UTF-8 URL-encoded form.
                postRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                httpClient = new DefaultHttpClient(httpParams);
                HttpResponse httpResponse = httpClient.execute(postRequest);
                // Success needs both HTTP 200 and "ret" == 0; any other status, a nonzero ret or
                // an exception goes to the failure path.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String response = EntityUtils.toString(httpResponse.getEntity());
                    Log.d("ENJOY_GAME", "RealName Submit response => " + response);
                    JSONObject resObj = new JSONObject(response);
                    // getInt throws if "ret" is missing or not numeric, which lands in the catch
                    // and is reported as a failure with no message.
                    if (resObj.getInt("ret") == 0) {
                        // succeed to submit
                        onResponse(true, resObj.optString("msg", null), callback);
                    } else {
                        onResponse(false, resObj.optString("msg", null), callback);
                    }
                } else {
                    Log.e("ENJOY_GAME", "RealName Submit Error => " + httpResponse.getStatusLine().getStatusCode());
                    onResponse(false, null, callback);
                }

            } catch (Throwable t) {
                t.printStackTrace();
                Log.e("ENJOY_GAME", "RealName Submit Error => " + t.getMessage());
                onResponse(false, null, callback);
            } finally {
                // Releases the client's connections on success and failure alike.
                if (httpClient != null) httpClient.getConnectionManager().shutdown();
            }
        }
    }

    public RealNameDialog(Context context, int uid, RealNameSubmitCallback callback) {
        super(context);

        // Back presses and outside touches cannot close the dialog, so it ends only through the
        // close button or a successful submit.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wonder_realname_dialog, null);
        this.setContentView(view);

        final EditText nameEditText = view.findViewById(R.id.wonder_realname_name_edit);
        final EditText idnoEditText = view.findViewById(R.id.wonder_realname_idno_edit);
        // Typing is limited to digits and X/x.
        idnoEditText.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'X', 'x' };
            }

            @Override
            public int getInputType() {
                // Reports a text input class so the soft keyboard offers letters and 'X' can be
                // typed.
                return InputType.TYPE_CLASS_TEXT;
            }
        });
        Button sureButton = view.findViewById(R.id.wonder_realname_confirm_button);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEditText.getText().toString().trim();
                String idno = idnoEditText.getText().toString().trim();
                // Both fields must be non-empty and pass IDCardUtils.isValidName and
                // IDCardUtils.isCorrect; otherwise only a toast is shown and nothing is sent.
                if (!TextUtils.isEmpty(name) && IDCardUtils.isValidName(name) &&
                        !TextUtils.isEmpty(idno) && new IDCardUtils(idno).isCorrect() == IDCardUtils.CORRECT) {
                    // submit to server
                    progressDialog = ProgressDialog.show(getContext(), "实名认证", "处理中，请稍候……");
                    new Thread(new RealNameSubmitRunnable(uid, name, idno, callback)).start();
                } else {
                    Toast.makeText(getContext(), "姓名或身份证号非法，请检查", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button cancelButton = view.findViewById(R.id.wonder_realname_close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports cancellation as status -1 with no message.
                callback.callback(-1, null);
                dismiss();
            }
        });
    }

    /**
     * Called from the worker thread; every UI step is posted to the activity's UI thread because
     * toasts and dialogs must be handled there.
     */
    private void onResponse(final boolean success, final String message,
                            final RealNameSubmitCallback callback) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (success) {
                    String msg = message;
                    // Falls back to a fixed success text when the server sent no msg.
                    if (TextUtils.isEmpty(msg)) {
                        msg = "实名认证成功，感谢您的理解与支持。";
                    }
                    Toast.makeText(GameActivity.getContext(), msg, Toast.LENGTH_LONG).show();
                    if (callback != null) {
                        // The callback receives the server's msg as returned, possibly null, not
                        // the fallback text shown in the toast.
                        callback.callback(RealNameManager.STATUS_ALREADY_BINDING, message);
                    }

                    // Only success closes the dialog; on failure it stays open with the entered
                    // values so the user can retry.
                    dismiss();
                } else {
                    String msg = message;
                    if (TextUtils.isEmpty(msg)) {
                        // Fixed failure text used when the server gave no msg, and for HTTP errors
                        // and exceptions.
                        msg = "实名认证失败，请稍后重试。";
                    }
                    Toast.makeText(GameActivity.getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
