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

import com.selvadex.goosm.widget.ConfigSend_SlideDrawer;

/**
 * Dialog displayed when user wants to create a new ConfigSend Item.
 */
public class ConfigSendCreateDialogFragment extends DialogFragment {

    /**
     * The list that a successful create rebuilds. Null when the system recreated the dialog, after
     * a rotation: that list is gone.
     */
    private ConfigSend_SlideDrawer configsend_slidedrawer;

    /**
     * The ConfigSendCreateDialogFragment dialog displayed when the user wants
     * to create a new configsend item.
     *
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_configsend_create, null);
        builder
            .setView(dialogView)
            // Add action buttons
            .setPositiveButton(R.string.dlg_configsend_create_button, null)
            .setNegativeButton(R.string.dlg_configsend_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ConfigSendCreateDialogFragment.this.getDialog().cancel();
                }
            })
            .setTitle(getString(R.string.dlg_configsend_create_title));

        final AlertDialog configSendCreateDialog = builder.create();

        // Prevent dialogue from closing and override an attribute after show.
        configSendCreateDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {

                // The button exists only once the dialog is shown, so the listener can only be
                // replaced from the show callback.
                Button positiveButton = configSendCreateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        EditText txf_name = (EditText)dialogView.findViewById(R.id.dlg_configsend_name);
                        // Trimmed, so a name made only of spaces counts as empty.
                        String itemName = txf_name.getText().toString().trim();

                        EditText txf_uri = (EditText)dialogView.findViewById(R.id.dlg_configsend_uri);
                        String uri = txf_uri.getText().toString().trim();

                        // Checks run in order (name, then URI, then duplicate name), so each click
                        // reports only the first problem.
                        if( itemName.equals("") ) {
                            txf_name.setError(getString(R.string.dlg_configsend_requiredname));
                        }
                        else if( uri.equals("") ) {
                            txf_uri.setError(getString(R.string.dlg_configsend_requireduri));
                        }
                        else {
                            AppDbHelper dbHelper = AppDbHelper.getInstance(getActivity());
                            // Duplicate check uses the trimmed name. On a clash the dialog stays
                            // open with the error on the name field.
                            if(	dbHelper.existsSendItem(itemName) ) {
                                txf_name.setError(getString(R.string.dlg_configsend_namealreadyexists));
                            }
                            else {
                                // Dismissed before saving. Nothing after this line can reopen the
                                // dialog.
                                configSendCreateDialog.dismiss();
                                dbHelper.saveSendItem(itemName, uri, -1L, true);
                                // Update the slide menu to rebuild the entire list.
                                if (configsend_slidedrawer != null) {
                                    configsend_slidedrawer.init();
                                }
                                String saveMsg = getString(R.string.dlg_configsend_toast_save_success, itemName);
                                Toast.makeText(getActivity(), saveMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        return configSendCreateDialog;
    }

    /**
     * This attribute is used in order to update the list after a new configuration
     * is stored by the user into the database.
     *
     * @param configsend_slidedrawer
     */
    public void setConfigsend_slidedrawer(ConfigSend_SlideDrawer configsend_slidedrawer) {
        this.configsend_slidedrawer = configsend_slidedrawer;
    }

}
