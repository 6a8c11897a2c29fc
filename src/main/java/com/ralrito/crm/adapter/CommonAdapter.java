package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrito.crm.view.ViewHolder;

import java.util.List;

/**
 * A list adapter over the caller's list (kept by reference): each row is inflated from
 * getLayoutId(item) and filled by convert. Every change made through the adapter redraws the list.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;

	public CommonAdapter(Context context, List<T> datas) {
		this.mContext = context;
		this.mDatas = datas;
	}

	public abstract int getLayoutId(T item);

	/** Fills a row; subclasses override this or the form with the position. */
	public void convert(ViewHolder holder, T item) {
	}

	public void convert(ViewHolder holder, T item, int position) {
		convert(holder, item);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = mDatas.get(position);
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, getLayoutId(item));
		convert(holder, item, position);
		return holder.getConvertView();
	}

	/**
	 * mDatas is the caller's list, so clear() empties it too. Passing that same list leaves it
	 * empty.
	 */
	public void set(List<T> list) {
		mDatas.clear();
		mDatas.addAll(list);
		notifyDataSetChanged();
	}

	public void addList(List<T> list) {
		mDatas.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * index must be between 0 and the current size.
	 */
	public void addList(int index, List<T> list) {
		mDatas.addAll(index, list);
		notifyDataSetChanged();
	}

	public void add(T item) {
		mDatas.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first equal item. An absent item changes nothing, but the list still
	 * redraws.
	 */
	public void remove(T item) {
		mDatas.remove(item);
		notifyDataSetChanged();
	}

	public void clearAll() {
		mDatas.clear();
		notifyDataSetChanged();
	}
}
