package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * List adapter over rows kept as string maps. textViews maps a view id to the key whose text it
 * shows; imageViews maps a view id to the key holding the image URL (relative paths are resolved
 * against R.string.indirizzo). The item id is the row's "id" value and the row view's tag is its
 * "tipo" value.
 */
public abstract class HashMapAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is kept. Changes to it show after notifyDataSetChanged.
	 */
	protected ArrayList<HashMap<String, String>> rows;
	protected Context context;
	protected int resource;
	protected HashMap<Integer, String> textViews;
	protected HashMap<Integer, String> imageViews;

	public HashMapAdapter(ArrayList<HashMap<String, String>> rows, Context context, int resource,
			HashMap<Integer, String> textViews, HashMap<Integer, String> imageViews) {
		this.rows = rows;
		this.context = context;
		this.resource = resource;
		this.textViews = textViews;
		this.imageViews = imageViews;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Needs a numeric "id"; any other text throws NumberFormatException.
		return Long.parseLong(rows.get(position).get("id"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowview = convertView;
		// A recycled row still holds the values of its previous position. Every mapped view is set
		// again below: empty text, no image.
		if (rowview == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowview = inflater.inflate(resource, parent, false);
		}
		HashMap<String, String> row = rows.get(position);
		// null when the row has no "tipo".
		rowview.setTag(row.get("tipo"));

		if (textViews != null) {
			for (Map.Entry<Integer, String> entry : textViews.entrySet()) {
				// Ids that are not in the inflated layout are skipped.
				TextView v = (TextView) rowview.findViewById(entry.getKey());
				if (v != null) {
					String testo = row.get(entry.getValue());
					// Values are read as HTML, so entities and tags are rendered; a missing key
					// shows empty.
					v.setText(testo != null ? Html.fromHtml(testo) : "");
				}
			}
		}
		if (imageViews != null) {
			for (Map.Entry<Integer, String> entry : imageViews.entrySet()) {
				ImageView iv = (ImageView) rowview.findViewById(entry.getKey());
				if (iv != null) {
					caricaImmagine(iv, row.get(entry.getValue()));
				}
			}
		}
		return rowview;
	}

	private void caricaImmagine(final ImageView iv, String src) {
		// Cleared first so a recycled row does not show the old picture while the new one loads.
		iv.setImageDrawable(null);
		src = src != null ? src.trim() : "";
		if (src.length() == 0) {
			// A null tag makes any download still running for this view discard its result.
			iv.setTag(null);
			return;
		}
		// "http" also matches "https". A relative "img/a.jpg" becomes indirizzo + "img/a.jpg".
		final String url = src.startsWith("http") ? src
				: context.getResources().getString(R.string.indirizzo) + src;
		// The URL is kept on the view, so a recycled row ignores an image meant for its previous
		// position.
		iv.setTag(url);
		new UrlConnectionTask<Bitmap>(context) {
			@Override
			protected Bitmap processResponse(InputStream in) {
				// decodeStream returns null for data that is not an image; onPostExecute skips it.
				return BitmapFactory.decodeStream(in);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if (bitmap != null && url.equals(iv.getTag())) {
					iv.setImageBitmap(bitmap);
				}
			}
		}.execute(url);
	}
}
