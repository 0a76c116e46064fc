/*
 * Two small wrappers around java.io.File that catch exceptions and report the result as a boolean.
 */
package com.obravan.updater;

import java.io.File;

public class FileUtils {
    public static boolean isFileExists(String file){
    	try {
			File f = new File(file);
			return f.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return false;
    }
	
    public static boolean deleteFile(String filePath){
    	try {
			File file = new File(filePath);
			// deleteFile returns true when the file is absent or an exception is thrown, and false
			// only when File.delete() fails.
			if(file.exists())
				return file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return true;
    }
}
