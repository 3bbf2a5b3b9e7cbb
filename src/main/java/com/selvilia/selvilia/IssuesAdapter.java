/*
 * Adapts a list of Issue rows for a list view, building each row anew with its category label, its
 * year and up to ten stamp images loaded from assets. Tapping a stamp stores that stamp's issue in
 * the shared preferences and then calls onStampSelected on the adapter's context.
 */
package com.selvilia.selvilia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row per Issue: the category's name and the year where the row has them, and the image of
 * each stamp. A tap on a stamp hands it to the activity, which must implement Listener.
 */
public class IssuesAdapter extends ArrayAdapter<Issue> {

	/**
	 * Activity receiving the selection.
	 */
	public interface Listener {

		public void onStampSelected(int country, int category, int stamp);
	}

	/**
	 * Ten image slots per row: the loop stops at this length, so stamps past the tenth are not
	 * shown.
	 */
	private static final int[] STAMP_IMAGES = {
		R.id.variety0, R.id.variety1, R.id.variety2, R.id.variety3, R.id.variety4,
		R.id.variety5, R.id.variety6, R.id.variety7, R.id.variety8, R.id.variety9
	};

	private final Context context;
	private final SharedPreferences preferences;
	private final List<Issue> list;
	private final LayoutInflater layoutInflater;

	public IssuesAdapter(Context context, SharedPreferences preferences, List<Issue> list) {
		// Resource 0 is never used, since getView inflates its own layout.
		super(context, 0, list);
		this.context = context;
		this.preferences = preferences;
		this.list = list;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so nothing from an
		// earlier row carries over.
		View rowView = layoutInflater.inflate(R.layout.issue_item, null);
		Issue issue = list.get(position);
		// As with SamplesAdapter's headers, the row takes a tap beside the stamps, so the list's
		// item click, which expects a Country, never fires for it.
		rowView.setOnClickListener(null);
		rowView.setOnLongClickListener(null);
		rowView.setLongClickable(false);
		if (issue.getCategory() != 0) {
			TextView category = (TextView)rowView.findViewById(R.id.category);
			// The label comes from a string resource named after the number; for example, category
			// 3 reads R.string.category_3.
			category.setText(context.getString(context.getResources().getIdentifier(String.format("category_%d", issue.getCategory()), "string", context.getPackageName())));
		}
		if (issue.getYear() != 0) {
			TextView year = (TextView)rowView.findViewById(R.id.year);
			year.setText(Integer.toString(issue.getYear()));
		}
		for (int i = 0; i < issue.getStamps().size() && i < STAMP_IMAGES.length; i++) {
			final Stamp stamp = issue.getStamps().get(i);
			ImageView image = (ImageView)rowView.findViewById(STAMP_IMAGES[i]);
			try {
				// Asset path is country/category/stamp.jpg, as MainActivity shows it.
				Drawable drawable = Drawable.createFromStream(context.getAssets().open(stamp.getCountry() + "/" + stamp.getCategory() + "/" + stamp.getStamp() + ".jpg"), null);
				image.setImageDrawable(drawable);
			} catch (Exception exception) {
			}
			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stored so that VarietiesFragment reopens at this issue.
					preferences.edit().putInt("current_selected_issue", stamp.getIssue()).commit();
					((Listener)context).onStampSelected(stamp.getCountry(), stamp.getCategory(), stamp.getStamp());
				}
			});
		}
		return rowView;
	}
}
