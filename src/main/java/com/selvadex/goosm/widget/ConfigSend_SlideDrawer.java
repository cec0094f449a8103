/*
 * Builds one row per stored send item, ordered by name. Each row shows the item's name and URI and
 * has a checkbox for its enabled flag, and ticking or unticking the box writes the new state
 * straight to the database. init runs from the constructor and can be called again to rebuild the
 * rows from current data.
 */
package com.selvadex.goosm.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvadex.goosm.AppDbHelper;
import com.selvadex.goosm.R;

public class ConfigSend_SlideDrawer extends LinearLayout {

	private final MainSlideDrawer drawer;
	
	public ConfigSend_SlideDrawer(Context context, MainSlideDrawer mainSlideDrawer) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.drawer=mainSlideDrawer;
		init();
	}
	
	
	public void init() {
		final Context context = getContext();
		// Clearing first lets a repeated init replace the rows instead of appending a second copy
		// of each.
		removeAllViews();
		
		String[] projection = {
				"_id", 
				"name",
				"uri",
				"version",
				"enabled"};
		
		final AppDbHelper dbHelper = AppDbHelper.getInstance(context);
		Cursor c = dbHelper.getSendItems(projection, null, null, "name");
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		
		while (c.moveToNext()) {
			
			View sendItemView = inflater.inflate(R.layout.senditem_listrow, null);
			final TextView tv_name = (TextView)sendItemView.findViewById(R.id.senditem_listrow_name);
			tv_name.setText(c.getString(c.getColumnIndex("name")));
			TextView tv_uri = (TextView)sendItemView.findViewById(R.id.senditem_listrow_uri);
			tv_uri.setText(c.getString(c.getColumnIndex("uri")));
			
			final CheckBox cb_enabled = (CheckBox)sendItemView.findViewById(R.id.senditem_enabled);
			// Only a stored 1 counts as enabled; any other value shows unchecked.
			cb_enabled.setChecked(c.getInt(c.getColumnIndex("enabled"))==1);
			cb_enabled.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is picked by the name text shown in this row, not by its _id, and
					// the value written is the checkbox state after the click.
					dbHelper.updateSendItems(tv_name.getText().toString(), cb_enabled.isChecked());
				}
			});
			addView(sendItemView);
		}
		// The cursor is only read inside the loop, so it can be closed once every row is built.
		c.close();
		
	}

}
