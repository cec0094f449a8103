/*
 * Lets the user pick filters from a two-level list and writes the choice back to the search block
 * as one pipe-separated string. Groups are tag keys and children are tag values, both queried from
 * a content provider. Loader id -1 loads the groups. Each group's children use a loader whose id
 * is that group's "_id", and mGroupMap maps the id back to the group position so onLoadFinished
 * can hand the cursor to the right group. The selection lives in the adapter's string set, which
 * the checkboxes, the summary text and the editable text field all read and rewrite through
 * parseEdit and getSelected. setOsmSearchBlock must be called before the dialog is built, because
 * onCreateDialog reads its filters.
 */
package com.selvadex.goosm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvadex.goosm.widget.OsmSearchBlock;

import java.util.HashSet;
import java.util.Set;

public class OsmFiltersDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = OsmFiltersDialogFragment.class.getSimpleName();
    private static final boolean LOG_V = false;

    /**
     * Source of the initial filter string and target of the result on OK; null after the system
     * recreates the fragment.
     */
    private OsmSearchBlock osmSearchBlock;
    private GroupsAdapter mAdapter;
    private EditText editSearch;
    /**
     * Holds the editable filter text; its visibility serves as the "edit mode" flag for the OK
     * button and for every checkbox listener.
     */
    RelativeLayout editLayout;
    /**
     * Read-only summary of the current selection; clicking it swaps in editLayout.
     */
    TextView checkedItems;

    public void setOsmSearchBlock(OsmSearchBlock osmSearchBlock) {
        this.osmSearchBlock = osmSearchBlock;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, after a rotation: the search block went with its drawer.
        if (osmSearchBlock == null) {
            // With showsDialog off, onCreateDialog is not called, so the null osmSearchBlock is
            // never dereferenced before the dismiss.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        // inflate the appropriate layout from XML
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is enough here because the AlertDialog supplies the parent through setView.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_osmfilters, null);

        builder.setView(dialogView);

        // Link the layout's edit text variables
        editSearch = (EditText) dialogView.findViewById(R.id.dlg_osmfilters_search_txf);

        ExpandableListView filtersListView = (ExpandableListView) dialogView.findViewById(R.id.dlg_osmfilters_listview);

        // load the active filters
        checkedItems = (TextView) dialogView.findViewById(R.id.dlg_osmfilters_checkeditems);
        // Lets a long filter string scroll inside the summary instead of growing the dialog.
        checkedItems.setMovementMethod(new ScrollingMovementMethod());

        // Set the CursorTreeAdapter to display the groups data
        mAdapter = new GroupsAdapter(getActivity(), this);
        filtersListView.setAdapter(mAdapter);

        // The summary and the selection set start from the same string; for example, "a|b" shows
        // as typed and yields the set {"a","b"}.
        checkedItems.setText(osmSearchBlock.getFilters());
        mAdapter.parseEdit(osmSearchBlock.getFilters());

        //Add the Title, Action buttons and the click events
        builder.setPositiveButton(R.string.dlg_osmfilters_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // While the text field is open, the typed text wins: parseEdit replaces
                        // the set with its contents before the result is written.
                        if (editLayout.getVisibility() == View.VISIBLE) {
                            mAdapter.parseEdit();
                        }
                        // The search block receives the set joined with "|", or "" when nothing is
                        // selected.
                        osmSearchBlock.setFilters(mAdapter.getSelected());
                    }
                })
                .setNegativeButton(R.string.dlg_osmfilters_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        OsmFiltersDialogFragment.this.getDialog().cancel();
                    }
                })
                .setTitle(getString(R.string.dlg_osmfilters_title));

        // Assigned before any click can run, so the listeners below and the adapter's checkbox
        // listeners see it as non-null.
        editLayout = (RelativeLayout) dialogView.findViewById(R.id.dlg_osmfilters_checheditems_edit_layout);

        checkedItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit field is refilled from the set each time edit mode opens, so the last
                // checkbox state is what the user sees.
                EditText editItems = (EditText) editLayout.findViewById(R.id.dlg_osmfilters_checkeditems_edit);
                editItems.setText(mAdapter.getSelected());
                editLayout.setVisibility(View.VISIBLE);
                checkedItems.setVisibility(View.GONE);
            }
        });
        ImageButton editOk_button = (ImageButton) editLayout.findViewById(R.id.dlg_osmfilters_checkeditems_edit_ok);
        editOk_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Committing the text rebuilds the set, then redisplays it through getSelected, so
                // duplicates disappear and the order may change because the set is unordered.
                mAdapter.parseEdit();
                checkedItems.setText(mAdapter.getSelected());
                editLayout.setVisibility(View.GONE);
                checkedItems.setVisibility(View.VISIBLE);
            }
        });


        // Restart the groups loader if it already exists, otherwise initialise it.
        Loader<?> loader = getSupportLoaderManager().getLoader(-1);

        // An existing loader is restarted so its query runs again with the current search text;
        // initLoader would just hand back its old results.
        if (loader != null && !loader.isReset()) {
            getSupportLoaderManager().restartLoader(-1, null, this);
        } else {
            getSupportLoaderManager().initLoader(-1, null, this);
        }


        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // onCreateLoader reads editSearch, so each keystroke reruns the group query with
                // the new constraint.
                getSupportLoaderManager().restartLoader(-1, null, OsmFiltersDialogFragment.this);
                mAdapter.notifyDataSetChanged();
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog osmFiltersDialog = builder.create();


        return osmFiltersDialog;
    }

    // Loader manager of the host activity
    private LoaderManager getSupportLoaderManager() {
        // The loaders belong to the host activity, so this fragment and the adapter share one id
        // space: -1 for groups and the group "_id" values for children.
        return getActivity().getSupportLoaderManager();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Read on every load, so both the group query and each child query apply the same search
        // constraint.
        String search = editSearch.getText().toString();
        CursorLoader cl;

        // Any id other than -1 is a group's "_id", and args carry the "tagkey" that
        // getChildrenCursor put there.
        if (id != -1) {
            // Loader for the children of a group
            String tagKey = args.getString("tagkey");
            Uri.Builder filtersUriBuilder = TagInfoWikiContract.FILTERS_URI.buildUpon();
            filtersUriBuilder.appendQueryParameter(TagInfoWikiContract.FILTERS_URI_PARAM_TAGKEY, tagKey);

            // if there is something to search for, add a query parameter
            if (!search.trim().equals("")) {
                filtersUriBuilder.appendQueryParameter(TagInfoWikiContract.FILTERS_URI_PARAM_CONSTRAINT, search);
            }

            // Null projection and selection leave the columns to the provider; the adapter reads
            // "_id", "key", "tag" and "description".
            cl = new CursorLoader(getActivity(), filtersUriBuilder.build(), null, null, null, null);

        } else {
            Uri filtersUri = TagInfoWikiContract.FILTERS_URI;

            // if there is something to search for, add a query parameter
            if (!search.trim().equals("")) {
                // The groups query takes only the constraint and no tag key.
                filtersUri = filtersUri.buildUpon().appendQueryParameter(TagInfoWikiContract.FILTERS_URI_PARAM_CONSTRAINT, search).build();
            }

            cl = new CursorLoader(getActivity(), filtersUri, null, null, null, null);
        }


        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();

        // Child results are routed by loader id; the group result replaces the whole group cursor.
        if (id != -1) {
            // Filters Details
            if (!data.isClosed()) {
                // Get the group position from SparseIntArray created at getChildrenCursor method
                SparseIntArray groupMap = mAdapter.getGroupMap();
                try {
                    // The id is the group's "_id", mapped to the position it had when
                    // getChildrenCursor requested the children.
                    int groupPos = groupMap.get(id);
                    // populate child details with the cursor
                    mAdapter.setChildrenCursor(groupPos, data);
                } catch (NullPointerException e) {
                    Log.w("DEBUG", "Adapter expired, try again on the next query: "
                            + e.getMessage());
                }
            }
        } else {
            // do this for the groups
            mAdapter.setGroupCursor(data);
        }

    }

    /**
     * Builds one line per remaining row as "col = value ; " pairs, or "null" for a null cursor;
     * reading starts at the cursor's current position.
     */
    private String cursorToString(Cursor cursor) {
        if (cursor != null) {
            // used for debugging in order to display the cursor in an understandable format.
            StringBuilder sb = new StringBuilder();

            int nbcols = cursor.getColumnCount();
            String[] cols = cursor.getColumnNames();

            while (cursor.moveToNext()) {
                for (int i = 0; i < nbcols; i++) {
                    sb.append(cols[i] + " = " + cursor.getString(i) + " ; ");
                }
                sb.append("\n");
            }
            // The loop leaves the cursor past the last row, so it is moved back to the first row
            // for later readers.
            cursor.moveToFirst();

            return sb.toString();
        }
        return "null";
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // For whatever reason, the Loader's data is now unavailable.
        // Remove any references to the old data by replacing it with
        // a null Cursor.

        int id = loader.getId();
        // A reset child loader clears only its own group's children, found through the same
        // id-to-position map.
        if (id != -1) {
            try {
                int pos = mAdapter.getGroupMap().get(id);
                mAdapter.setChildrenCursor(pos, null);
            } catch (NullPointerException e) {
                Log.w("TAG", "Adapter expired, try again on the next query: "
                        + e.getMessage());
            }
        } else {
            // A null group cursor empties the whole list.
            mAdapter.setGroupCursor(null);
        }
    }


    /**
     * Tree adapter whose group cursor lists tag keys and whose child cursors arrive later from
     * loaders. Group and child rows toggle strings in one shared selection set.
     */
    public static class GroupsAdapter extends CursorTreeAdapter {
        private final String DEBUG_TAG = this.getClass().getSimpleName();

        //connects the adapter to its host FragmentActivity.
        private final FragmentActivity mActivity;
        /**
         * Serves as the loader callback and gives access to the dialog's edit layout and summary
         * view.
         */
        final OsmFiltersDialogFragment mFragment;

        // A map to keep track of the group cursor positions associated with
        // each group's LoaderManager id.
        protected final SparseIntArray mGroupMap;
        /**
         * Holds both group keys and child tag values as plain strings, with no duplicates and no
         * order.
         */
        protected final Set<String> mSelectedGroups;

        public GroupsAdapter(Context context, OsmFiltersDialogFragment fragment) {
            // Starts with no cursor; setGroupCursor supplies it once the group loader finishes.
            super(null, context);

            // The context must be a FragmentActivity, otherwise this cast throws; its loader
            // manager runs the child loaders.
            this.mActivity = (FragmentActivity) context;

            mGroupMap = new SparseIntArray();
            mSelectedGroups = new HashSet<String>();

            mFragment = fragment;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Get the cursor position
            int groupPos = groupCursor.getPosition();
            // Get the cursor element ID
            int groupId = groupCursor.getInt(groupCursor
                    .getColumnIndex("_id"));

            // remember which group position belongs to this loader id
            mGroupMap.put(groupId, groupPos);

            // to connect loader with adapter
            // Put the group ID in the loader's Bundle
            Bundle groupArgs = new Bundle();

            // The group's "key" column becomes the "tagkey" argument, which onCreateLoader turns
            // into a query parameter.
            String tagKey = groupCursor.getString(groupCursor.getColumnIndex("key"));

            //add the value of the key to the bundle
            groupArgs.putString("tagkey", tagKey);

            // see if a loader with given id exists otherwise initiate one.
            Loader<Cursor> loader = mActivity.getSupportLoaderManager().getLoader(groupId);

            // An existing child loader is restarted so it picks up the current search text,
            // mirroring the group loader logic.
            if (loader != null && !loader.isReset()) {
                mActivity.getSupportLoaderManager().restartLoader(groupId, groupArgs, mFragment);
            } else {
                mActivity.getSupportLoaderManager().initLoader(groupId, groupArgs, mFragment);
            }

            // Return null as the children Cursor will be defined later, on the
            // Loader's onLoadFinished() callback
            return null;
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor,
                                    boolean isExpanded, ViewGroup parent) {

            View groupView = LayoutInflater.from(context).inflate(
                    R.layout.osm_filters_listrow_group, null);

            return groupView;
        }

        /**
         * @return Returns the map of loader ids to group positions.
         */
        public SparseIntArray getGroupMap() {
            return mGroupMap;
        }

        @Override
        protected View newChildView(Context context, Cursor cursor,
                                    boolean isLastChild, ViewGroup parent) {

            View childView = LayoutInflater.from(context).inflate(
                    R.layout.osm_filters_listrow_details, null);

            return childView;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor,
                                     boolean isExpanded) {

            // Views are recycled, so the holder is built only the first time a view is bound.
            if (view.getTag() == null) {
                // Creates the ViewHolder and store references to the two children views
                GroupViewHolder viewHolder = new GroupViewHolder();
                viewHolder.tvKey = (TextView) view.findViewById(R.id.osmfilters_listrow_group_keyname);
                viewHolder.cb_group = (CheckBox) view.findViewById(R.id.osm_filters_cb_group);

                // Tags to view
                view.setTag(viewHolder);
            }
            final String key = cursor.getString(cursor.getColumnIndex("key"));

            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            holder.tvKey.setText(key);

            // A new listener is set on each bind so that the captured key matches the row now
            // shown.
            holder.cb_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean editMode = (mFragment.editLayout.getVisibility() == View.VISIBLE);

                    // The typed text is parsed first so that unsaved edits survive the toggle: the
                    // set is rebuilt from the text, the click is applied, then the text is
                    // rewritten.
                    if (editMode)
                        parseEdit();

                    CheckBox cb_group = (CheckBox) v;

                    if (cb_group.isChecked()) {
                        mSelectedGroups.add(key);
                    } else {
                        mSelectedGroups.remove(key);
                    }
                    if (editMode) {
                        EditText edit = (EditText) mFragment.editLayout.findViewById(R.id.dlg_osmfilters_checkeditems_edit);
                        edit.setText(getSelected());
                    } else {
                        mFragment.checkedItems.setText(getSelected());
                    }
                }
            });

            // setChecked does not fire the click listener, so binding only reflects the set and
            // never changes it.
            holder.cb_group.setChecked(mSelectedGroups.contains(key));
        }

        // Obtain a reference to the child View, and then bind the data to it
        @Override
        protected void bindChildView(View view, Context context, Cursor cursor,
                                     boolean isLastChild) {

            if (view.getTag() == null) {
                // Creates the ViewHolder and store references to the children views
                DetailsViewHolder viewHolder = new DetailsViewHolder();
                viewHolder.tvTag = (TextView) view.findViewById(R.id.osmfilters_listrow_details_tagvalue);
                viewHolder.tvDesc = (TextView) view.findViewById(R.id.osmfilters_listrow_details_tagdesc);
                viewHolder.cb_details = (CheckBox) view.findViewById(R.id.osm_filters_cb_child);


                // Tags to view
                view.setTag(viewHolder);
            }
            // The child's "tag" value is the string stored in the selection set.
            final String tagVal = cursor.getString(cursor.getColumnIndex("tag"));

            DetailsViewHolder holder = (DetailsViewHolder) view.getTag();
            holder.tvTag.setText(tagVal);
            holder.tvDesc.setText(cursor.getString(cursor.getColumnIndex("description")));

            holder.cb_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean editMode = (mFragment.editLayout.getVisibility() == View.VISIBLE);

                    if (editMode)
                        parseEdit();

                    CheckBox cb_group = (CheckBox) v;

                    if (cb_group.isChecked()) {
                        // Child values go into the same set as group keys, so a value equal to a
                        // key shares one checked state.
                        mSelectedGroups.add(tagVal);
                    } else {
                        mSelectedGroups.remove(tagVal);
                    }
                    if (editMode) {
                        EditText edit = (EditText) mFragment.editLayout.findViewById(R.id.dlg_osmfilters_checkeditems_edit);
                        edit.setText(getSelected());
                    } else {
                        mFragment.checkedItems.setText(getSelected());
                    }
                }
            });

            // Restores the checkbox from the set on every bind, including recycled views.
            holder.cb_details.setChecked(mSelectedGroups.contains(tagVal));

        }

        public void parseEdit() {
            EditText edit = (EditText) mFragment.editLayout.findViewById(R.id.dlg_osmfilters_checkeditems_edit);

            // Reads the current contents of the edit field.
            parseEdit(edit.getText().toString());
        }

        public void parseEdit(String filters) {

            // Blank input clears the selection. Otherwise the text is split on "|": "a|b|a" gives
            // {"a","b"}, "a||b" also adds "", and "a|" gives {"a"} because split drops trailing
            // empty parts.
            if (!filters.trim().equals("")) {
                String sEdits[] = filters.split("\\|");
                // Replaces the set, so a toggle made before this call is lost unless it appears in
                // the text.
                mSelectedGroups.clear();

                for (String string : sEdits) {
                    mSelectedGroups.add(string);
                }
            } else {
                mSelectedGroups.clear();
            }
        }

        public String getSelected() {
            StringBuilder result = new StringBuilder();
            // Copying into an array gives a fixed snapshot to join.
            String selected[] = mSelectedGroups.toArray(new String[mSelectedGroups.size()]);

            for (String sel : selected)
                result.append("|" + sel);

            // Each item gets a leading "|" and the first one is dropped; for example {"a","b"}
            // builds "|a|b" and returns "a|b".
            return (selected.length == 0 ? "" : result.substring(1));
        }

        /**
         * A ViewHolder design pattern implementation for the child views
         */
        private static class DetailsViewHolder {
            /**
             * Caches the child row's views so a rebind needs no view lookups.
             */
            public CheckBox cb_details;
            public TextView tvTag;
            public TextView tvDesc;
        }

        /**
         * A ViewHolder design pattern implementation for the group views
         */
        private static class GroupViewHolder {
            /**
             * Caches the group row's views so a rebind needs no view lookups.
             */
            public TextView tvKey;
            public CheckBox cb_group;
        }

    }
}
