/*
 * Builds a cancelable list dialog from a cursor the subclass supplies, showing its name column,
 * and on a click moves that same cursor to the clicked position before calling onPick. The cursor
 * is opened once per dialog creation and kept in a field, so the click handler and onDestroy share
 * it and onDestroy closes it. The helpers read the picked name and show a deletion toast.
 */
package com.selvadex.goosm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

/**
 * Lists saved items by name and hands the picked row to onPick; an empty list says so. The load
 * and delete dialogs of saved queries, markers and send items build on it.
 */
abstract class SavedItemsDialogFragment extends DialogFragment {

    /**
     * Stays open for the fragment's life; anything onPick receives must be read before the
     * fragment is destroyed, because onDestroy closes it.
     */
    private Cursor cursor;

    /**
     * @return the rows to list, in the order shown, with an "_id" and a "name" column
     */
    protected abstract Cursor queryItems();

    protected abstract int getTitleResId();

    /**
     * @param c the cursor, on the picked row
     */
    protected abstract void onPick(Cursor c);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        cursor = queryItems();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getTitleResId())
                .setNegativeButton(R.string.dlg_list_cancel_button, null);
        // An empty result gets a message in place of the list, so onPick is never reached with no
        // rows.
        if (cursor.getCount() == 0) {
            builder.setMessage(R.string.dlg_list_empty);
        } else {
            builder.setCursor(cursor, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the list position, and the list follows the cursor's order, so a
                    // click on position 2 lands on the third row.
                    cursor.moveToPosition(which);
                    onPick(cursor);
                }
            }, "name");
        }
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    protected String getPickedName(Cursor c) {
        return c.getString(c.getColumnIndex("name"));
    }

    protected void showDeleted(String name) {
        Toast.makeText(getActivity(), getString(R.string.dlg_delete_toast_success, name), Toast.LENGTH_LONG).show();
    }

}
