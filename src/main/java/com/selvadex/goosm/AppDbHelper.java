/*
 * Owns the app's SQLite database. On first open it creates six tables and seeds four send items;
 * after that it offers reads that return open cursors and writes for saved search queries, map
 * queries, markers and send items. A single helper is shared across the process through
 * getInstance. A saved search query spans three tables: its name row, its search blocks, which
 * refer to that name, and each block's tag selectors, which refer to the block _ID.
 * saveSearchQuery and deleteOsmQuery handle those three tables together inside one transaction.
 * Names are UNIQUE in the query, map query, marker and send item tables.
 */
package com.selvadex.goosm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvadex.goosm.AppContract.GMapQueryEntry;
import com.selvadex.goosm.AppContract.MarkersEntry;
import com.selvadex.goosm.AppContract.OsmQueryEntry;
import com.selvadex.goosm.AppContract.OsmSearchBlockEntry;
import com.selvadex.goosm.AppContract.OsmTagSelectorEntry;
import com.selvadex.goosm.AppContract.SendItemsEntry;
import com.selvadex.goosm.widget.OsmSearchBlock;
import com.selvadex.goosm.widget.PoiTagSelector;

import java.util.ArrayList;
import java.util.List;

public class AppDbHelper extends SQLiteOpenHelper {

	private static final String TAG = AppDbHelper.class.getSimpleName();
	private static final boolean LOG_V = BuildConfig.DEBUG & false;
	
	/**
	 * SQLiteOpenHelper calls onCreate when app.db does not yet exist, and onUpgrade when the
	 * stored version is lower than this number.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "app.db"; 
	
	/**
	 * Built lazily by getInstance and then reused, so every caller works on the same helper and
	 * the same cached database object.
	 */
	private static AppDbHelper instance = null; 
	
	private AppDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * The first call builds the helper from the application context, so the helper does not keep
	 * an Activity alive; later calls ignore ctx and return the same helper.
	 */
	public static AppDbHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppDbHelper(ctx.getApplicationContext());
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		db.execSQL("CREATE TABLE "+OsmQueryEntry.TABLE_NAME+
				"("+OsmQueryEntry._ID+" integer primary key autoincrement, "+
				OsmQueryEntry.COLUMN_NAME_QUERYNAME+" TEXT UNIQUE NOT NULL, "+
				OsmQueryEntry.COLUMN_NAME_QUERYDESC+" TEXT) " );

		// The query column stores the parent query's name, not its _ID; that name column is
		// UNIQUE, which lets it serve as the reference.
		db.execSQL("CREATE TABLE "+OsmSearchBlockEntry.TABLE_NAME+
				"("+OsmSearchBlockEntry._ID+" integer primary key autoincrement, "+
				OsmSearchBlockEntry.COLUMN_NAME_QUERY+" TEXT NOT NULL, "+
				OsmSearchBlockEntry.COLUMN_NAME_AREA+" TEXT NOT NULL, "+
				OsmSearchBlockEntry.COLUMN_NAME_RADIUSVAL+" REAL, "+
				OsmSearchBlockEntry.COLUMN_NAME_RADIUSUNIT+" TEXT, "+
				OsmSearchBlockEntry.COLUMN_NAME_POITYPE+" TEXT NOT NULL, "+
				OsmSearchBlockEntry.COLUMN_NAME_FILTERS+" TEXT NOT NULL, "+
				"FOREIGN KEY("+OsmSearchBlockEntry.COLUMN_NAME_QUERY+") "+
					"REFERENCES "+OsmQueryEntry.TABLE_NAME+"("+OsmQueryEntry.COLUMN_NAME_QUERYNAME+")"+
				")");

