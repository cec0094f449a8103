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

import com.google.android.gms.maps.model.Marker;

/**
 * Dialog displayed when user wants to save a marker.
 *
 */
public class MarkerSaveDialogFragment extends DialogFragment {

    /**
     * Must be set before the dialog is shown; onShow reads its title, snippet, position and id
     * without null checks.
     */
    private Marker marker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, after a rotation: the marker went with the map it was on.
        if (marker == null) {
            setShowsDialog(false);
            dismiss();
        }
    }


    /**
     * The MarkerSave dialog displayed when the user wants to save
     * the current marker.
     *
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_savemarker, null);
        // The positive button gets a null listener so a click cannot auto-dismiss; the validating
        // listener is attached in onShow.
        builder
            .setView(dialogView)
            // Add action buttons
            .setPositiveButton(R.string.dlg_savemarker_save_button, null)
            .setNegativeButton(R.string.dlg_savemarker_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MarkerSaveDialogFragment.this.getDialog().cancel();
                }
            })
            .setTitle(getString(R.string.dlg_savemarker_title));

        final AlertDialog saveMarkerDialog = builder.create();

        // Prevent dialogue from closing and override an attribute after show.
        saveMarkerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {

            	// Prefills the name and description from the marker each time the dialog is shown.
            	EditText txf_name = (EditText)dialogView.findViewById(R.id.dlg_savemarker_name);
            	txf_name.setText(marker.getTitle());

                EditText txf_desc = (EditText)dialogView.findViewById(R.id.dlg_savemarker_desc);
                txf_desc.setText(marker.getSnippet());

                Button positiveButton = saveMarkerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        EditText txf_name = (EditText)dialogView.findViewById(R.id.dlg_savemarker_name);
                        // Trimmed, so a name of only spaces is rejected as empty.
                        String markerName = txf_name.getText().toString().trim();
                        if( markerName.equals("") ) {
                            txf_name.setError(getString(R.string.dlg_savemarker_requiredname));
                        }
                        else {
                            AppDbHelper dbHelper = AppDbHelper.getInstance(getActivity());
                            // The name must be unique among saved markers. A clash keeps the
                            // dialog open with an error.
                            if(	dbHelper.existsMarker(markerName) ) {
                                txf_name.setError(getString(R.string.dlg_savemarker_queryalreadyexists));
                            }
                            else {
                            	saveMarkerDialog.dismiss();

                                // The description is optional and saved untrimmed.
                                String markerDesc = ((EditText)dialogView.findViewById(R.id.dlg_savemarker_desc)).getText().toString();

                                // The last argument comes from the MarkersId map keyed by marker
                                // id; it is null when this marker was never put there.
                                dbHelper.saveMarker(markerName, markerDesc, marker.getPosition().latitude, marker.getPosition().longitude, MarkersId.getInstance().get(marker.getId()));

                                String saveMsg = getString(R.string.dlg_savemarker_toast_save_success, markerName);
                                Toast.makeText(getActivity(), saveMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        return saveMarkerDialog;
    }

    /**
     * Sets marker attribute.
     * @param marker
     */
    public void setMarker(Marker marker) {
        this.marker = marker;
    }

}
