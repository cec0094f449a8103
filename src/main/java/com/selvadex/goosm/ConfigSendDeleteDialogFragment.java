/*
 * Fills in the hooks of SavedItemsDialogFragment for send items: a cursor from SEND_ITEMS_URI
 * sorted by name, the title, and a pick that deletes the row and refreshes the drawer list.
 */
package com.selvadex.goosm;

import android.database.Cursor;

import com.selvadex.goosm.widget.ConfigSend_SlideDrawer;

/**
 * Lists the send items by name, deletes the one picked and rebuilds the send items list.
 */
public class ConfigSendDeleteDialogFragment extends SavedItemsDialogFragment {

    /**
     * The list that a delete rebuilds. Null when the system recreated the dialog, after a
     * rotation: that list is gone.
     */
    private ConfigSend_SlideDrawer configsend_slidedrawer;

    /**
     * Must be set again on each new dialog, because it is not kept across a recreation.
     */
    public void setConfigsend_slidedrawer(ConfigSend_SlideDrawer configsend_slidedrawer) {
        this.configsend_slidedrawer = configsend_slidedrawer;
    }

    @Override
    protected Cursor queryItems() {
        String[] projection = { "_id", "name" };
        return getActivity().getContentResolver().query(AppContract.SEND_ITEMS_URI, projection, null, null, "name");
    }

    @Override
    protected int getTitleResId() {
        return R.string.dlg_deletesenditem_title;
    }

    @Override
    protected void onPick(Cursor c) {
        String name = getPickedName(c);
        // Deleted by the name that getPickedName reads from the picked row.
        AppDbHelper.getInstance(getActivity()).deleteSendItem(name);
        // Without the drawer the delete still happens; only the list is not rebuilt.
        if (configsend_slidedrawer != null) {
            configsend_slidedrawer.init();
        }
        showDeleted(name);
    }

}