		// Unlike search blocks, tag selectors point to their parent by the block's _ID, held in a
		// column named osmsearchblock.
		db.execSQL("CREATE TABLE "+OsmTagSelectorEntry.TABLE_NAME+
				"("+OsmTagSelectorEntry._ID+" integer primary key autoincrement, "+
				OsmTagSelectorEntry.COLUMN_NAME_SEARCHBLOCK+" INTEGER NOT NULL, "+
				OsmTagSelectorEntry.COLUMN_NAME_TAGNAME+" TEXT NOT NULL, "+
				OsmTagSelectorEntry.COLUMN_NAME_TAGOPERATOR+" TEXT, "+
				OsmTagSelectorEntry.COLUMN_NAME_TAGVAL+" TEXT, "+
				"FOREIGN KEY("+OsmTagSelectorEntry.COLUMN_NAME_SEARCHBLOCK+") "+
					"REFERENCES "+OsmSearchBlockEntry.TABLE_NAME+"("+OsmSearchBlockEntry._ID+")"+
				")");

		db.execSQL("CREATE TABLE "+GMapQueryEntry.TABLE_NAME+
				"("+GMapQueryEntry._ID+" integer primary key autoincrement, "+
				GMapQueryEntry.COLUMN_NAME_QUERYNAME+" TEXT UNIQUE NOT NULL, "+
				GMapQueryEntry.COLUMN_NAME_QUERYDESC+" TEXT, "+
				GMapQueryEntry.COLUMN_NAME_QUERYEXPR+" TEXT) " );

		// Marker names are UNIQUE, so saving a second marker under an existing name makes insert
		// return -1 and adds no row; existsMarker lets callers check first.
		db.execSQL("CREATE TABLE "+MarkersEntry.TABLE_NAME+
				"("+MarkersEntry._ID+" integer primary key autoincrement, "+
				MarkersEntry.COLUMN_NAME_NAME+" TEXT UNIQUE NOT NULL, "+
				MarkersEntry.COLUMN_NAME_DESC+" TEXT, "+
				MarkersEntry.COLUMN_NAME_LATITUDE+" REAL, "+
				MarkersEntry.COLUMN_NAME_LONGITUDE+" REAL, "+
				MarkersEntry.COLUMN_NAME_OSMID+" INTEGER) " );

		db.execSQL("CREATE TABLE "+SendItemsEntry.TABLE_NAME+
				"("+SendItemsEntry._ID+" integer primary key autoincrement, "+
				SendItemsEntry.COLUMN_NAME_NAME+" TEXT UNIQUE NOT NULL, "+
				SendItemsEntry.COLUMN_NAME_URI+" TEXT NOT NULL, "+
				SendItemsEntry.COLUMN_NAME_VERSION+" INTEGER, "+
				SendItemsEntry.COLUMN_NAME_ENABLED+" INTEGER NOT NULL) " );

		// Seeds four enabled send items with version 0; each URI is a template whose angle-bracket
		// placeholders, such as <lat> and <lon>, are stored as literal text.
		insSendItem(db, "gmaps", "geo:<lat>,<lon>?z=<zoom>", 0, true);
		insSendItem(db, "google streetview", "google.streetview:cbll=<lat>,<lon>&cbp=1,<bearing>,,<pitch>,<zoom>&mz=mapZoom", 0, true);
		insSendItem(db, "navit", "google.navigation:q=<lat>,<lon>", 0, true);
		insSendItem(db, "waze", "waze://?ll=<lat>,<lon>", 0, true);
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Writes through the db handed to onCreate rather than calling getWritableDatabase, which
	 * would recurse into the open in progress; the row therefore joins onCreate's transaction.
	 * SQLite has no boolean type, so enabled is stored as 1 or 0.
	 */
	private void insSendItem(SQLiteDatabase db, String itemName, String uri, int version, boolean enabled) {
		ContentValues itemsValues = new ContentValues();
		itemsValues.put(SendItemsEntry.COLUMN_NAME_NAME, itemName);
		itemsValues.put(SendItemsEntry.COLUMN_NAME_URI, uri);
		itemsValues.put(SendItemsEntry.COLUMN_NAME_VERSION, version);
		itemsValues.put(SendItemsEntry.COLUMN_NAME_ENABLED, enabled ? 1 : 0);
		db.insert(SendItemsEntry.TABLE_NAME, null, itemsValues);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns every saved search query with its id, name and description, ordered by name.
	 */
	public Cursor getSavedQueries() {
		String[] projection = new String[] { 
				OsmQueryEntry._ID, OsmQueryEntry.COLUMN_NAME_QUERYNAME, OsmQueryEntry.COLUMN_NAME_QUERYDESC
		};
		return getSavedQueries(projection, null, null, OsmQueryEntry.COLUMN_NAME_QUERYNAME);
	}

	/**
	 * Passes straight through to the osmquery table; null arguments mean all columns, all rows or
	 * default order. The caller owns the returned cursor and must close it, and the database stays
	 * open because the cursor still reads from it.
	 */
	public Cursor getSavedQueries(String[] projection, String querySelection, String[] queryArgs, String querySortOrder) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(OsmQueryEntry.TABLE_NAME, projection, querySelection, queryArgs, null, null, querySortOrder);
		return c;
	}

