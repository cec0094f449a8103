/*
 * A left-side drawer panel that swaps between three contents: place search on the map, OSM
 * point-of-interest search, and the send item list. A swap replaces both the top menu and the
 * single child of the scroll view, wires each menu button, then closes the right drawer and opens
 * this one. The view must sit directly inside a DrawerLayout, since every open and close call
 * casts its parent. The OSM panel is kept in a field and reused across swaps, while the other
 * panels are built fresh each time. Saved queries come back through dialogs that hand a cursor row
 * to a listener, which rebuilds the panel from it.
 */
package com.selvadex.goosm.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.GoogleMap;
import com.selvadex.goosm.AppDbHelper;
import com.selvadex.goosm.ConfigSendCreateDialogFragment;
import com.selvadex.goosm.ConfigSendDeleteDialogFragment;
import com.selvadex.goosm.GMapDeleteQueryDialogFragment;
import com.selvadex.goosm.GMapLoadQueryDialogFragment;
import com.selvadex.goosm.GMapSaveQueryDialogFragment;
import com.selvadex.goosm.OsmDeleteQueryDialogFragment;
import com.selvadex.goosm.OsmLoadQueryDialogFragment;
import com.selvadex.goosm.OsmSaveQueryDialogFragment;
import com.selvadex.goosm.R;
import com.selvadex.goosm.SettingsForOsmSearchActivity;
import com.selvadex.goosm.UpdateSendItemsConstraint;
import com.selvadex.goosm.UpdateSendItemsFilter;

import java.util.concurrent.atomic.AtomicInteger;

public class MainSlideDrawer extends LinearLayout {

	@SuppressWarnings("unused")
	private static final String TAG = MainSlideDrawer.class.getSimpleName();
	private static final boolean LOG_V = false;

	public MainSlideDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MainSlideDrawer(Context context) {
		super(context);
	}

	/**
	 * Handed to each OSM panel this class builds. Setting it later does not reach a panel that
	 * already exists.
	 */
	private LocationClient locationClient;
	
	public void setLocationClient(LocationClient locationClient) {
		this.locationClient = locationClient;
	}
	
	/**
	 * Handed to each OSM panel this class builds. Place search panels get the map passed to
	 * swapViewToSearchGmap instead.
	 */
	private GoogleMap map;
	
	public void setMap(GoogleMap map) {
		this.map = map;
	}
	
	/**
	 * Null until the first swap to OSM search. After that it holds the OSM panel built last, which
	 * later swaps reuse so its search blocks stay.
	 */
	SearchOSM_SlideDrawer osmSlideDrawer = null;
	
	// The place search panel shown last, whose search marker goes when it is replaced.
	SearchGMap_SlideDrawer gmapSlideDrawer = null;
	
	/**
	 * The width is 80% of the screen, kept between 240dp and 320dp. For example, a 1440px screen
	 * at density 2 gives 1152px, which is above the 640px maximum, so 640 is returned. A 720px
	 * screen at density 2 gives 576, which lies inside 480..640 and is kept.
	 */
	public int getDrawerWidth() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int drawerWidthInPx = (int)Math.round(displayMetrics.widthPixels*0.8);
		int minDrawerWidthInPx=convertToPx(240, displayMetrics.density);
		int maxDrawerWidthInPx=convertToPx(320, displayMetrics.density);
		if (drawerWidthInPx<minDrawerWidthInPx)
			drawerWidthInPx=minDrawerWidthInPx;
		else if (drawerWidthInPx>maxDrawerWidthInPx) 
			drawerWidthInPx=maxDrawerWidthInPx;
		
		return drawerWidthInPx;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest pixel instead of
	 * truncating. For example, 1dp at density 2.625 gives 3.125, which casts to 3 rather than 2.
	 */
	public int convertToPx(int dp, float density) {
		return (int) (dp * density + 0.5f);
	}
	

