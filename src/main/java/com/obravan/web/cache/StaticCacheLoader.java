package com.obravan.web.cache;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local directories (the game's search paths) where the cache interceptor first looks for a
 * requested file by its URL path, in the order they were added.
 */
public class StaticCacheLoader {

    private static final String TAG = "StaticCacheLoader";
    private static StaticCacheLoader _instance;

    private final List<String> paths = new CopyOnWriteArrayList<>();

    public static synchronized StaticCacheLoader getInstance() {
        if (_instance == null) {
            _instance = new StaticCacheLoader();
        }
        return _instance;
    }

    public void addPath(String path) {
        if (!TextUtils.isEmpty(path) && !paths.contains(path)) {
            paths.add(path);
            Log.d(TAG, "addPath => " + path);
        }
    }

    public void removePath(String path) {
        paths.remove(path);
    }

    public void clearPath() {
        paths.clear();
    }

    /** The file at the URL path (relative, no "..") in the first search path that has it, or null. */
    File findFile(String relativePath) {
        if (TextUtils.isEmpty(relativePath) || relativePath.contains("..")) {
            return null;
        }
        for (String path : paths) {
            File file = new File(path, relativePath);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