	/**
	 * Same pattern as getSavedQueries, for the map query table; the caller closes the cursor.
	 */
	public Cursor getGMapSavedQueries(String[] projection, String querySelection, String[] queryArgs, String querySortOrder) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(GMapQueryEntry.TABLE_NAME, projection, querySelection, queryArgs, null, null, querySortOrder);
		return c;
	}

	public Cursor getMarkers(String[] projection, String querySelection, String[] queryArgs, String querySortOrder) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(MarkersEntry.TABLE_NAME, projection, querySelection, queryArgs, null, null, querySortOrder);
		return c;
	}

	public Cursor getSendItems(String[] projection, String querySelection, String[] queryArgs, String querySortOrder) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(SendItemsEntry.TABLE_NAME, projection, querySelection, queryArgs, null, null, querySortOrder);
		return c;
	}

	public String[] getEnabledSendItemsNames() {
		String[] projection = new String[]{
				SendItemsEntry._ID, SendItemsEntry.COLUMN_NAME_NAME, SendItemsEntry.COLUMN_NAME_ENABLED
		};
		// The argument is bound as the text "1"; the column's INTEGER affinity turns it into the
		// number 1, so it matches rows saved with enabled true.
		Cursor c = getSendItems(projection, SendItemsEntry.COLUMN_NAME_ENABLED + " = ? ", new String[]{ "1" }, SendItemsEntry.COLUMN_NAME_NAME);

		List<String> itemNames = new ArrayList<String>();
		while (c.moveToNext()) {
			itemNames.add(c.getString(c.getColumnIndex(SendItemsEntry.COLUMN_NAME_NAME)));
		}
		c.close();
		// Names come back sorted; when no item is enabled the result is an empty array, not null.
		return itemNames.toArray(new String[itemNames.size()]);
	}

	public String getSendItemsURI(String itemName) {
		String[] projection = new String[]{
				SendItemsEntry._ID, SendItemsEntry.COLUMN_NAME_NAME, SendItemsEntry.COLUMN_NAME_URI
		};
		// Names are matched exactly, as the UNIQUE constraint compares them, here and in every
		// "= ?" below.
		Cursor c = getSendItems(projection, SendItemsEntry.COLUMN_NAME_NAME + " = ? ", new String[]{ itemName }, SendItemsEntry.COLUMN_NAME_NAME);
		// An unknown name is reported as a NullPointerException, thrown only after the cursor is
		// closed; callers must pass an existing name, for example one from
		// getEnabledSendItemsNames.
		if (!c.moveToFirst()) {
			c.close();
			throw new NullPointerException();
		}
		String result = c.getString(c.getColumnIndex(SendItemsEntry.COLUMN_NAME_URI));
		c.close();
		return result;
	}

	/**
	 * Writes the same row layout as saveSendItem but closes the database afterwards; if the name
	 * is already present, insert returns -1 and no row is added.
	 */
	public void insertSendItems(String itemName, String uri, long version, boolean enabled) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues itemsValues = new ContentValues();
		itemsValues.put(SendItemsEntry.COLUMN_NAME_NAME, itemName);
		itemsValues.put(SendItemsEntry.COLUMN_NAME_URI, uri);
		itemsValues.put(SendItemsEntry.COLUMN_NAME_VERSION, version);
		itemsValues.put(SendItemsEntry.COLUMN_NAME_ENABLED, enabled ? 1 : 0);
		db.insert(SendItemsEntry.TABLE_NAME, null, itemsValues);
		db.close();
	}

	/**
	 * Rewrites the URI and version of the named item and leaves its enabled flag as it is; an
	 * unknown name updates no row and raises no error.
	 */
	public void updateSendItems(String itemName, String uri, long version) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues itemsValues = new ContentValues();
		itemsValues.put(SendItemsEntry.COLUMN_NAME_URI, uri);
		itemsValues.put(SendItemsEntry.COLUMN_NAME_VERSION, version);
		String[] itemArgs = new String[]{ itemName };
		db.update(SendItemsEntry.TABLE_NAME, itemsValues, SendItemsEntry.COLUMN_NAME_NAME + " = ? ", itemArgs);
		db.close();
	}

	/**
	 * Changes only the enabled flag, as 1 or 0; the URI and version stay as they are.
	 */
	public void updateSendItems(String itemName, boolean enabled) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues itemsValues = new ContentValues();
		itemsValues.put(SendItemsEntry.COLUMN_NAME_ENABLED, enabled ? 1 : 0);
		String[] itemArgs = new String[]{ itemName };
		db.update(SendItemsEntry.TABLE_NAME, itemsValues, SendItemsEntry.COLUMN_NAME_NAME + " = ? ", itemArgs);
		db.close();
	}

	/**
	 * Same pattern, for search blocks; selecting on the query column returns one query's blocks.
	 */
	public Cursor getOsmSearchBlocks(String[] projection, String querySelection, String[] queryArgs, String querySortOrder) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(OsmSearchBlockEntry.TABLE_NAME, projection, querySelection, queryArgs, null, null, querySortOrder);
		return c;
	}

	/**
	 * Same pattern, for tag selectors, whose osmsearchblock column holds a block _ID.
	 */
	public Cursor getOsmTagSelectors(String[] projection, String querySelection, String[] queryArgs, String querySortOrder) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(OsmTagSelectorEntry.TABLE_NAME, projection, querySelection, queryArgs, null, null, querySortOrder);
		return c;
	}

	/**
	 * Delete a stored query, together with its search blocks and tag selectors.
	 * @param queryName
	 */
	public void deleteOsmQuery(String queryName) {
		SQLiteDatabase db = getWritableDatabase();
		// Deletes children before parents: first the tag selectors whose block belongs to the
		// query, found by a subquery while those blocks still exist, then the blocks, then the
		// query row. In the reverse order, the first delete would no longer find the block ids it
		// needs.
		db.beginTransaction();
		db.delete(OsmTagSelectorEntry.TABLE_NAME, 
				OsmTagSelectorEntry.COLUMN_NAME_SEARCHBLOCK + " in (select " + OsmSearchBlockEntry._ID + " from " + OsmSearchBlockEntry.TABLE_NAME + " where " + OsmSearchBlockEntry.COLUMN_NAME_QUERY + " = ?)", 
				new String[]{ queryName }
		);
		db.delete(OsmSearchBlockEntry.TABLE_NAME, OsmSearchBlockEntry.COLUMN_NAME_QUERY + " = ?", new String[]{ queryName });
		db.delete(OsmQueryEntry.TABLE_NAME, OsmQueryEntry.COLUMN_NAME_QUERYNAME + " = ?", new String[]{ queryName });
		// All three deletes commit together here; a name with no saved query simply deletes
		// nothing.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public void deleteGMapQuery(String queryName) {
		SQLiteDatabase db = getWritableDatabase();
		// Map queries have no child rows, so a single delete without a transaction is enough.
		db.delete(GMapQueryEntry.TABLE_NAME, GMapQueryEntry.COLUMN_NAME_QUERYNAME + " = ?", new String[]{ queryName });
		db.close();
	}

	public void deleteSendItem(String itemName) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(SendItemsEntry.TABLE_NAME, SendItemsEntry.COLUMN_NAME_NAME + " = ?", new String[]{ itemName });
		db.close();
	}

	public void deleteMarker(String markerName) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(MarkersEntry.TABLE_NAME, MarkersEntry.COLUMN_NAME_NAME + " = ?", new String[]{ markerName });
		db.close();
	}

	/**
	 * Check if a query with specified name already eixists.
	 * @param queryName
	 * @return true if query already exists, false otherwiswe
	 */
	public boolean existsSaveQuery(String queryName) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(OsmQueryEntry.TABLE_NAME, 
				new String[]{ OsmQueryEntry.COLUMN_NAME_QUERYNAME, OsmQueryEntry._ID },
				OsmQueryEntry.COLUMN_NAME_QUERYNAME + " = ?",
				new String[]{ queryName },
				null, null, null
		);
		// True when a row has exactly this name.
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	public boolean existsGMapQuery(String queryName) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(GMapQueryEntry.TABLE_NAME, 
				new String[]{ GMapQueryEntry.COLUMN_NAME_QUERYNAME, GMapQueryEntry._ID },
				GMapQueryEntry.COLUMN_NAME_QUERYNAME + " = ?",
				new String[]{ queryName },
				null, null, null
		);
		// As in existsSaveQuery, the answer is whether the cursor has a first row; send items and
		// markers repeat the same check below.
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	public boolean existsSendItem(String itemName) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(SendItemsEntry.TABLE_NAME, 
				new String[]{ SendItemsEntry.COLUMN_NAME_NAME, SendItemsEntry._ID },
				SendItemsEntry.COLUMN_NAME_NAME + " = ?",
				new String[]{ itemName },
				null, null, null
		);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	public boolean existsMarker(String markerName) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(MarkersEntry.TABLE_NAME, 
				new String[]{ MarkersEntry.COLUMN_NAME_NAME, MarkersEntry._ID },
				MarkersEntry.COLUMN_NAME_NAME + " = ?",
				new String[]{ markerName },
				null, null, null
		);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	public void saveGMapQuery(String queryName, String queryDesc, String queryExpr) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues queryvalues = new ContentValues();
		queryvalues.put(AppContract.GMapQueryEntry.COLUMN_NAME_QUERYNAME, queryName);
		queryvalues.put(AppContract.GMapQueryEntry.COLUMN_NAME_QUERYDESC, queryDesc);
		queryvalues.put(AppContract.GMapQueryEntry.COLUMN_NAME_QUERYEXPR, queryExpr);
		// If the name already exists, insert returns -1 and the method returns normally without
		// saving.
		db.insert(AppContract.GMapQueryEntry.TABLE_NAME, null, queryvalues);
	}
	
	public void saveSendItem(String itemName, String itemURI, long itemVersion, boolean enabled) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues itemvalues = new ContentValues();
		itemvalues.put(AppContract.SendItemsEntry.COLUMN_NAME_NAME, itemName);
		itemvalues.put(AppContract.SendItemsEntry.COLUMN_NAME_URI, itemURI);
		itemvalues.put(AppContract.SendItemsEntry.COLUMN_NAME_VERSION, itemVersion);
		itemvalues.put(AppContract.SendItemsEntry.COLUMN_NAME_ENABLED, enabled ? 1 : 0);
		// If the name already exists, insert returns -1 and the table stays unchanged.
		db.insert(AppContract.SendItemsEntry.TABLE_NAME, null, itemvalues);
	}
	
	/**
	 * 
	 * @param poiName
	 * @param poiDesc
	 * @param latitude
	 * @param longitude
	 * @param poiId the OSM id of the point, may be null
	 */
	public void saveMarker(String poiName, String poiDesc, double latitude, double longitude, Long poiId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues markervalues = new ContentValues();
		markervalues.put(AppContract.MarkersEntry.COLUMN_NAME_NAME, poiName);
		markervalues.put(AppContract.MarkersEntry.COLUMN_NAME_DESC, poiDesc);
		markervalues.put(AppContract.MarkersEntry.COLUMN_NAME_LATITUDE, latitude);
		markervalues.put(AppContract.MarkersEntry.COLUMN_NAME_LONGITUDE, longitude);
		// A null poiId is stored as SQL NULL in osmid.
		markervalues.put(AppContract.MarkersEntry.COLUMN_NAME_OSMID, poiId);
		db.insert(AppContract.MarkersEntry.TABLE_NAME, null, markervalues);
	}

	/**
	 * Save a query in internal DB
	 * 
	 * @param queryName  : The name of the query
	 * @param queryDesc : The description of the query
	 * @param blocksStore : The search blocks of the query
	 */
	public void saveSearchQuery(String queryName, String queryDesc, List<OsmSearchBlock> blocksStore) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues queryvalues = new ContentValues();
		queryvalues.put(AppContract.OsmQueryEntry.COLUMN_NAME_QUERYNAME, queryName);
		queryvalues.put(AppContract.OsmQueryEntry.COLUMN_NAME_QUERYDESC, queryDesc);
		// The query row goes in first, so each block row refers to a name that already exists.
		db.insert(AppContract.OsmQueryEntry.TABLE_NAME, null, queryvalues);
		int nbBlocks = blocksStore.size();
		for (int ibl = 0; ibl < nbBlocks; ibl++ ) {
			OsmSearchBlock block = blocksStore.get(ibl);
			ContentValues blockValues = new ContentValues();
			blockValues.put(AppContract.OsmSearchBlockEntry.COLUMN_NAME_QUERY, queryName);
			blockValues.put(AppContract.OsmSearchBlockEntry.COLUMN_NAME_AREA, block.getArea());
			blockValues.put(AppContract.OsmSearchBlockEntry.COLUMN_NAME_RADIUSVAL, block.getRadiusVal());
			blockValues.put(AppContract.OsmSearchBlockEntry.COLUMN_NAME_RADIUSUNIT, block.getRadiusUnit());
			blockValues.put(AppContract.OsmSearchBlockEntry.COLUMN_NAME_POITYPE, block.getNodeType());
			blockValues.put(AppContract.OsmSearchBlockEntry.COLUMN_NAME_FILTERS, block.getFilters());
			// insert returns the new row id, which is the block's _ID because that column is an
			// INTEGER PRIMARY KEY; the block's tag selectors store it.
			long blockId = db.insert(AppContract.OsmSearchBlockEntry.TABLE_NAME, null, blockValues);
			List<PoiTagSelector> poiTagSelectors = block.getPoiTagSelectors();
			int nbTagSelectors = poiTagSelectors.size();
			// For example, block A with two selectors and block B with none give one query row,
			// two block rows and two selector rows that hold A's id.
			for (int itag = 0; itag < nbTagSelectors; itag++) {
				PoiTagSelector tagSelector = poiTagSelectors.get(itag);
				ContentValues tagSelectorValues = new ContentValues();
				tagSelectorValues.put(AppContract.OsmTagSelectorEntry.COLUMN_NAME_SEARCHBLOCK, blockId);
				tagSelectorValues.put(AppContract.OsmTagSelectorEntry.COLUMN_NAME_TAGNAME, tagSelector.getTagName());
				tagSelectorValues.put(AppContract.OsmTagSelectorEntry.COLUMN_NAME_TAGOPERATOR, tagSelector.getTagOperator());
				tagSelectorValues.put(AppContract.OsmTagSelectorEntry.COLUMN_NAME_TAGVAL, tagSelector.getTagVal());
				db.insert(AppContract.OsmTagSelectorEntry.TABLE_NAME, null, tagSelectorValues);
			}
		}
		// Every row of the query commits at once, then the database is closed.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
}
