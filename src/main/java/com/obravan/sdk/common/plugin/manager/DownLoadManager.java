/*
 * Downloads a URL into the app's external cache directory as plugin.apk and drives a
 * ProgressDialog with the running byte count. It returns null without connecting when external
 * storage is not mounted. Otherwise it returns the written file, or throws on any I/O or HTTP
 * error.
 */
package com.obravan.sdk.common.plugin.manager;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {
	
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {          
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {           
            URL url = new URL(path);    
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();    
            conn.setConnectTimeout(5 * 1000);
    		
            // Content length becomes the dialog maximum; it is -1 when the server sends no length.
            pd.setMax(conn.getContentLength());
            InputStream inputStream = conn.getInputStream();

            // The fixed name means each download overwrites the previous one.
            File file = new File(pd.getContext().getExternalCacheDir(), "plugin.apk");

            FileOutputStream fos = null;
            BufferedInputStream bis = new BufferedInputStream(inputStream);   
            try {
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];        
                int len ;         
                int total=0;        
                while((len =bis.read(buffer))!=-1){          
                    fos.write(buffer, 0, len);          
                    // Progress is the running byte total; for example, three full 1024-byte reads
                    // put it at 3072.
                    total= total+len;
                    //获取当前下载量             
                    pd.setProgress(total);
                    
                }          
            } finally {
                // The streams are closed even when the copy throws, and the exception then
                // propagates to the caller.
                if (fos != null) fos.close();
                bis.close();           
                inputStream.close();
            }
            return file;            
        }else{
        	return null;
        }    
	} 

}
