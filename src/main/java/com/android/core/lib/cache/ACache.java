/*
 * Stores Serializable values on disk under the app's cache directory, one file per key. Each file
 * holds an expiry timestamp followed by the value. put writes the deadline and then the object;
 * getAsObject reads the deadline first and returns the object only while that deadline has not
 * passed, otherwise it deletes the file. Every ACache built by get points at the same directory,
 * and all reads and writes go through one class-wide lock, so they run one at a time.
 */
package com.android.core.lib.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;

/**
 * 磁盘缓存：每个键一个文件（在应用缓存目录下），带过期时间
 */
public class ACache {

    /**
     * Static rather than per-instance because get builds a new ACache on every call, and all of
     * them share one directory.
     */
    private static final Object LOCK = new Object();

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    /**
     * 保存对象，saveSeconds 秒后过期
     */
    public void put(String key, Serializable value, int saveSeconds) {
        synchronized (LOCK) {
            try {
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
                // Example: saveSeconds 60 at time T writes T + 60000. The 1000L keeps the
                // multiplication in long, so large second counts do not overflow int.
                out.writeLong(System.currentTimeMillis() + saveSeconds * 1000L);
                out.writeObject(value);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取出对象，没有或已过期时返回 null
     */
    public Object getAsObject(String key) {
        synchronized (LOCK) {
            File file = file(key);
            if (!file.exists()) {
                return null;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    // An expiry equal to the current time still counts as valid. The read order
                    // must match put: the long first, then the object.
                    if (in.readLong() >= System.currentTimeMillis()) {
                        return in.readObject();
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the entry has expired or reading failed. Removing the file means the
            // next lookup returns null at the exists check.
            file.delete();
            return null;
        }
    }

    /**
     * Names the file after the MD5 of the key's UTF-8 bytes, written as two lowercase hex digits
     * per byte (32 characters in all). Any key string, including one with slashes, therefore maps
     * to a flat, valid file name.
     */
    private File file(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(cacheDir, name.toString());
        } catch (Exception e) {
            // Turns the checked exceptions from the digest and encoding lookups into an unchecked
            // one.
            throw new IllegalStateException(e);
        }
    }
}
