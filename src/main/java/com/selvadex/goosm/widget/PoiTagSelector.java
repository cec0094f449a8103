/*
 * Builds one search condition row: an autocompleting key field, an operator spinner and an
 * autocompleting value field, plus an "and" label and plus and minus buttons. Every constructor
 * runs init, which inflates poitag_selector into this layout, fills the spinner from
 * poitag_operator_array and wires all listeners. The plus and minus buttons call back into the
 * OsmSearchBlock given by setOsmSearchBlock to add a row or remove this one. Key and value
 * suggestions come from TaginfoWikiDbHelper, and value queries use the key text present at
 * filtering time. The chosen operator decides whether the value field is shown, and picking a key
 * suggestion that carries a value switches the operator to its "is" label.
 */
package com.selvadex.goosm.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvadex.andtools.widget.DelayedAutoCompleteTextView;
import com.selvadex.goosm.R;
import com.selvadex.goosm.TaginfoWikiDbHelper;

/**
 * Represents a Poi tag selector in the OsmSearchBlock. It is a composition of
 * {@link Spinner} (operator) and {@link com.selvadex.andtools.widget.DelayedAutoCompleteTextView}s (key, value).
 * Contains key, operator, value plus btn, minus btn.
 * 
 */
public class PoiTagSelector extends RelativeLayout
{
    private static final String TAG = PoiTagSelector.class.getSimpleName();
    private static final boolean LOG_V = false;

    // -- fields
    private TextView            tvAnd, tvTagName, tvTagValue;
    /**
     * Holds the operator labels; getTagOperator returns the displayed label text, not a position.
     */
    private Spinner             spinnerOperator;
    private ImageButton imgButtonPlus, imgButtonMinus;
    /**
     * Owner of this row; it must be set through setOsmSearchBlock before the plus or minus button
     * is clicked, or the click handlers throw a NullPointerException.
     */
    private OsmSearchBlock osmSearchBlock;
    /**
     * Set from outside through setIndex; nothing in this class reads it.
     */
    private int index;

