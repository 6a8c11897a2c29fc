package com.ralrito.crm.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.PageChildActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.image.SelectActivity;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫一扫: gets a picture from the camera or the gallery (SelectActivity) and reads the QR code in
 * it. A link opens as a web page; any other text is shown here.
 */
@Route(path = "/ralrito/capture")
public class CaptureActivity extends IBaseActivity {
	private static final int REQUEST_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.pages_capture);
		super.onCreate(savedInstanceState);
		CommonView.setHeaderTitle(this, "扫一扫");
		// Runs only on a fresh start, since after recreation the picker request was already sent;
		// launching it again would open a second picker.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(this, SelectActivity.class), REQUEST_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICTURE) {
			return;
		}
		// A cancelled pick or missing data closes the screen, as there is nothing to show.
		if (resultCode != Activity.RESULT_OK || data == null) {
			finish();
			return;
		}
		String text = decode(data.getStringExtra("photo_path"));
		LogUtil.d("扫码结果:" + text);
		TextView result = (TextView) findViewById(R.id.pages_capture_result);
		if (text == null) {
			result.setText("未识别到二维码");
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(this, PageChildActivity.class);
			intent.putExtra("url", text);
			startActivity(intent);
			AnimationUtil.pushActivityAnimation(this);
			// The scan screen finishes, so Back from the opened page returns to where the scan
			// began.
			finish();
		} else {
			result.setText(text);
		}
	}

	/**
	 * The text of the QR code in the picture at path, or null when there is none. The picture is
	 * read at no more than 1024 pixels a side.
	 */
	static String decode(String path) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the picture's size and allocates no pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. A 4000x3000 photo gives 4000,
			// then 2000, then 1000, so inSampleSize is 4 and the picture is read at about
			// 1000x750.
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// ZXing's RGB source takes packed ARGB ints row by row, w times h of them.
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// The hints restrict decoding to QR codes and trade speed for accuracy on a single
			// image; UTF-8 is used when the code names no charset.
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			// When no code is found, decode throws NotFoundException, which the catch below turns
			// into null.
			return new MultiFormatReader().decode(binary, hints).getText();
		} catch (Exception e) {
			LogUtil.d("二维码识别失败:" + e);
			return null;
		}
	}
}
