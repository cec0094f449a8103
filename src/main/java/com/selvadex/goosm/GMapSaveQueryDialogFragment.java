package com.selvadex.goosm;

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

/**
 * Dialog displayed when user wants to save current GMap Query.
 *
 */
public class GMapSaveQueryDialogFragment extends DialogFragment {

    /**
     * Not checked for null here; whatever the setter received is passed unchanged to
     * saveGMapQuery. Kept in the saved state, so that a dialog recreated after a rotation keeps it.
     */
    private String queryExpression;

    private static final String STATE_QUERY_EXPRESSION = "queryExpression";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY_EXPRESSION, queryExpression);
    }

    /**
     * The SaveQuery dialog displayed when the user wants to save
     * the current displayed GMap Query.
     *
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            queryExpression = savedInstanceState.getString(STATE_QUERY_EXPRESSION);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_savequery, null);
        builder
            .setView(dialogView)
            // Add action buttons
            .setPositiveButton(R.string.dlg_savequery_save_button, null)
            .setNegativeButton(R.string.dlg_savequery_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GMapSaveQueryDialogFragment.this.getDialog().cancel();
                }
            })
            .setTitle(getString(R.string.dlg_savequery_title));

        final AlertDialog saveQueryDialog = builder.create();

        // Prevent dialogue from closing and override an attribute after show.
        saveQueryDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {

                Button positiveButton = saveQueryDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        EditText txf_name = (EditText)dialogView.findViewById(R.id.dlg_savequery_name);
                        // Only the name is trimmed and required; a blank name shows an error
                        // instead of saving.
                        String queryName = txf_name.getText().toString().trim();
                        if( queryName.equals("") ) {
                            txf_name.setError(getString(R.string.dlg_savequery_requiredname));
                        }
                        else {
                            AppDbHelper dbHelper = AppDbHelper.getInstance(getActivity());
                            // Names must be unique. A taken name keeps the dialog open with an
                            // error.
                            if(	dbHelper.existsGMapQuery(queryName) ) {
                                txf_name.setError(getString(R.string.dlg_savequery_queryalreadyexists));
                            }
                            else {
                                saveQueryDialog.dismiss();
                                // The description is optional and stored as typed, untrimmed and
                                // possibly empty.
                                String queryDesc = ((EditText)dialogView.findViewById(R.id.dlg_savequery_desc)).getText().toString();
                                dbHelper.saveGMapQuery(queryName, queryDesc, queryExpression);
                                String saveMsg = getString(R.string.dlg_savequery_toast_save_success, queryName);
                                Toast.makeText(getActivity(), saveMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        return saveQueryDialog;
    }

    /**
     * Sets queryExpression attribute.
     * @param queryExpression
     */
    public void setQueryExpression(String queryExpression) {
        this.queryExpression = queryExpression;
    }

}
