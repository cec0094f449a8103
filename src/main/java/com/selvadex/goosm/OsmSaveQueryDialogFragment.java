/*
 * Asks for a name and a description, then stores the current list of search blocks in the app
 * database. The positive button's listener is attached in onShow and replaces the default handler,
 * so a blank or duplicate name leaves the dialog open with an error. setOsmSearchBlocks must be
 * called first; with no list, validate returns false and the dialog closes with a failure toast.
 */
package com.selvadex.goosm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvadex.goosm.widget.OsmSearchBlock;

import java.util.List;

public class OsmSaveQueryDialogFragment extends DialogFragment {

    /**
     * Stays null until setOsmSearchBlocks is called; validate treats null as invalid.
     */
    private List<OsmSearchBlock> osmSearchBlocks = null;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();

        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_savequery, null);
	    // The positive button gets no listener here; its handler is installed in onShow.
	    builder.setView(dialogView)
	    // Add action buttons
               .setPositiveButton(R.string.dlg_savequery_save_button, null)
               .setNegativeButton(R.string.dlg_savequery_cancel_button, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       OsmSaveQueryDialogFragment.this.getDialog().cancel();
                   }
               })
               .setTitle(getString(R.string.dlg_savequery_title));

        final AlertDialog saveQueryDialog = builder.create();

		saveQueryDialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface dialog) {

		        // getButton returns the button only after the dialog is shown, which is why this
		        // lookup happens in the show listener.
		        Button positiveButton = saveQueryDialog.getButton(AlertDialog.BUTTON_POSITIVE);

		        positiveButton.setOnClickListener(new View.OnClickListener() {

		                    @Override
		                    public void onClick(View view) {

		                    	EditText txf_name = (EditText) dialogView.findViewById(R.id.dlg_savequery_name);
		                    	// The name is trimmed, so "  " counts as empty and " x " is stored
		                    	// as "x".
		                    	String queryName = txf_name.getText().toString().trim();

		                        if (queryName.equals("")) {
		                    		// setError marks the field without dismissing, so the user can
		                    		// retry.
		                    		txf_name.setError(getString(R.string.dlg_savequery_requiredname));
		                    	} else {

			                        AppDbHelper dbHelper = AppDbHelper.getInstance(getActivity());
			                        // Names must be unique in the database; a match keeps the
			                        // dialog open.
			                        if (dbHelper.existsSaveQuery(queryName)) {
			                    		txf_name.setError(getString(R.string.dlg_savequery_queryalreadyexists));

			                        } else {
			                            //add the query to database if the search blocks are valid.
			                            if (OsmSaveQueryDialogFragment.this.validate()) {
				                        	saveQueryDialog.dismiss();

				                        	// Read the description to store with the query
					                    	EditText txf_desc = (EditText) dialogView.findViewById(R.id.dlg_savequery_desc);
					                		String queryDesc = txf_desc.getText().toString();

				                        	// The description is stored untrimmed, along with the
				                        	// name and every search block.
				                        	dbHelper.saveSearchQuery(queryName, queryDesc, osmSearchBlocks);

					                        String saveMsg = getString(R.string.dlg_savequery_toast_save_success,queryName);
					                    	Toast.makeText(OsmSaveQueryDialogFragment.this.getActivity(),saveMsg,Toast.LENGTH_LONG).show();

			                            } else {
				                        	// After validation the dialog closes either way; only
				                        	// the toast tells success from failure.
				                        	saveQueryDialog.dismiss();
				                        	Toast.makeText(OsmSaveQueryDialogFragment.this.getActivity(),R.string.dlg_savequery_toast_save_fail,Toast.LENGTH_LONG).show();
			                            }
			                        }
		                    	}
		                    }
		                });

		    }
		});

		return saveQueryDialog;
	}

	/**
	 * Calls validate on every block without stopping at the first failure, so each block runs its
	 * own check. For blocks [ok, bad, ok] it returns false after three calls; an empty list
	 * returns true.
	 */
	public boolean validate() {
        if(osmSearchBlocks != null){
        	boolean isFormValid = true;
        	int nbBlocks = osmSearchBlocks.size();
        	for (int i = 0; i < nbBlocks; i++) {
        		if(! osmSearchBlocks.get(i).validate() ){
        			isFormValid=false;
        		}
			}
        	return isFormValid;
        }
        return false;
    }

	public void setOsmSearchBlocks(List<OsmSearchBlock> osmSearchBlocks) {
		this.osmSearchBlocks = osmSearchBlocks;
	}

}
