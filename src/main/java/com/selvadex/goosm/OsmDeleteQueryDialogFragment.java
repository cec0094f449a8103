/*
 * Fills in the hooks of SavedItemsDialogFragment for saved OSM queries: a cursor from
 * SAVEDQUERIES_URI sorted by name, the shared delete-query title, and a pick that deletes by name.
 */
package com.selvadex.goosm;

import android.database.Cursor;

/**
 * Lists the saved OSM queries, each with its search blocks and tag selectors, by name and deletes the one picked.
 */
public class OsmDeleteQueryDialogFragment extends SavedItemsDialogFragment {

    @Override
    protected Cursor queryItems() {
        String[] projection = { "_id", "name" };
        return getActivity().getContentResolver().query(AppContract.SAVEDQUERIES_URI, projection, null, null, "name");
    }

    @Override
    protected int getTitleResId() {
        // The same title as the place-query delete dialog.
        return R.string.dlg_deletequery_title;
    }

    @Override
    protected void onPick(Cursor c) {
        String name = getPickedName(c);
        AppDbHelper.getInstance(getActivity()).deleteOsmQuery(name);
        showDeleted(name);
    }

}
