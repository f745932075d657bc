/*
 * Stores text values as UTF-8 files inside files/ACache, each named after the decimal hashCode of
 * its key. Each get() builds a fresh instance and creates that directory if needed, so instances
 * share state only through the files.
 */
package com.raldator.sdk.acache;

import com.raldator.sdk.global.AppGlobals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small key-to-text cache: one file per key in the application's files dir.
 */
public class ACache {
    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    public static ACache get() {
        return new ACache(new File(AppGlobals.getApplication().getFilesDir(), "ACache"));
    }

    /**
     * Null when nothing is stored under key.
     */
    public String getAsString(String key) {
        // Key "a" has hashCode 97, so its value lives in the file "97"; a null key throws here.
        File file = new File(mDir, String.valueOf(key.hashCode()));
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void put(String key, String value) {
        // FileOutputStream without append truncates the file, so put replaces the previous value;
        // an IOException is only printed, and the value is lost.
        try (FileOutputStream out = new FileOutputStream(new File(mDir, String.valueOf(key.hashCode())))) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
