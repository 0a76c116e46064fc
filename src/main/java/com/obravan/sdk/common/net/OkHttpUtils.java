/*
 * Fetches images over HTTP with OkHttp and decodes them into Bitmaps, either blocking on the
 * caller's thread or through an asynchronous callback. init must run once with a Context before
 * any fetch, because it creates the shared disk Cache that getHttpClient attaches to cache-enabled
 * clients; until then getHttpClient returns null. cacheRemoteBitmap reuses the blocking path in
 * prefetch mode to pull a response into that disk cache without decoding it. It then records the
 * URL so later prefetches of it are skipped.
 */
package com.obravan.sdk.common.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

	private static final String TAG = "OKHTTP";
	/**
	 * Single disk cache shared by every cache-enabled client, capped at CACHE_SIZE, which is
	 * 32*1024*1024 = 33,554,432 bytes.
	 */
	private static Cache mCache;

	//缓存大小
	private static final long CACHE_SIZE = 32*1024*1024;

	/**
	 * Lifetime passed to OkHttpCacheInterceptor by the overloads that take none: 3*24*60*60 =
	 * 259,200 seconds.
	 */
	private static final int DEFAULT_CACHE_LIFE = 3*24*60*60; //seconds (3days)

	/**
	 * Used as a set of prefetched URLs, and the empty-string values carry nothing. An entry is
	 * added only after a prefetch body has been read successfully and is never removed, so a
	 * failed prefetch is tried again on the next call.
	 */
	private static final ConcurrentHashMap<String, String> cachedFileMap = new ConcurrentHashMap<String, String>();

	/**
	 * Set by init together with mCache; getHttpClient checks this flag rather than mCache.
	 */
	private static boolean initialized = false;

	public static void init(Context ctx) {

		// Repeat calls return here, so the cache directory always comes from the first Context
		// passed in.
		if(mCache != null) return;

		File cacheDirectory = new File(ctx.getCacheDir().toString(), "EnjoyGameCache");
		mCache = new Cache(cacheDirectory, CACHE_SIZE);
		initialized = true;
	}

	/**
	 * Builds a new client for each request, with both timeouts in seconds. Only when useCache is
	 * set does it attach the shared cache and a network interceptor built with cacheLife; with
	 * useCache false, responses bypass the disk cache.
	 */
	private static OkHttpClient getHttpClient(int connectTimeout, int readTimeout, boolean useCache, int cacheLife) {

		if(!initialized){
			Log.e(TAG, "OkHttpUtils not inited.");
			return null;
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder()
    		    	.connectTimeout(connectTimeout, TimeUnit.SECONDS)
    		    	.readTimeout(readTimeout, TimeUnit.SECONDS);

		if(useCache)
			builder.cache(mCache).addNetworkInterceptor(new OkHttpCacheInterceptor(cacheLife));

		return builder.build();

	}

	/**
	 * Blocks the calling thread until the response is read. Returns null when init has not run, on
	 * a non-2xx status, on any exception and when decoding fails. It also returns null in prefetch
	 * mode, that is when useCache and isPreFetch are both true.
	 */
	public static Bitmap getRemoteBitmap(String url, int connectTimeout, int readTimeout, boolean useCache, boolean isPreFetch, int cacheLife){
		
		Log.d(TAG, "getRemoteBitmap => " + url + " useCache: " + useCache + " isPreFetch :" + isPreFetch);
		long timestampStart = System.currentTimeMillis();
		
		InputStream in = null;

		try {
			
			OkHttpClient client = getHttpClient(connectTimeout, readTimeout, useCache, cacheLife);
			if(client == null){
				Log.e(TAG, "getRemoteBitmap getHttpClient fail." );
				return null;
			}
			
			Request request = new Request.Builder().url(url).build();

			Response response = client.newCall(request).execute();
			
			if(response.isSuccessful() == false){
				Log.e(TAG, "getRemoteBitmap Http Status Error => " + response.code() );
				response.close();
				return null;
			}
			
			in = response.body().byteStream();

			Bitmap bitmap = null;

			// Prefetch reads the whole body so it can be stored, and records the URL that
			// cacheRemoteBitmap checks; no Bitmap is produced, so this path returns null.
			if(useCache && isPreFetch){
				// 仅读取内容以写入缓存
				response.body().bytes();
				cachedFileMap.put(url, "");
			}else{
				bitmap = BitmapFactory.decodeStream(in);
			}
			
			long timestampEnd = System.currentTimeMillis();
			// fromCache is true when OkHttp used the disk cache for this response (cacheResponse
			// non-null); contentLength is -1 when the length is unknown.
			Log.d(TAG, "getRemoteBitmap Finished => " + response.body().contentLength() + " bytes in " + (timestampEnd - timestampStart) + "ms" + " fromCache : " + (response.cacheResponse()!=null));
			
			return bitmap;
		}catch(Exception e){
			Log.e(TAG, "getRemoteBitmap Error : " + e.getMessage() + " => " + url);
			e.printStackTrace();
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(Exception ee){
					ee.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Convenience overload: cache enabled, no prefetch, and the default three-day lifetime.
	 */
	public static Bitmap getRemoteBitmap(String url, int connectTimeout, int readTimeout) {
		return getRemoteBitmap(url, connectTimeout, readTimeout, true, false, DEFAULT_CACHE_LIFE);
	}

	public static void cacheRemoteBitmap(String imageURL, int connectTimeout, int readTimeout){

		// URLs already recorded by an earlier successful prefetch are not fetched again.
		if(!cachedFileMap.containsKey(imageURL)){
			getRemoteBitmap(imageURL, connectTimeout, readTimeout, true, true, DEFAULT_CACHE_LIFE);
		}

	}


	/**
	 * Non-blocking fetch whose result reaches callback on an OkHttp worker thread. Error codes: -1
	 * for a network failure or an exception while reading, 0 for a non-2xx status, -2 for a
	 * missing or undecodable stream, and -3 for an exception while setting up the call.
	 */
	public static void getRemoteBitmapAsync(String url, int connectTimeout, int readTimeout, boolean useCache, final IBitmapDownloadCallback callback) {

		Log.d(TAG, "getRemoteBitmapAsync => " + url + " useCache: " + useCache);

		try {
			
			// If init has not run this is null, so newCall below throws and the outer catch
			// reports code -3.
			OkHttpClient client = getHttpClient(connectTimeout, readTimeout, useCache, DEFAULT_CACHE_LIFE);

			Request request = new Request.Builder().url(url).build();

			// Taken before enqueue, so the elapsed time passed to onSuccess includes queueing and
			// network time.
			final long timestampStart = System.currentTimeMillis();
	        
	        client.newCall(request).enqueue(new Callback() {
	            @Override
	            public void onFailure(Call call, IOException e) {
	            	
	            	Log.d(TAG, "getRemoteBitmapAsync onFailure => " + (e == null ? null:e.getMessage()));
	            	
	            	callback.onError(-1, e == null ? null:e.getMessage());
	            }

	            @Override
	            public void onResponse(Call call, Response response) throws IOException {
	            	//产生在非UI线程的回调，需要自己手动在UI线程执行UI绘制，callback方法名也特别标识了是在非UI线程回调
	            	
	            	if(!response.isSuccessful()){
	            		callback.onError(0, "http status error: " + response.code());
	            		response.close();
						return;
					}
	            	
	            	Log.d(TAG, "getRemoteBitmapAsync Success.");
	            	
	            	InputStream inFile = null;
	            	
	            	Bitmap bitmap=null;
					try {	            	
						inFile = response.body().byteStream();
		
		            	if(inFile != null){
		            		bitmap = BitmapFactory.decodeStream(inFile);
		            		inFile.close();
	            		}	            		
	            		
	        			// decodeStream yields null for data it cannot decode, which is reported as
	        			// error -2.
	        			if(bitmap != null){
	        				long timestampEnd = System.currentTimeMillis();
	        				boolean fromCache = response.cacheResponse()!=null; //是否是缓存文件
	        				
    	            		callback.onSuccess(url, bitmap, fromCache, (timestampEnd - timestampStart));	//回调客户端
	        			}else{
	        				
	        				Log.d(TAG, "getRemoteBitmapAsync Decode Fail.");
				        			            						
	        				callback.onError(-2, "read or decode fail");
	    				}
					} catch (Exception e) {
						Log.d(TAG, "getRemoteBitmapAsync Error => " + e.getMessage());
	            		e.printStackTrace();
	            		
	            		callback.onError(-1, e.getMessage());
	            	}finally{
	            		// Covers the path where decoding throws before the in-line close above
	            		// runs.
	            		if(inFile != null){
	            			try{inFile.close();}catch(Exception e){e.printStackTrace();}
	            		}

	            	}
					
	            }
	        });

		} catch (Exception e) {
			Log.d(TAG, "getRemoteBitmapAsync Error => " + e.getMessage());
			e.printStackTrace();
			callback.onError(-3, e.getMessage());
		}

	}

	
}
