package com.ralrito.crm.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture from the system camera or the gallery and returns its file path as "photo_path"
 * with RESULT_OK. Extra "type" = "camera" or "gallery" goes straight to one of them; without it
 * the user chooses.
 */
@Route(path = "/ralrito/crm/image/uploadPicture")
public class SelectActivity extends IBaseActivity implements View.OnClickListener {
	public static final String EXTRA_TYPE = "type";
	public static final String TYPE_CAMERA = "camera";
	public static final String TYPE_GALLERY = "gallery";

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;

	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.pages_select);
		super.onCreate(savedInstanceState);
		findViewById(R.id.pages_select_camera).setOnClickListener(this);
		findViewById(R.id.pages_select_gallery).setOnClickListener(this);
		findViewById(R.id.pages_select_cancel).setOnClickListener(this);
		if (savedInstanceState != null) {
			String path = savedInstanceState.getString("photo_path");
			photoFile = path == null ? null : new File(path);
			return;
		}
		String type = getIntent().getStringExtra(EXTRA_TYPE);
		if (TYPE_CAMERA.equals(type)) {
			camera();
		} else if (TYPE_GALLERY.equals(type)) {
			gallery();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photo_path", photoFile.getAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pages_select_camera) {
			camera();
		} else if (v.getId() == R.id.pages_select_gallery) {
			gallery();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private File newPhotoFile() {
		File dir = new File(getCacheDir(), "photo");
		dir.mkdirs();
		return new File(dir, "IMG" + System.currentTimeMillis() + ".jpg");
	}

	private void camera() {
		photoFile = newPhotoFile();
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	private void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		File picture = null;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA && photoFile != null && photoFile.length() > 0) {
				picture = photoFile;
			} else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
				picture = copy(data.getData());
			}
		}
		if (picture == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("photo_path", picture.getAbsolutePath()));
		}
		finish();
	}

	/**
	 * A gallery answer is a content (or file) uri; its bytes are copied to a file of our own so
	 * callers get a path they can read.
	 */
	private File copy(Uri uri) {
		File file = newPhotoFile();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
