/*
 * Uploads one local file as a multipart POST with Apache HttpClient and pulls a link out of the
 * server's JSON reply. uploadFile builds a fresh client on each call and attaches the file under
 * the form field "file", plus any extra string fields. It shuts the client's connection manager
 * down when it finishes, whether it returns or throws.
 */
package com.obravan.sdk.common.net;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadUtils {

	private static final String TAG = "HTTPUPLOAD";

	/**
	 * @param url 上传处理/RequestMapping
	 * @param filePath 上传文件的本地路径
	 * @param fileParams 额外的form数据
	 * @return 图片预览链接
	 */
	public static String uploadFile(String url, String filePath, Map<String, String> fileParams, int connectTimeout, int readTimeout) throws ClientProtocolException, IOException, JSONException {
		
		HttpClient httpClient = new DefaultHttpClient();
		
		// HttpClient parameters take milliseconds, unlike the seconds used by OkHttpUtils.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
	    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout);
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		
		HttpPost httpPost = new HttpPost(url); //要提交的地址
		File file = new File(filePath);

		MultipartEntity mpEntity = new MultipartEntity(); //文件传输
		mpEntity.addPart("file", new FileBody(file));

		//放入form数据(key-value等..multipart enctype形式)
		if(fileParams!=null){
			// Map iteration order decides the order of these extra fields in the body.
			for(Map.Entry<String, String> item : fileParams.entrySet()){
				StringBody strBody = new StringBody(item.getValue());
				mpEntity.addPart(item.getKey(), strBody);
			}
		}
		
		httpPost.setEntity(mpEntity);
		Log.d(TAG, "Executing request " + url + "   /  " + httpPost.getRequestLine());
		
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity respEntity = httpResponse.getEntity();

			Log.d(TAG, "File Upload Status = " + httpResponse.getStatusLine());

			String result = null;
		
			// The result is non-null only for status exactly 200 with a body whose JSON has ret
			// equal to 0. For example, ret 0 with a url field yields that field, while ret 1 or a
			// missing ret (read as -1) yields null. A body that is not JSON throws JSONException
			// to the caller.
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				if (respEntity != null) {
				
					String jstr = EntityUtils.toString(respEntity, "utf-8");
					
					Log.d(TAG, "File Upload Response = " + jstr);
				
					JSONObject jobj = new JSONObject(jstr);
					if(jobj.optInt("ret", -1)==0){
						result = jobj.optString("url", null);
					}
			
				}
			}
		
			// Reads any remaining body content, including on non-200 replies, before the finally
			// block shuts the connection manager down.
			if (respEntity != null) {
				respEntity.consumeContent();
			}

			return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

}