	/**
	 * Replaces the drawer content with a new place search panel and returns it. The map parameter
	 * shadows the field, and the button handlers below capture the parameter, so every panel they
	 * build uses this map.
	 */
	public SearchGMap_SlideDrawer swapViewToSearchGmap(GoogleMap map) {
		final Context context = getContext();
		
		final RelativeLayout menutop = (RelativeLayout)findViewById(R.id.mainSlideDrawer_menutop);
		// The menu layout is inflated anew before the handlers look up its buttons, which exist
		// only in this newly inflated layout.
		menutop.removeAllViews();
		LayoutInflater.from(context).inflate(R.layout.slidedrawer_gmap_menu_top, menutop);
		
		final ScrollView scrollView = (ScrollView) findViewById(R.id.poislidedrawer_scrollview);
		scrollView.removeAllViews();
		// The field is overwritten next, so the old panel's search marker has to be removed now
		// while it can still be reached.
		if (gmapSlideDrawer!=null)
			gmapSlideDrawer.removeSearchMarker();
		final SearchGMap_SlideDrawer geo = gmapSlideDrawer = new SearchGMap_SlideDrawer(getContext(), map
		, MainSlideDrawer.this
		);
		scrollView.addView(geo);
		

		TextView clearAllTv = (TextView)menutop.findViewById(R.id.gmap_clearquery);
		clearAllTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field at click time, so it clears the marker of whichever place panel
				// is current, then puts a blank one in its place.
				gmapSlideDrawer.removeSearchMarker();
				scrollView.removeAllViews();
				gmapSlideDrawer = new SearchGMap_SlideDrawer(getContext(), map
				, MainSlideDrawer.this
				);
				scrollView.addView(gmapSlideDrawer);
			}
		});
		
		TextView saveQueryTv = (TextView)menutop.findViewById(R.id.gmap_savequery);
		saveQueryTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialogs need a FragmentActivity, so this view's context must be one or the
				// cast fails; the same holds for every dialog button here.
				FragmentActivity activity = (FragmentActivity)getContext();
				  GMapSaveQueryDialogFragment saveQueryDialog = new GMapSaveQueryDialogFragment();
				 
				  // Assumes the scroll view's only child is a place search panel. That holds while
				  // this menu is shown, because every swap replaces the menu and the content
				  // together.
				  SearchGMap_SlideDrawer slideDrawer = (SearchGMap_SlideDrawer)scrollView.getChildAt(0);
				  saveQueryDialog.setQueryExpression(slideDrawer.getQueryExpression());
				  
				  saveQueryDialog.show(activity.getSupportFragmentManager(), "Save GMap Query");
			}
		});
		
		TextView deleteQueryTv = (TextView)menutop.findViewById(R.id.gmap_deletequery);
		deleteQueryTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = (FragmentActivity)getContext();
				GMapDeleteQueryDialogFragment deleteQueryDialog = new GMapDeleteQueryDialogFragment();
				deleteQueryDialog.show(activity.getSupportFragmentManager(), "Delete GMap Query");
			}
		});
		
		TextView loadQueryTv = (TextView)menutop.findViewById(R.id.gmap_loadquery);
		loadQueryTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = (FragmentActivity)getContext();
				GMapLoadQueryDialogFragment loadQueryDialog = new GMapLoadQueryDialogFragment();
				loadQueryDialog.setListener(new GMapLoadQueryDialogFragment.OnLoadListener() {
					@Override
					public void onLoad(Cursor c) {
						// A loaded query replaces the current panel the same way clearing does,
						// then applies the row's expr column to the new panel before showing it.
						gmapSlideDrawer.removeSearchMarker();
						scrollView.removeAllViews();
						final SearchGMap_SlideDrawer slideDrawer = gmapSlideDrawer = new SearchGMap_SlideDrawer(getContext()
						, map
						, MainSlideDrawer.this
						);
						String queryExpr = c.getString(c.getColumnIndex("expr"));
						slideDrawer.setQueryExpression(queryExpr);
						scrollView.addView(slideDrawer);
					}
				});
				loadQueryDialog.show(activity.getSupportFragmentManager(), "Load OSM Query");
			}
		});
		
		
		// Every swap ends this way, so the new content is on screen and the right drawer is not
		// open over it.
		closeRightDrawer();
		openDrawer();
		
		return geo;
	}

	/**
	 * Shows the send item list with buttons to check for updates, create items and delete them.
	 * Each handler holds the panel built by this call, and the next swap builds a new panel and
	 * new handlers.
	 */
	public void swapViewToConfigSendMenu() {
		final Context context = getContext();
		
		final RelativeLayout menutop = (RelativeLayout)findViewById(R.id.mainSlideDrawer_menutop);
		menutop.removeAllViews();
		LayoutInflater.from(context).inflate(R.layout.slidedrawer_configsend_menu_top, menutop);
		
		final ScrollView scrollView = (ScrollView) findViewById(R.id.poislidedrawer_scrollview);
		scrollView.removeAllViews();
		final ConfigSend_SlideDrawer configsend_slidedrawer = new ConfigSend_SlideDrawer(getContext()
		, MainSlideDrawer.this
		);
		scrollView.addView(configsend_slidedrawer);
		

		TextView checkUpdates_tv = (TextView)menutop.findViewById(R.id.configsend_checkupdates_button);
		checkUpdates_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh filter is made on each click, and its constraint carries the context and
				// this call's panel.
				UpdateSendItemsFilter usif = new UpdateSendItemsFilter();
				usif.filter(new UpdateSendItemsConstraint(context, configsend_slidedrawer));
			}
		});
		
		TextView create_tv = (TextView)menutop.findViewById(R.id.configsend_create_button);
		create_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = (FragmentActivity)getContext();
				ConfigSendCreateDialogFragment configsend_createDialog = new ConfigSendCreateDialogFragment();
				configsend_createDialog.setConfigsend_slidedrawer(configsend_slidedrawer);
				configsend_createDialog.show(activity.getSupportFragmentManager(), "Config Send Create");
			}
		});
		
		TextView delete_tv = (TextView)menutop.findViewById(R.id.configsend_delete_button);
		delete_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = (FragmentActivity)getContext();
				ConfigSendDeleteDialogFragment deleteItemDialog = new ConfigSendDeleteDialogFragment();
				deleteItemDialog.setConfigsend_slidedrawer(configsend_slidedrawer);
				deleteItemDialog.show(activity.getSupportFragmentManager(), "Delete Send Item");
			}
		});
		
		
		closeRightDrawer();
		openDrawer();
	}

	/**
	 * Shows OSM search and reuses the kept panel when one exists, so only the menu and its
	 * handlers are rebuilt each time.
	 */
	public void swapViewToSearchOsm() {
		final Context context = getContext();
		
		final RelativeLayout menutop = (RelativeLayout)findViewById(R.id.mainSlideDrawer_menutop);
		menutop.removeAllViews();
		LayoutInflater.from(context).inflate(R.layout.slidedrawer_osm_menu_top, menutop);
		
		final ScrollView scrollView = (ScrollView) findViewById(R.id.poislidedrawer_scrollview);
		scrollView.removeAllViews();
		
		// On the first OSM swap only, the panel is built with a search block added and is handed
		// the drawer, map and location client.
		if (osmSlideDrawer==null) {
			osmSlideDrawer = new SearchOSM_SlideDrawer(context);
			osmSlideDrawer.addOsmSearchBlock();
			osmSlideDrawer.setMainSlideDrawer(MainSlideDrawer.this);
			osmSlideDrawer.setMap(map);
			osmSlideDrawer.setLocationClient(locationClient);
			
		}
		
		TextView osmSettingsTv = (TextView)menutop.findViewById(R.id.poi_osm_settings);
		osmSettingsTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), SettingsForOsmSearchActivity.class));
			}
		});
		
		TextView clearAllTv = (TextView)menutop.findViewById(R.id.poi_clearquery);
		clearAllTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel being replaced has its markers and lines cleared before the field
				// points at the new one, so they do not stay on the map.
				SearchOSM_SlideDrawer oldSlideDrawer = osmSlideDrawer;
				oldSlideDrawer.clearOsmMarkersAndLines();
				
				scrollView.removeAllViews();
				
				osmSlideDrawer = new SearchOSM_SlideDrawer(context);
				osmSlideDrawer.setMainSlideDrawer(MainSlideDrawer.this);
				osmSlideDrawer.setMap(map);
				osmSlideDrawer.setLocationClient(locationClient);
				osmSlideDrawer.addOsmSearchBlock();
				scrollView.addView(osmSlideDrawer);
			}
		});
		
		TextView saveQueryTv = (TextView)menutop.findViewById(R.id.poi_savequery);
		saveQueryTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = (FragmentActivity)getContext();
				OsmSaveQueryDialogFragment saveQueryDialog = new OsmSaveQueryDialogFragment();
				// This relies on the same single-child rule as the place search save: the scroll
				// view holds the OSM panel while this menu is shown.
				SearchOSM_SlideDrawer slideDrawer = (SearchOSM_SlideDrawer)scrollView.getChildAt(0);
				saveQueryDialog.setOsmSearchBlocks(slideDrawer.getOsmSearchBlocks());
				
				saveQueryDialog.show(activity.getSupportFragmentManager(), "Save OSM Query");
				
			}
		});
		
		TextView deleteQueryTv = (TextView)menutop.findViewById(R.id.poi_deletequery);
		deleteQueryTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = (FragmentActivity)getContext();
				OsmDeleteQueryDialogFragment deleteQueryDialog = new OsmDeleteQueryDialogFragment();
				deleteQueryDialog.show(activity.getSupportFragmentManager(), "Load OSM Query");
			}
		});
		
		TextView loadQueryTv = (TextView)menutop.findViewById(R.id.poi_loadquery);
		loadQueryTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = (FragmentActivity)getContext();
				OsmLoadQueryDialogFragment loadQueryDialog = new OsmLoadQueryDialogFragment();
				loadQueryDialog.setListener(new OsmLoadQueryDialogFragment.OnLoadListener() {
					@Override
					public void onLoad(Cursor c) {
						// The saved query's name comes from the row the dialog hands back, and
						// every block stored under that name is rebuilt below.
						String queryName = c.getString(c.getColumnIndex("name"));
						// The drawer shown now is replaced, so its markers and lines go first.
						osmSlideDrawer.clearOsmMarkersAndLines();
						scrollView.removeAllViews();
						
						String[] projection = {
								"_id", 
								"area", 
								"filters", 
								"poitype", 
								"query",
								"radiusunit", 
								"radiusval"};
						
						String[] selectionArgs = new String[]{queryName};
						String sortOrder = "_id";
						
						String[] projectionTagSel = {
								"_id", 
								"osmsearchblock", 
								"tagname", 
								"tagoperator", 
								"tagval"};
						
						AppDbHelper dbHelper = AppDbHelper.getInstance(context);
						// Blocks are matched to the exact query name. Ordering by _id rebuilds
						// the blocks in stored order.
						Cursor blocksCursor = dbHelper.getOsmSearchBlocks(
								projection
								, "query = ? "
								, selectionArgs
								, sortOrder
								);
						// Assigning the field as well makes the loaded panel the one that later
						// swaps reuse and later clears remove.
						final SearchOSM_SlideDrawer slideDrawer = osmSlideDrawer = new SearchOSM_SlideDrawer(context);
						
						while (blocksCursor.moveToNext()) {
							
							// Each stored block row becomes a block whose area, radius value,
							// radius unit, node type and filters are set from its columns as
							// strings.
							OsmSearchBlock block = new OsmSearchBlock(context);
							String area = blocksCursor.getString(blocksCursor.getColumnIndex("area"));
							block.setArea(area);
							
							String radiusVal = blocksCursor.getString(blocksCursor.getColumnIndex("radiusval"));
							block.setRadiusVal(radiusVal);
							
							String radiusUnit = blocksCursor.getString(blocksCursor.getColumnIndex("radiusunit"));
							block.setRadiusUnit(radiusUnit);
							
							String nodeType = blocksCursor.getString(blocksCursor.getColumnIndex("poitype"));
							block.setNodeType(nodeType);
							
							String filters = blocksCursor.getString(blocksCursor.getColumnIndex("filters"));
							block.setFilters(filters);
							
							String osmSearchBlockId = blocksCursor.getString(blocksCursor.getColumnIndex("_id"));
							
							// The block's _id links it to its tag selector rows. A numeric id
							// holds no wildcard characters, so LIKE matches only the equal value,
							// and ordering by _id keeps the selectors in stored order.
							String[] osmTagSelSelectionArgs = new String[]{osmSearchBlockId};
							String osmTagSelSortOrder = "_id";
							Cursor tagSelCursor = dbHelper.getOsmTagSelectors(
									projectionTagSel
									, "osmsearchblock like ? "
									, osmTagSelSelectionArgs
									, osmTagSelSortOrder
									);
							
							while (tagSelCursor.moveToNext()) {
								PoiTagSelector tagSel = new PoiTagSelector(context);
								tagSel.setTagName(tagSelCursor.getString(tagSelCursor.getColumnIndex("tagname")));
								tagSel.setTagOperator(tagSelCursor.getString(tagSelCursor.getColumnIndex("tagoperator")));
								tagSel.setTagVal(tagSelCursor.getString(tagSelCursor.getColumnIndex("tagval")));
								block.addPoiTagSelector(tagSel);
							}
							// Each tag cursor is closed before the next block is read, so at most
							// one is open alongside the blocks cursor.
							tagSelCursor.close();
							slideDrawer.addOsmSearchBlock(block);
						}
						blocksCursor.close();
						scrollView.addView(slideDrawer);
						
						slideDrawer.setMainSlideDrawer(MainSlideDrawer.this);
						slideDrawer.setMap(map);
						slideDrawer.setLocationClient(locationClient);
					}
				});
				loadQueryDialog.show(activity.getSupportFragmentManager(), "Load OSM Query");
			}
		});
		
		// The removeAllViews above detaches the kept panel if it was shown, which lets it be added
		// again; a view that still has a parent cannot be added.
		scrollView.addView(osmSlideDrawer);
		
		closeRightDrawer();
		openDrawer();
	}
	
	/**
	 * Each of the three drawer methods casts the parent, so this view must be a direct child of a
	 * DrawerLayout.
	 */
	public void closeRightDrawer() {
		DrawerLayout drawer = (DrawerLayout)getParent();
		drawer.closeDrawer(Gravity.RIGHT);
	}

	public void openDrawer() {
		DrawerLayout drawer = (DrawerLayout)getParent();
		drawer.openDrawer(Gravity.LEFT);
	}

	public void closeDrawer() {
		DrawerLayout drawer = (DrawerLayout)getParent();
		drawer.closeDrawer(Gravity.LEFT);
	}

	

	/**
	 * Holds the next id to hand out. It starts at 1, so 0 is never returned.
	 */
	private static final AtomicInteger compat_sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Hands out ids from 1 up to 0x00FFFFFF, then starts again at 1. The compare-and-set retries
	 * if another thread moved the counter between the read and the write, so concurrent callers
	 * each get a distinct value until the range wraps. With the counter at 0x00FFFFFF, that value
	 * is returned and 1 is stored.
	 */
	private static int compatGenerateViewId() {
		for (;;) {
			final int result = compat_sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (compat_sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

}
