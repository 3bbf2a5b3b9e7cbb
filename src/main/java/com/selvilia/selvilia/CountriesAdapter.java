/*
 * Shows each Country as a row with its name and a hidden buy button; both texts come from string
 * resources named after the country number.
 */
package com.selvilia.selvilia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class CountriesAdapter extends ArrayAdapter<Country>
{
	private final List<Country> list;
	private final Context context;
	private final LayoutInflater layoutInflater;

	public CountriesAdapter(Context context, List<Country> list)
	{
		super(context, 0, list);
		this.context = context;
		this.list = list;
		this.layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View reuseView, ViewGroup parent)
	{
		// A new row is inflated on every call, ignoring reuseView, with a null parent, so the
		// root's XML layout parameters are not applied.
		View view = this.layoutInflater.inflate(R.layout.country_item, null);
		Country country = this.list.get(position);
		TextView nameText = (TextView)view.findViewById(R.id.name);
		// Country 12 reads resources country_12 and price_12; a missing name yields identifier 0,
		// and getString then throws.
		nameText.setText(this.context.getString(this.context.getResources().getIdentifier(String.format("country_%d", country.getCountry()), "string", this.context.getPackageName())));
		Button buyButton = (Button)view.findViewById(R.id.buy);
		buyButton.setText(buyButton.getText().toString() + " " + this.context.getString(this.context.getResources().getIdentifier(String.format("price_%d", country.getCountry()), "string", this.context.getPackageName())));
		buyButton.setVisibility(View.GONE);
		return view;
	}

}
