/*
 * Feeds a ListView with rows built from a list of maps. getView inflates or reuses a row. For each
 * index i it takes the value under key from[i] in that position's map and sets it on the view with
 * id to[i]. The item id is the position itself.
 */
package com.zentezo.android.heliar.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Binds a list of maps to rows of one layout, key from[i] to view to[i]: text views take the value
 * as it is (styled text keeps its spans), image views take a Bitmap, a Drawable or a resource id.
 */
public class ImageListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Protected so a subclass can replace the list. getCount and getView read the field on every
	 * call.
	 */
	protected List<? extends Map<String, ?>> data;
	private int resource;
	private String[] from;
	private int[] to;

	public ImageListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row is rebound field by field. An image view given null or an unhandled type is
		// left as it was, so a recycled row keeps its old image.
		View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
		Map<String, ?> item = data.get(position);
		// The loop runs over to.length and reads from[i], so from must be at least as long as to.
		for (int i = 0; i < to.length; i++) {
			View view = row.findViewById(to[i]);
			Object value = item.get(from[i]);
			// A CharSequence is set as it is, any other value through toString, and null becomes
			// "". Example: Integer 5 shows "5".
			if (view instanceof TextView) {
				((TextView) view).setText(value instanceof CharSequence ? (CharSequence) value
						: (value == null ? "" : value.toString()));
			} else if (view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				if (value instanceof Bitmap) {
					imageView.setImageBitmap((Bitmap) value);
				} else if (value instanceof Drawable) {
					imageView.setImageDrawable((Drawable) value);
				} else if (value instanceof Integer) {
					imageView.setImageResource((Integer) value);
				}
			}
		}
		return row;
	}
}
