/*
 * Shows a dialog listing sample pictures grouped under header rows and reports the chosen one to
 * the hosting activity. onAttach keeps the activity as the Listener, onCreateDialog builds the
 * AlertDialog, and an OnShowListener fills the list and wires the clicks once the dialog is on
 * screen. Selecting a row passes the row's large image path and reference size to onSampleSelected
 * and dismisses the dialog, while the close button only dismisses it. The hosting activity must
 * implement Listener, since onAttach throws otherwise.
 */
package com.selvilia.selvilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sample picture descriptions.
 */
public class SamplesFragment extends DialogFragment {

	/**
	 * Activity receiving the selection.
	 */
	public interface Listener {

		/**
		 * Called when the sample is selected.
		 *  
		 * @param path sample path.
		 * @param width reference width.
		 * @param height reference height.
		 */
		public void onSampleSelected(String path, float width, float height);
	}
	
	/**
	 * Dialog displaying sample list.
	 */
	private AlertDialog alertDialog;
	
	/**
	 * Activity receiving the selection.
	 */
	private Listener listener;
	
	/**
	 * Creates a new instance.
	 */
	static SamplesFragment newInstance() {
		return new SamplesFragment();
	}
    
    /**
     * Remember activity to return the result.
     */
    @Override
	public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try { 
    		// The cast fails at attach time rather than on the first selection, and the rethrown
    		// exception names the activity so the missing interface is easy to spot.
    		listener = (Listener)activity;
    	} catch (ClassCastException exception) {
    		throw new ClassCastException(activity.toString() + " must implement Listener"); 	  
		}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
	/**
	 * Called when a dialog is to be created.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // The layout is inflated with a null parent because the builder hosts it as the dialog's
        // custom view; it must contain a ListView with id list, which onShow looks up.
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(layoutInflater.inflate(R.layout.fragment_samples, null));
        alertDialogBuilder.setTitle(R.string.samples_title);
        // This listener does nothing; the close handling is attached to the button itself in
        // onShow.
        alertDialogBuilder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
           	@Override
            public void onClick(DialogInterface dialog, int id) {
           	}
       });
       alertDialog = alertDialogBuilder.create();
       // Must run after create so that alertDialog is already assigned when the show listener is
       // registered on it.
       setOnShowListener();
		
       return alertDialog;
	}
	
	/**
	 * Sets listener filling the sample list when dialog is shown.
	 */
	private void setOnShowListener() {
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
    		@Override
			public void onShow(DialogInterface dialog) {
            	
            	// The list is rebuilt on every show, so the same rows appear in the same order
            	// each time the dialog opens.
            	List<Thumbnail> list = new ArrayList<Thumbnail>();
            	
            	// One-argument Thumbnails have number 0, which SamplesAdapter draws as a header
            	// row with its image hidden.
            	list.add(new Thumbnail(getActivity().getString(R.string.samples_proper)));
            	
            	// With country and category 0, the adapter loads "0/0/30.jpg" as the thumbnail,
            	// while selecting this row passes "0/1/30.jpg" with reference size 26.1 by 30.3.
            	list.add(new Thumbnail(0, 0, 30, getActivity().getString(R.string.sample_30), 26.1f, 30.3f));
            	list.add(new Thumbnail(0, 0, 31, getActivity().getString(R.string.sample_31), 26.1f, 30.3f));
            	list.add(new Thumbnail(0, 0, 32, getActivity().getString(R.string.sample_32), 26.1f, 30.3f));
            	list.add(new Thumbnail(0, 0, 33, getActivity().getString(R.string.sample_33), 26.1f, 30.3f));
            	
            	list.add(new Thumbnail(getActivity().getString(R.string.samples_improper)));
            	
            	list.add(new Thumbnail(0, 0, 1004, getActivity().getString(R.string.sample_1004), 26.1f, 30.3f));
            	list.add(new Thumbnail(0, 0, 1005, getActivity().getString(R.string.sample_1005), 26.1f, 30.3f));
            	list.add(new Thumbnail(0, 0, 1006, getActivity().getString(R.string.sample_1006), 26.1f, 30.3f));

            	list.add(new Thumbnail(getActivity().getString(R.string.samples_7)));
            	
            	// Each group shares one reference width and height, which are handed unchanged to
            	// the listener when a row of that group is selected.
            	list.add(new Thumbnail(0, 0, 70, getActivity().getString(R.string.sample_7a), 21.1f, 24.8f));
            	list.add(new Thumbnail(0, 0, 71, getActivity().getString(R.string.sample_7b), 21.1f, 24.8f));
            	list.add(new Thumbnail(0, 0, 72, getActivity().getString(R.string.sample_7c), 21.1f, 24.8f));
            	list.add(new Thumbnail(0, 0, 73, getActivity().getString(R.string.sample_7d), 21.1f, 24.8f));
            	list.add(new Thumbnail(0, 0, 74, getActivity().getString(R.string.sample_7e), 21.1f, 24.8f));
            	
            	list.add(new Thumbnail(getActivity().getString(R.string.samples_19)));
            	
            	list.add(new Thumbnail(0, 0, 190, getActivity().getString(R.string.sample_19c), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 191, getActivity().getString(R.string.sample_19d), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 192, getActivity().getString(R.string.sample_19e), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 193, getActivity().getString(R.string.sample_19g), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 194, getActivity().getString(R.string.sample_19h), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 195, getActivity().getString(R.string.sample_19j), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 196, getActivity().getString(R.string.sample_19k), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 197, getActivity().getString(R.string.sample_19l), 22.7f, 26.5f));
            	list.add(new Thumbnail(0, 0, 198, getActivity().getString(R.string.sample_19v), 22.7f, 26.5f));
            	
            	list.add(new Thumbnail(getActivity().getString(R.string.samples_fail)));
            	
            	list.add(new Thumbnail(0, 0, 1001, getActivity().getString(R.string.sample_1001), 26.1f, 30.3f));
            	list.add(new Thumbnail(0, 0, 1002, getActivity().getString(R.string.sample_1002), 26.1f, 30.3f));
            	list.add(new Thumbnail(0, 0, 1003, getActivity().getString(R.string.sample_1003), 26.1f, 30.3f));
            	
        		// The list view and the button are looked up here rather than in onCreateDialog
        		// because the dialog's views exist once it is shown.
        		final ListView listView = (ListView)alertDialog.findViewById(R.id.list);
        		SamplesAdapter samplesAdapter = new SamplesAdapter(getActivity(), list); 
        		listView.setAdapter(samplesAdapter);
        		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The list view has no added header views, so the position maps straight
						// to the Thumbnail at the same index in the adapter's list.
						Thumbnail sample = (Thumbnail)listView.getItemAtPosition(position);
						// listener was assigned in onAttach, so it refers to the hosting activity
						// while the fragment is attached.
						listener.onSampleSelected(sample.getLargeImage(), sample.getReferenceWidth(), sample.getReferenceHeight());
         				alertDialog.dismiss();        				
        			}
        		});
        		// Setting a View.OnClickListener on the button replaces the dialog's own button
        		// handling, so the dismissal is done here explicitly.
        		Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
            			alertDialog.dismiss();
                    }
                });
            }
        });
	}
}
