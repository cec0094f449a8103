/*
 * Holds the names that the database helper and the content provider share: the provider authority,
 * one content URI for each readable table, and a nested class for each table giving its table and
 * column names. Each nested class implements BaseColumns, so every table also gets the _ID column
 * that AppDbHelper declares as its autoincrement primary key.
 */
package com.selvadex.goosm;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AppContract {

	public static final String AUTHORITY = "com.selvadex.goosm.app";
	
	public static final String OSMSEARCHBLOCKS_URI_PARAM_QUERYNAME = "queryname";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AppContract.AUTHORITY);
	
	/**
	 * Despite its savedqueries path, this URI reads the osmquery table.
	 */
	public static final Uri SAVEDQUERIES_URI = Uri.withAppendedPath(AUTHORITY_URI, "savedqueries");
	public static final Uri OSMSEARCHBLOCKS_URI = Uri.withAppendedPath(AUTHORITY_URI, "osmsearchblocks");
	public static final Uri GMAP_SAVEDQUERIES_URI = Uri.withAppendedPath(AUTHORITY_URI, "gmapsavedqueries");
	public static final Uri MARKERS_URI = Uri.withAppendedPath(AUTHORITY_URI, "markers");
	public static final Uri SEND_ITEMS_URI = Uri.withAppendedPath(AUTHORITY_URI, "senditems");
	
    /**
     * Defines a contract for the OSM Query Cursor
     */
    public static abstract class OsmQueryEntry implements BaseColumns {
        /**
         * Query names are unique, and search blocks point to a query through this name rather than
         * through its _ID.
         */
        public static final String TABLE_NAME = "osmquery";
        public static final String COLUMN_NAME_QUERYNAME = "name";
        public static final String COLUMN_NAME_QUERYDESC = "desc";
    }

    public static abstract class OsmSearchBlockEntry implements BaseColumns {
        public static final String TABLE_NAME = "osmsearchblock";
        public static final String COLUMN_NAME_QUERY = "query";
        public static final String COLUMN_NAME_AREA = "area";
        public static final String COLUMN_NAME_RADIUSVAL = "radiusval";
        public static final String COLUMN_NAME_RADIUSUNIT = "radiusunit";
        public static final String COLUMN_NAME_POITYPE = "poitype";
        public static final String COLUMN_NAME_FILTERS = "filters";
    }

    public static abstract class OsmTagSelectorEntry implements BaseColumns {
        public static final String TABLE_NAME = "osmtagselector";
        /**
         * The column is named after the search-block table and holds the _ID of the owning search
         * block.
         */
        public static final String COLUMN_NAME_SEARCHBLOCK = OsmSearchBlockEntry.TABLE_NAME;
        public static final String COLUMN_NAME_TAGNAME = "tagname";
        public static final String COLUMN_NAME_TAGOPERATOR = "tagoperator";
        public static final String COLUMN_NAME_TAGVAL = "tagval";
    }

    public static abstract class GMapQueryEntry implements BaseColumns {
        public static final String TABLE_NAME = "gmapquery";
        public static final String COLUMN_NAME_QUERYNAME = "name";
        public static final String COLUMN_NAME_QUERYDESC = "desc";
        public static final String COLUMN_NAME_QUERYEXPR = "expr";
    }

    public static abstract class MarkersEntry implements BaseColumns {
        public static final String TABLE_NAME = "markers";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DESC = "desc";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        /**
         * Nullable: a marker saved without an OSM id stores NULL here.
         */
        public static final String COLUMN_NAME_OSMID = "osmid";
    }
    
    public static abstract class SendItemsEntry implements BaseColumns {
        public static final String TABLE_NAME = "senditems";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * Holds a URI template with angle-bracket placeholders such as <lat> and <lon>.
         */
        public static final String COLUMN_NAME_URI = "uri";
        public static final String COLUMN_NAME_VERSION = "version";
        /**
         * Stored as 1 or 0.
         */
        public static final String COLUMN_NAME_ENABLED = "enabled";
    }
    
}
