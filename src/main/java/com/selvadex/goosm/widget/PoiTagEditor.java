/*
 * Builds one editable tag row: a key field and a value field, both autocompleting from
 * TaginfoWikiDbHelper, plus an "and" label and plus and minus buttons. Every constructor runs
 * init, which inflates poitag_editor into this layout and wires all listeners, so the fields exist
 * before any getter or setter is used. The plus and minus buttons call back into the OsmEditBlock
 * given by setOsmEditBlock to add a row or remove this one. Value suggestions are looked up for
 * whatever key text is in the key field at filtering time. Picking a key suggestion that carries a
 * value fills both fields at once.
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
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvadex.andtools.widget.DelayedAutoCompleteTextView;
import com.selvadex.goosm.R;
import com.selvadex.goosm.TaginfoWikiDbHelper;

/**
 * Represents a Poi tag key-val editor in the OsmEditBlock.
 * Contains key, value, plus btn, minus btn.
 * 
 */
public class PoiTagEditor extends RelativeLayout
{
    private static final String TAG = PoiTagEditor.class.getSimpleName();
    private static final boolean LOG_V = false;

    // -- fields
    private TextView            tvAnd, tvTagName, tvTagValue;
    private ImageButton         imgButtonPlus, imgButtonMinus;
    /**
     * Owner of this row; it must be set through setOsmEditBlock before the plus or minus button is
     * clicked, or the click handlers throw a NullPointerException.
     */
    private OsmEditBlock               osmEditBlock;
    /**
     * Set from outside through setIndex; nothing in this class reads it.
     */
    private int                 index;

    // -- c'tor
    public PoiTagEditor(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    public PoiTagEditor(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public PoiTagEditor(final Context context)
    {
        super(context);

        init();
    }

    private void init()
    {
        // attachToRoot is true, so the inflated views become children of this RelativeLayout and
        // the findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.poitag_editor, this, true);

        tvTagName = (TextView) this.findViewById(R.id.poitag_label);
        tvTagValue = (TextView) this.findViewById(R.id.poitag_val);
        tvAnd = (TextView) this.findViewById(R.id.poitag_selector_and_tv);

        // -- poi layout_bg btns
        imgButtonPlus = (ImageButton) findViewById(R.id.poitag_btn_plus);
        imgButtonPlus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                osmEditBlock.addPoiTagEditor();
            }
        });

        imgButtonMinus = (ImageButton) findViewById(R.id.poitag_btn_minus);
        imgButtonMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                osmEditBlock.removePoiTagEditor(PoiTagEditor.this);
            }
        });

        //////////////////// KEY ////////////////////////////////

        final DelayedAutoCompleteTextView poiTagKey = (DelayedAutoCompleteTextView) tvTagName;

        // The cast above needs poitag_label in the layout to be a DelayedAutoCompleteTextView; any
        // other view type makes init throw a ClassCastException.
        poiTagKey.setDelay(100);
        poiTagKey.setThreshold(0);
        // The adapter starts with no cursor, so the dropdown gets rows only once the filter
        // provider returns one. The tag column fills text1 and description fills text2, so the key
        // cursors must hold those columns plus the _id column that every CursorAdapter needs.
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
                        // Rows with a null value are skipped. A row with a value resets the key
                        // field to its bare key and puts its value in the value field, so a picked
                        // tag that carries a value is split across both fields. If several rows
                        // qualify, the last one read decides.
                        if (!c.isNull(c.getColumnIndex("value")))
                        {
                            tvTagValue.setVisibility(View.VISIBLE);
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

    public void setRequiredTagKey(){
        // Shows the required-key text as the key field's error message; it is read from string
        // resources, so it follows the device language.
        tvTagName.setError( getContext().getString(R.string.poitageditor_tagkey_required) );
    }

    public void setRequiredTagVal(){
        tvTagValue.setError( getContext().getString(R.string.poitageditor_tagval_required) );
    }

    // -- getter, setters

    public String getTagName()
    {
        return tvTagName.getText().toString();
    }

    public void setTagName(final String tag)
    {
        tvTagName.setText(tag);
    }

    public String getTagVal()
    {
        return tvTagValue.getText().toString();
    }

    public void setTagVal(final String tagVal)
    {
        tvTagValue.setText(tagVal);
    }

    public OsmEditBlock getOsmEditBlock()
    {
        return osmEditBlock;
    }

    public void setOsmEditBlock(OsmEditBlock osmEditBlock)
    {
        this.osmEditBlock = osmEditBlock;
    }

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
