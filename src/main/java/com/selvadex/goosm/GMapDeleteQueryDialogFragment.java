/*
 * Fills in the hooks of SavedItemsDialogFragment for saved place queries: a cursor of _id and name
 * from GMAP_SAVEDQUERIES_URI sorted by name, the title, and a pick that deletes by name.
 */
package com.selvadex.goosm;

import android.database.Cursor;

/**
 * Lists the saved place queries by name and deletes the one picked.
 */
public class GMapDeleteQueryDialogFragment extends SavedItemsDialogFragment {

    @Override
    protected Cursor queryItems() {
        String[] projection = { "_id", "name" };
        return getActivity().getContentResolver().query(AppContract.GMAP_SAVEDQUERIES_URI, projection, null, null, "name");
    }

    @Override
    protected int getTitleResId() {
        return R.string.dlg_deletequery_title;
    }

    @Override
    protected void onPick(Cursor c) {
        String name = getPickedName(c);
        // Deleted by the name read from the picked row, which is then reported.
        AppDbHelper.getInstance(getActivity()).deleteGMapQuery(name);
        showDeleted(name);
    }

}