    // -- c'tor
    public PoiTagSelector(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    public PoiTagSelector(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public PoiTagSelector(final Context context)
    {
        super(context);

        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.poitag_selector, this, true);

        tvTagName = (TextView) this.findViewById(R.id.poitag_label);
        tvTagValue = (TextView) this.findViewById(R.id.poitag_val);
        tvAnd = (TextView) this.findViewById(R.id.poitag_selector_and_tv);

        // -- operator
        spinnerOperator = (Spinner) findViewById(R.id.poitag_operator);
        // Items are the strings of poitag_operator_array. poidrawer_spinner_item draws the closed
        // spinner, and poidrawer_spinner_dropdown_item draws each dropdown entry.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.poitag_operator_array,
                R.layout.poidrawer_spinner_item);
        adapter.setDropDownViewResource(R.layout.poidrawer_spinner_dropdown_item);
        spinnerOperator.setAdapter( adapter );
        spinnerOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String selectedItem = (String) parent.getItemAtPosition(position);
                // The check compares against the localized "exists" string, so that entry of
                // poitag_operator_array must equal poitag_operator_item_exists exactly. For
                // "exists" the value field turns INVISIBLE, which keeps its space and its text;
                // any other operator shows it again. The Spinner also reports its initial
                // selection here, so the first array entry sets the starting visibility.
                if( selectedItem.equals(getResources().getString(R.string.poitag_operator_item_exists)) ){
                    tvTagValue.setVisibility(View.INVISIBLE);
                }else{
                    tvTagValue.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // -- search tags btns
        imgButtonPlus = (ImageButton) findViewById(R.id.poitag_btn_plus);
        imgButtonPlus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                osmSearchBlock.addPoiTagSelector();
            }
        });

        imgButtonMinus = (ImageButton) findViewById(R.id.poitag_btn_minus);
        imgButtonMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                osmSearchBlock.removePoiTagSelector(PoiTagSelector.this);
            }
        });

        //////////////////// KEY ////////////////////////////////

        final DelayedAutoCompleteTextView poiTagKey = (DelayedAutoCompleteTextView) tvTagName;

        // The cast above needs poitag_label in the layout to be a DelayedAutoCompleteTextView; any
        // other view type makes init throw a ClassCastException.
        poiTagKey.setDelay(100);
        poiTagKey.setThreshold(0);
        // The adapter starts with no cursor, so the dropdown gets rows only once the filter
        // provider returns one. The key cursors must hold the tag and description columns plus the
        // _id column that every CursorAdapter needs.
        final SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(
                getContext(),
                R.layout.poidrawer_tag_dropdown_item,
                null,
                new String[] { "tag", "description" },
                new int[] { android.R.id.text1, android.R.id.text2 },
                0);
        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(final CharSequence constraint)
            {
                final TaginfoWikiDbHelper dbHelper = TaginfoWikiDbHelper.getInstance(getContext());
                // A null or empty constraint lists every key, and any other text is passed on as a
                // String. The filter framework calls this off the UI thread, and the cursor it
                // returns replaces the adapter's current one.
                if (constraint != null && !constraint.equals(""))
                    return dbHelper.getTagKeys_match_startwith_contained_containedInDesc(constraint.toString());
                else
                    return dbHelper.getAllTagKeys();
            }
        });
        cursorAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
        {
            @Override
            public CharSequence convertToString(final Cursor cursor)
            {
                // When a suggestion is picked, the key field receives the row's tag column, not
                // the description shown under it.
                return cursor.getString(cursor.getColumnIndex("tag"));
            }
        });
        poiTagKey.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Missing string
                if (getTagName().trim().equals(""))
                {
                    // TODO should give error message
                }
                else
                {
                    // By the time this runs, the picked tag is already in the key field. That text
                    // is used as the LIKE pattern with no wildcards added, so it matches rows
                    // whose tag equals it, case-insensitively for ASCII letters in SQLite, while
                    // any % or _ in it would act as a wildcard.
                    final SQLiteDatabase database = TaginfoWikiDbHelper.getInstance(getContext()).getReadableDatabase();
                    final Cursor c = database.query(
                            "wikipages_with_id",
                            new String[] { "_id", "tag", "value", "key" },
                            "tag like ?",
                            new String[] { getTagName() }, null, null, null);
                    while (c.moveToNext())
                    {
                        // Rows with a null value are skipped. A row with a value switches the
                        // operator to the "is" label, resets the key field to its bare key and
                        // puts its value in the value field, so a picked tag that carries a value
                        // becomes a complete key-is-value condition. If several rows qualify, the
                        // last one read decides.
                        if (!c.isNull(c.getColumnIndex("value")))
                        {
                            // reveal tag value
                            tvTagValue.setVisibility(View.VISIBLE);
                            // select proper operator
                            WidgetHelper.setSpinnerSelection(PoiTagSelector.this, getResources().getString(R.string.poitag_operator_item_is), R.array.poitag_operator_array, R.id.poitag_operator);
                            // set tag k, v
                            tvTagName.setText(c.getString(c.getColumnIndex("key")));
                            tvTagValue.setVisibility(View.VISIBLE);
                            tvTagValue.setText(c.getString(c.getColumnIndex("value")));
                        }
                    }
                    // This cursor is not handed to any adapter, so it is closed here once the loop
                    // ends.
                    c.close();
                }
            }
        });
        poiTagKey.setAdapter(cursorAdapter);

        //////////////////// VALUE ////////////////////////////////

        final DelayedAutoCompleteTextView poiTagVal = (DelayedAutoCompleteTextView) tvTagValue;
        poiTagVal.setDelay(100);
        poiTagVal.setThreshold(0);
        final SimpleCursorAdapter cursorAdapterVal = new SimpleCursorAdapter(
                getContext(),
                R.layout.poidrawer_tag_dropdown_item,
                null,
                new String[] { "value", "description" },
                new int[] { android.R.id.text1, android.R.id.text2 },
                0);
        // getTagName is read again on every filter run, so value suggestions follow the key
        // currently typed. An empty key field passes the empty string as the key.
        cursorAdapterVal.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(final CharSequence constraint)
            {
                final TaginfoWikiDbHelper dbHelper = TaginfoWikiDbHelper.getInstance(getContext());
                if (constraint != null && !constraint.equals(""))
                    return dbHelper.get_PossibleTagValues_ForTagKey_AndConstraint(getTagName(), constraint.toString());
                else
                    return dbHelper.get_PossibleTagValues_ForTagKey(getTagName());
            }
        });
        cursorAdapterVal.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
        {
            @Override
            public CharSequence convertToString(final Cursor cursor)
            {
                // When a value suggestion is picked, the value field receives the row's value
                // column.
                return cursor.getString(cursor.getColumnIndex("value"));
            }
        });
        poiTagVal.setAdapter(cursorAdapterVal);
    }

    //////////////////////////////////////////////
    //  getter - setters
    //////////////////////////////////////////////

    public String getTagName()
    {
        return tvTagName.getText().toString();
    }

    public void setTagName(final String tag)
    {
        tvTagName.setText(tag);
    }

    public String getTagOperator()
    {
        // Returns the label as shown, taken from the poitag_operator_array strings. With no
        // selected item, for example an empty array, getSelectedItem returns null and this call
        // throws a NullPointerException.
        return spinnerOperator.getSelectedItem().toString();
    }

    public void setTagOperator(String operator)
    {
        WidgetHelper.setSpinnerSelection(PoiTagSelector.this, operator, R.array.poitag_operator_array, R.id.poitag_operator);
    }

    public String getTagVal()
    {
        return tvTagValue.getText().toString();
    }

    public void setTagVal(final String tagVal)
    {
        tvTagValue.setText(tagVal);
    }

    public OsmSearchBlock getOsmSearchBlock()
    {
        return osmSearchBlock;
    }

    public void setOsmSearchBlock(OsmSearchBlock osmSearchBlock)
    {
        this.osmSearchBlock = osmSearchBlock;
    }

    // -- gui

    public void hidePlusButton(){
        imgButtonPlus.setVisibility(View.GONE);

        // -- update minus rule
        final RelativeLayout.LayoutParams layoutParams = (LayoutParams) imgButtonMinus.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The minus button takes the plus button's place: it is pinned to the parent's left edge
        // and given only a right margin, the poidrawer_btn_img_minus_right_margin_from_txf
        // dimension converted to pixels.
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.poidrawer_btn_img_minus_right_margin_from_txf), 0);
        // Setting the params again is what makes the changed rule and margin take effect in the
        // next layout pass.
        imgButtonMinus.setLayoutParams(layoutParams);
    }

    public void showPlusButton(){
        imgButtonPlus.setVisibility(View.VISIBLE);
    }

    public void hideMinusButton(){
        imgButtonMinus.setVisibility(View.GONE);
    }

    public void showMinusButton(){
        imgButtonMinus.setVisibility(View.VISIBLE);
    }

    // and tv

    public void hideAndTv(){
        // GONE frees the label's space in the layout, whereas INVISIBLE would keep it.
        tvAnd.setVisibility(View.GONE);
    }

    public void showAndTv(){
        tvAnd.setVisibility(View.VISIBLE);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
