/*
 * Fills in the hooks of SavedItemsDialogFragment for saved markers: a cursor from MARKERS_URI
 * sorted by name, the title, and a pick that deletes the marker by name and reports it.
 */
package com.selvadex.goosm;

import android.database.Cursor;

/**
 * Lists the saved markers by name and deletes the one picked.
 */
public class MarkerDeleteDialogFragment extends SavedItemsDialogFragment {

    @Override
    protected Cursor queryItems() {
        String[] projection = { "_id", "name" };
        return getActivity().getContentResolver().query(AppContract.MARKERS_URI, projection, null, null, "name");
    }

    @Override
    protected int getTitleResId() {
        return R.string.dlg_deletemarker_title;
    }

    @Override
    protected void onPick(Cursor c) {
        String name = getPickedName(c);
        AppDbHelper.getInstance(getActivity()).deleteMarker(name);
        showDeleted(name);
    }

}
