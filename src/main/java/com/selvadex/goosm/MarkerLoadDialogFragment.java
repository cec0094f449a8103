/*
 * Fills in the hooks of SavedItemsDialogFragment for loading a marker. The cursor also carries
 * desc, latitude, longitude and osmid, so the listener can read the marker's fields from the
 * picked row.
 */
package com.selvadex.goosm;

import android.database.Cursor;

/**
 * Lists the saved markers by name; picking one hands the cursor, on that row, to the OnLoadListener.
 */
public class MarkerLoadDialogFragment extends SavedItemsDialogFragment {

    public interface OnLoadListener {
        void onLoad(Cursor c);
    }

    /**
     * Not saved with the fragment; when it is null, as after a recreation, a pick does nothing.
     */
    private OnLoadListener listener;

    public void setListener(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Cursor queryItems() {
        String[] projection = { "_id", "name", "desc", "latitude", "longitude", "osmid" };
        return getActivity().getContentResolver().query(AppContract.MARKERS_URI, projection, null, null, "name");
    }

    @Override
    protected int getTitleResId() {
        return R.string.dlg_loadmarker_title;
    }

    @Override
    protected void onPick(Cursor c) {
        if (listener != null) {
            listener.onLoad(c);
        }
    }

}
