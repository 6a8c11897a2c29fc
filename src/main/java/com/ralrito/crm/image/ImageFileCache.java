/*
 * Keeps bitmaps as PNG files in an images folder of the app cache dir, one file per url; getImage
 * and saveBitmap both locate it through fileOf, so the same url always reaches the same file.
 */
package com.ralrito.crm.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrito.crm.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Downloaded bitmaps kept as files in the app's cache dir ("images"), named by the MD5 of their
 * url.
 */
public class ImageFileCache {
	private final File dir;

	public ImageFileCache() {
		dir = new File(AppContext.getInstance().getCacheDir(), "images");
	}

	public Bitmap getImage(String url) {
		File file = fileOf(url);
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// A file that will not decode is deleted and the miss returned as null.
		if (bitmap == null) {
			file.delete();
		}
		return bitmap;
	}

	public void saveBitmap(Bitmap bitmap, String url) {
		// The folder is created on demand before each write.
		dir.mkdirs();
		File file = fileOf(url);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write removes the partial file.
			file.delete();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private File fileOf(String url) {
		String name;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// %032x keeps leading zeros, so a digest starting with byte 0x0a still gives 32 hex
			// digits, beginning "0a".
			name = String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			// If hashing fails, the url's hashCode names the file instead.
			name = String.valueOf(url.hashCode());
		}
		return new File(dir, name);
	}
}
