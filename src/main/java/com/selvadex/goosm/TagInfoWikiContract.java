package com.selvadex.goosm;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * data infos about an osm tag.<br/>
 * Convenience definitions for TaginfoWikiProvider.
 */
public final class TagInfoWikiContract {
	/**
	 * Authority of the provider; AUTHORITY_URI and FILTERS_URI are both built from it, so changing
	 * it changes both URIs.
	 */
	public static final String AUTHORITY = "com.selvadex.goosm.taginfowiki";

	/**
	 * Names of the query parameters for FILTERS_URI requests.
	 */
	public static final String FILTERS_URI_PARAM_TAGKEY = "tagkey";
	public static final String FILTERS_URI_PARAM_CONSTRAINT = "constraint";


	/**
	 * this uri enable to ask - getPossibleTagValuesForKey
	 * <ul>
	 * <li>get_Entries_containing_constraint</li>
	 * <li>get_PossibleTagValues_ForTagKey_AndConstraint</li>
	 * </ul>
	 */
	public static final Uri AUTHORITY_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);
	/**
	 * uri can ask to 
	 * <ul>
	 * <li>getAllTagKeys</li>
	 * <li>getTagKeys_match_startwith_contained_containedInDesc</li>
	 * <li>get_PossibleTagValues_ForTagKey</li>
	 * <li>getDescriptionForTagKey</li>
	 * </ul>
	 */
	public static final Uri FILTERS_URI = Uri.withAppendedPath(AUTHORITY_URI, "filters");

	/**
	 * Extends BaseColumns only to get _ID, a column that exists in TABLE_NAME but not in
	 * TABLE_NAME_ORIG.
	 */
	public static abstract class WikiPagesEntry implements BaseColumns {
		public static final String TABLE_NAME_ORIG = "wikipages";
		/**
		 * Queries read this copy. TaginfoWikiDbHelper builds it from TABLE_NAME_ORIG and adds the
		 * autoincrement _id column that cursor adapters require.
		 */
		public static final String TABLE_NAME = TABLE_NAME_ORIG + "_with_id";
		public static final String COLUMN_NAME_LANG = "lang";
		public static final String COLUMN_NAME_TAG = "tag";
		public static final String COLUMN_NAME_KEY = "key";
		public static final String COLUMN_NAME_VALUE = "value";
		public static final String COLUMN_NAME_DESC = "description";
		// todo : add table "wiki_images" with the same languages than wikipages
		// but in a "jointable" in wikipages (just the name of the image)
		// caution : text don't have one to one correspondence with image
		public static final String COLUMN_NAME_IMG = "image";
		/**
		 * The on_* and tags_* columns are typed INTEGER in the copy.
		 */
		public static final String COLUMN_NAME_ON_NODE = "on_node";
		public static final String COLUMN_NAME_ON_WAY = "on_way";
		public static final String COLUMN_NAME_ON_AREA = "on_area";
		public static final String COLUMN_NAME_ON_RELATION = "on_relation";
		public static final String COLUMN_NAME_TAGS_IMPLIES = "tags_implies";
		public static final String COLUMN_NAME_TAGS_COMBI = "tags_combination";
		public static final String COLUMN_NAME_TAGS_LINKED = "tags_linked";
	}// end WikiPagesEntry

}// end TagInfoWikiContract
