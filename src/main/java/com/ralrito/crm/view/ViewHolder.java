package com.ralrito.crm.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views of a CommonAdapter: one holder per inflated row, remembered in the row's tag together
 * with the layout it was inflated from, and caching the child views looked up by id.
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final int mLayoutId;
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.mLayoutId = layoutId;
		// The row is inflated with the parent's layout params but not attached, as an adapter row
		// must be.
		this.mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is what lets get() find this holder again when the row is recycled.
		this.mConvertView.setTag(this);
	}

	/**
	 * The holder of convertView when it was inflated from the same layout, else a new row.
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		// The layout check keeps a row inflated from another layout from being reused, for
		// adapters with several row types.
		if (convertView != null && convertView.getTag() instanceof ViewHolder
				&& ((ViewHolder) convertView.getTag()).mLayoutId == layoutId) {
			return (ViewHolder) convertView.getTag();
		}
		return new ViewHolder(context, parent, layoutId);
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		// Each child is looked up with findViewById only once per row. The id must exist in this
		// row's layout.
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked. A wrong target type fails with ClassCastException at the caller's
		// assignment.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}
}
