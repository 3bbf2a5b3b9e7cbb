/*
 * Shows a dialog that lists countries and, once one is picked, that country's stamps as rows
 * grouped by issue. onCreateDialog only builds the AlertDialog; the show listener then does the
 * real setup, because it needs the dialog's views, buttons and laid-out width. The chosen country
 * and issue live in the default SharedPreferences under "current_selected_country" and
 * "current_selected_issue", so reopening the dialog returns to the same list. A stored country of
 * 0 means the country list is shown. The positive button steps back from stamps to countries or
 * closes; the negative button closes from the stamp list.
 */
package com.selvilia.selvilia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class VarietiesFragment extends DialogFragment {
	
	/**
	 * Width in dp of one stamp image, used to work out how many stamps fit on a row.
	 */
	private final int STAMP_IMAGE_DP = 45;
	/**
	 * Padding in dp on one side of the dialog content; it is doubled when computing the usable
	 * width.
	 */
	private final int DIALOG_FRAGMENT_PADDING = 8;
	
	private AlertDialog alertDialog;
	private ListView listView;
	/**
	 * Stamps per row, set in onShow before the first showStamps call, which splits issues with it.
	 */
	private int maxNumberOfStamps;
	private SharedPreferences preferences;
	/**
	 * Both lists are cleared and refilled on each switch and handed to a new adapter.
	 */
	private List<Country> countries = new ArrayList<Country>();
	private List<Issue> issues = new ArrayList<Issue>();
	private DAOConnection daoConnection;
	
	static VarietiesFragment newInstance() {
        return new VarietiesFragment();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.fragment_varieties, null));
		builder.setTitle(R.string.varieties_title);
		// Empty listeners only make the buttons appear; onShow replaces their click handling so a
		// tap does not dismiss the dialog.
		builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// left empty
			}
		});
		builder.setNegativeButton("piet", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// left empty
			}
		});
		alertDialog = builder.create();
		// Must come after create() so that alertDialog is already assigned when the listener is
		// attached.
		setOnShowListener();
		return alertDialog;
	}
	
	private void setOnShowListener() {
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	        	
	            // Created once per show; showCountries and showStamps open it, run one query and
	            // close it again.
	            daoConnection = new DAOConnection(getActivity());
	            
	            listView = (ListView) alertDialog.findViewById(R.id.list);
	            
	            LinearLayout varietiesFragment = (LinearLayout) alertDialog.findViewById(R.id.varieties_fragment);
	            int dialogWidth = varietiesFragment.getWidth();
	            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DIALOG_FRAGMENT_PADDING * 2, getResources().getDisplayMetrics());
	            int stampSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STAMP_IMAGE_DP, getResources().getDisplayMetrics());
	            // Integer division: a 720 px wide layout at density 2 gives padding 32 px and
	            // stamp 90 px, so (720 - 32) / 90 = 7 stamps per row.
	            maxNumberOfStamps  = (dialogWidth - padding) / stampSize;
	            if (maxNumberOfStamps > 10) {
	            	maxNumberOfStamps = 10;
	            }

	            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            int current_selected_country = preferences.getInt("current_selected_country", 0);
	            if (current_selected_country == 0) {
	            	showCountries();
	            } else {
	            	showStamps(current_selected_country);
	            }
	            
	            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Only a country row opens a list; an issue row's stamps take their own taps.
						if (listView.getItemAtPosition(position) instanceof Country) {
							Country country = (Country) listView.getItemAtPosition(position);
							showStamps(country.getCountry());
						}
					}
		        });

	            // Buttons are rewired here so that they don't dismiss the dialog automatically
	            Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
	            positive.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// The type of the first row tells which list is showing. From the stamps
	                	// it clears the remembered issue and goes back; from the countries it
	                	// clears the country and closes, so the next opening starts at the country
	                	// list.
	                	if (listView.getItemAtPosition(0) instanceof Issue) {
	                		preferences.edit().putInt("current_selected_issue", 0).commit();
	                		showCountries();
	                	} else {
		                	preferences.edit().putInt("current_selected_country", 0).commit();
		                    alertDialog.dismiss();
	                	}
	                }
	            });

	            Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	            // Closing here keeps "current_selected_country", so the next opening shows that
	            // country's stamps again.
	            negative.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    alertDialog.dismiss();
	                }
	            });
	        }
	    });
	}
	
	private void showCountries() {
		// In the country list the positive button reads Close and the negative button is hidden.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.button_close);
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
		
		daoConnection.open();
		List<Integer> c = daoConnection.getCountries();
		daoConnection.close();
        countries.clear();
        for (int i = 0; i < c.size(); i++) {
        	countries.add(new Country(c.get(i)));
        }
        CountriesAdapter countriesAdapter = new CountriesAdapter(getActivity(), countries);
        listView.setAdapter(countriesAdapter);
	}
	
	private void showStamps(int country) {
		int selectedPosition = -1;
		
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.button_back);
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.button_close);
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
		
		// Stored at once so that a reopened dialog comes back to this country.
		preferences.edit().putInt("current_selected_country", country).commit();
		
		daoConnection.open();
		List<Stamp> s = daoConnection.getStamps(country);
		daoConnection.close();
        issues.clear();
        Issue issue = null;
        int issueNumber = 0;
        // Stamps are read in the order the query returns them; only consecutive stamps of the same
        // issue share a header. Example with 3 per row: an issue of 5 stamps gives a header row
        // with 3 and a header-less row with 2.
        for (int i = 0; i < s.size(); i++) {
        	// issues.size() is taken before this stamp's row is added, so it equals the index of
        	// the new row that the first stamp of the remembered issue opens.
        	if (selectedPosition == -1 && s.get(i).getIssue() == preferences.getInt("current_selected_issue", -1)) {
        		selectedPosition = issues.size();
        	}
        	
        	if (i != 0 && s.get(i).getIssue() == s.get(i - 1).getIssue()) {
        		// Same issue: continue on a new row when the current one is full
        		if (issueNumber >= maxNumberOfStamps) {
        			issue = new Issue();
        			issues.add(issue);
        			issueNumber = 0;
        		}
        	} else {
        		// A new issue in the same category as the previous one gets a header with the year
        		// only; otherwise the header shows both category and year.
        		if (i != 0 && s.get(i).getCategory() == s.get(i - 1).getCategory()) {
        			issue = new Issue(s.get(i).getYear());
        		} else {
        			issue = new Issue(s.get(i).getCategory(), s.get(i).getYear());
        		}
        		issues.add(issue);
        		issueNumber = 0;
        	}
        	// issue is never null here because the first stamp always takes the else branch and
        	// creates a row.
        	issue.addStamp(s.get(i));
        	issueNumber++;
        }
        IssuesAdapter issuesAdapter = new IssuesAdapter(getActivity(), preferences, issues);
        listView.setAdapter(issuesAdapter);
        // Scrolls to the remembered issue when it was found among the stamps.
        if (selectedPosition != -1) {
        	listView.setSelection(selectedPosition);
        }
	}
	
}
