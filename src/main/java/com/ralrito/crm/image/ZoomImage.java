package com.ralrito.crm.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view; two fingers zoom it (up to 4 times the fit) and one finger
 * moves it while zoomed. Built off the UI thread by the viewers, so the gesture detector is made
 * on the first touch.
 */
public class ZoomImage extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float fitScale = 1f;
	private float scale = 1f;
	private float lastX;
	private float lastY;

	public ZoomImage(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (bitmap == null || w == 0 || h == 0) {
			return;
		}
		fitScale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		scale = fitScale;
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((w - bitmap.getWidth() * fitScale) / 2, (h - bitmap.getHeight() * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private boolean isZoomed() {
		return scale > fitScale * 1.01f;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// While zoomed the pager leaves horizontal moves to the picture.
		return isZoomed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return super.onTouchEvent(event);
		}
		if (scaleDetector == null) {
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float factor = detector.getScaleFactor();
					float target = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
					factor = target / scale;
					scale = target;
					matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					keepInView();
					return true;
				}
			});
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && isZoomed()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInView();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
			lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Centres the picture on an axis where it is smaller than the view, and otherwise keeps its
	 * edges from coming inside the view.
	 */
	private void keepInView() {
		float[] v = new float[9];
		matrix.getValues(v);
		float w = bitmap.getWidth() * v[Matrix.MSCALE_X];
		float h = bitmap.getHeight() * v[Matrix.MSCALE_Y];
		float dx = shift(v[Matrix.MTRANS_X], w, getWidth());
		float dy = shift(v[Matrix.MTRANS_Y], h, getHeight());
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private static float shift(float pos, float size, int viewSize) {
		if (size <= viewSize) {
			return (viewSize - size) / 2 - pos;
		}
		if (pos > 0) {
			return -pos;
		}
		if (pos + size < viewSize) {
			return viewSize - (pos + size);
		}
		return 0;
	}
}
