package com.selvilia.selvilia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

/**
 * Creates views and fills them with list elements for sample testing.
 */
public class SamplesAdapter extends ArrayAdapter<Thumbnail> {
	
	/**
	 * Application context.
	 */
	private final Context context;
	
	/**
	 * List elements.
	 */
	private final List<Thumbnail> list;
	
	/**
	 * Layout inflater to create view elements.
	 */
	private final LayoutInflater layoutInflater;

	/**
	 * Creates the view and fills it with list elements. 
	 */
	public SamplesAdapter(Context context, List<Thumbnail> list) {
		super(context, 0, list);
		this.context = context;
		this.list = list;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Fills the view elements.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is never reused, so a header row's
		// hidden image cannot carry over into a sample row.
		View rowView = layoutInflater.inflate(R.layout.sample_item, null);
		Thumbnail element = list.get(position);
		ImageView image = (ImageView)rowView.findViewById(R.id.image);
		TextView description = (TextView)rowView.findViewById(R.id.description);
		// Number 0 marks a header built by the one-argument Thumbnail constructor.
		if (element.getNumber() == 0) {
			// list header
			image.setVisibility(View.GONE);
			// Setting even a null click listener makes the row clickable, so the row takes the tap
			// and the list's item click never fires for a header.
			rowView.setOnClickListener(null);	
			rowView.setOnLongClickListener(null);	
			rowView.setLongClickable(false);
		} else {
			try {
				// Asset path is country/category/number.jpg, for example "0/0/30.jpg". Any failure
				// to open or decode is swallowed and the row shows only its description.
				InputStream stream = context.getAssets().open(element.getSmallImage());
				Drawable drawable = Drawable.createFromStream(stream, null);
				stream.close();
				image.setImageDrawable(drawable);
				image.setVisibility(View.VISIBLE);
			} catch (Exception exception) {
			}
		}
		description.setText(element.getDescription());

		return rowView;
	}
}
