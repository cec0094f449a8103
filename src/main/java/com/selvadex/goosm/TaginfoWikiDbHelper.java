/*
 * Opens a bundled SQLite database of tag documentation through SQLiteAssetHelper and answers
 * lookup queries over it, each query returning a Cursor. getWritableDatabase builds, once, a copy
 * of the wikipages table that adds an autoincrement _id column, and every query reads that copy
 * through the static SQL fragment builders. Each query method follows one shape: rows in the
 * device language UNION English rows whose tag, value or key has no matching device-language row,
 * so an entry appears once and prefers the local text. Placeholders are bound by position, so each
 * argument list is built in the exact order its SQL fragments are concatenated.
 */
package com.selvadex.goosm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.selvadex.goosm.TagInfoWikiContract.WikiPagesEntry;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * seul API de communication avec la base de données locale gerée dans le
 * projet :<br/>
 * todo: use a ContentProvider instead of TaginfoWikiDbHelper to open the
 * asset sqlite DB ??
 */
public class TaginfoWikiDbHelper extends SQLiteAssetHelper {

	private static final boolean LOG_V = false;
	private static final String TAG = TaginfoWikiDbHelper.class.getSimpleName();

	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static TaginfoWikiDbHelper instance = null;
	private static final String DATABASE_NAME = "taginfo-wiki";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Device language code, read once when the class loads (e.g. "fr"), so a later locale change
	 * is not seen; every query matches it against the lang column with LIKE, and intLang is the
	 * English fallback.
	 */
	private static final String localLang = Locale.getDefault().getLanguage();
	private static final String intLang = Locale.ENGLISH.getLanguage();

	/**
	 * Passes the application context rather than the caller's context, so the shared helper does
	 * not keep an Activity alive.
	 */
	public static TaginfoWikiDbHelper getInstance(Context context) {
		if( instance == null ) {
			instance = new TaginfoWikiDbHelper(context.getApplicationContext());
		} // end if first get
		return instance;
	}// end getInstance()

	private TaginfoWikiDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Counts sqlite_master rows of type table with the given name, which is bound as an argument.
	 * Returns false for a null name, a null or closed database, or a count of zero.
	 */
	boolean isTableExists(SQLiteDatabase db, String tableName) {
		boolean bRet = false;
		if( (tableName == null) || (db == null) || (!db.isOpen()) )
			return bRet;// false;

		Cursor cursor = db.rawQuery(
			"SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
			new String[] {
				"table", tableName
			});
		if( cursor.moveToFirst() ) {
			int count = cursor.getInt(0);
			cursor.close();
			if( count > 0 ) {
				bRet = true;
			} // end if count > 0
		} // end if cursor.moveToFirst
		return bRet;
	}// end isTableExists()

	/** make the db writable and create the table wikipages_with_id if necessary. */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if( LOG_V )
			Log.v(TAG, "getWritableDatabase()");
		// The parent opens the asset-backed database; the check below runs on every call but
		// creates the table only the first time, because isTableExists returns true afterwards.
		SQLiteDatabase _db = super.getWritableDatabase();
		// Android's CursorAdapter needs an _id column, which wikipages lacks. A parallel table
		// with the same columns plus an autoincrement _id primary key is therefore created and
		// filled from wikipages, and all queries below read only this copy.
		if( isTableExists(_db, WikiPagesEntry.TABLE_NAME) == false ) {
			if( LOG_V )
				Log.v(TAG, "getWritableDatabase(), NON EXISTING TABLE");
			/**
			 * add _id column to wikipages table<br/>
			 * unfortunately, can't do "ALTER TABLE wikipages ADD COLUMN "
			 * directly<br/>
			 * because a table can have only one primary key.
			 **/
			_db.execSQL("CREATE TABLE " + WikiPagesEntry.TABLE_NAME + "(" + BaseColumns._ID
				+ " integer primary key autoincrement, " + WikiPagesEntry.COLUMN_NAME_LANG + " TEXT, "
				+ WikiPagesEntry.COLUMN_NAME_TAG + " TEXT, " + WikiPagesEntry.COLUMN_NAME_KEY + " TEXT, "
				+ WikiPagesEntry.COLUMN_NAME_VALUE + " TEXT, " + WikiPagesEntry.COLUMN_NAME_DESC + " TEXT, "
				+ WikiPagesEntry.COLUMN_NAME_IMG + " TEXT, " + WikiPagesEntry.COLUMN_NAME_ON_NODE
				+ " INTEGER, " + WikiPagesEntry.COLUMN_NAME_ON_WAY + " INTEGER, "
				+ WikiPagesEntry.COLUMN_NAME_ON_AREA + " INTEGER, " + WikiPagesEntry.COLUMN_NAME_ON_RELATION
				+ " INTEGER, " + WikiPagesEntry.COLUMN_NAME_TAGS_IMPLIES + " INTEGER, "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_COMBI + " INTEGER, "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_LINKED + " INTEGER) ");
			// INSERT ... SELECT copies every wikipages row with matching explicit column lists and
			// leaves _id out, so SQLite numbers the rows 1, 2, 3... in the order the SELECT yields
			// them. If a column is added to WikiPagesEntry, both lists and the CREATE statement
			// must change together.
			_db.execSQL("INSERT INTO "
				+ WikiPagesEntry.TABLE_NAME
				+ "("
				+ WikiPagesEntry.COLUMN_NAME_LANG
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAG
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_KEY
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_VALUE
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_DESC
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_IMG
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_NODE
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_WAY
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_AREA
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_RELATION
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_IMPLIES
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_COMBI
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_LINKED
				+ ") SELECT "
				+ WikiPagesEntry.COLUMN_NAME_LANG
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAG
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_KEY
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_VALUE
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_DESC
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_IMG
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_NODE
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_WAY
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_AREA
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_ON_RELATION
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_IMPLIES
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_COMBI
				+ ", "
				+ WikiPagesEntry.COLUMN_NAME_TAGS_LINKED
				+ " FROM "
				+ WikiPagesEntry.TABLE_NAME_ORIG);
		} // end if not exists next._id table
		return _db;
	}// end getWritableDatabase()

	/**
	 * Builds the shared column list (_id, tag, key, value, lang, description, image) plus the
	 * given rank as a literal column, e.g. rank 10 gives "..., 10 as rank". Every UNION branch
	 * uses it, so all branches have identical columns, and the rank lets the tiered tag search
	 * sort its tiers.
	 */
	public static final String getSelectStandard(int rank) {
		StringBuilder sql = new StringBuilder();
		sql.append("Select ");
		sql.append(WikiPagesEntry._ID).append(", ");
		sql.append(WikiPagesEntry.COLUMN_NAME_TAG).append(", ");
		sql.append(WikiPagesEntry.COLUMN_NAME_KEY).append(", ");
		sql.append(WikiPagesEntry.COLUMN_NAME_VALUE).append(", ");
		sql.append(WikiPagesEntry.COLUMN_NAME_LANG).append(", ");
		sql.append(WikiPagesEntry.COLUMN_NAME_DESC).append(", ");
		sql.append(WikiPagesEntry.COLUMN_NAME_IMG).append(", ");
		sql.append(rank).append(" as rank");
		return sql.toString();
	}// end getSelectStandard()

	/**
	 * The leading space lets this be appended straight after a column list; it targets the _id
	 * copy, not the original table.
	 */
	public static final String getFromWikipages() {
		StringBuilder sql = new StringBuilder();
		sql.append(" from ");
		sql.append(WikiPagesEntry.TABLE_NAME);
		return sql.toString();
	}// end getFromWikipages()

	public static final String getSelectFromWikipages(int rank) {
		return getSelectStandard(rank) + getFromWikipages();
	}// end getSelectFromWikipages()

	/**
	 * Two placeholders, key then lang, in that order. With no wildcard in the argument, LIKE works
	 * as an equality test that ignores ASCII case by SQLite's default; a '%' or '_' inside the
	 * argument would act as a wildcard.
	 */
	public static final String getWhere_KeyLike_and_LangLike() {
		StringBuilder where = new StringBuilder();
		where.append(" where ");
		where.append(WikiPagesEntry.COLUMN_NAME_KEY);
		where.append(" like ? and ");
		where.append(WikiPagesEntry.COLUMN_NAME_LANG);
		where.append(" like ? ");
		return where.toString();
	}// end getWhere_KeyLike_and_LangLike()

	public static final String getWhere_TagLike_and_LangLike() {
		StringBuilder where = new StringBuilder();
		where.append(" where ");
		where.append(WikiPagesEntry.COLUMN_NAME_TAG);
		where.append(" like ? and ");
		where.append(WikiPagesEntry.COLUMN_NAME_LANG);
		where.append(" like ? ");
		return where.toString();
	}// end getWhere_TagLike_and_LangLike()

	public static final String getWhere_LangLike() {
		StringBuilder where = new StringBuilder();
		where.append(" where ");
		where.append(WikiPagesEntry.COLUMN_NAME_LANG);
		where.append(" like ? ");
		return where.toString();
	}// end getWhere_LangLike()

	/**
	 * A single-column subquery used inside "tag not in (...)" to list the tags already present in
	 * the device language.
	 */
	public static final String getSelectTagFromWikipages() {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(WikiPagesEntry.COLUMN_NAME_TAG);
		sql.append(getFromWikipages());
		return sql.toString();
	}// end getSelectTagFromWikipages()

	// ***************************** USER INTERFACE
	// ***************************** methods using
	// ***************************** taginfo-wiki.db

	public final Cursor getPossibleTagValuesForKey(String tagkey) {
		SQLiteDatabase db = getReadableDatabase();
		String select__ = getSelectFromWikipages(1);

		String where_KEY = getWhere_KeyLike_and_LangLike();
		String sql_local = select__ + where_KEY;
		String sql_eng = getSelectFromWikipages(1) + where_KEY;
		// Appended to the English branch's WHERE, so it filters only that branch: it drops tags
		// that already have a row in the device language. For example, with lang "fr", a tag
		// documented in both French and English comes back once, in French.
		String not_exist_local = " and tag not in (" + getSelectTagFromWikipages() + getWhere_KeyLike_and_LangLike() + ")";

		String sql = sql_local + " UNION " + sql_eng + not_exist_local + " ORDER BY TAG";

		if( LOG_V )
			Log.v(TAG, "getItems(" + tagkey + ") loc : " + localLang + " sql : '" + sql + "'");
		// Six arguments in placeholder order: key and local lang for the first branch, key and
		// English for the second, key and local lang for the subquery. If the device language is
		// English, every English-branch tag is excluded and the local rows alone remain.
		return db.rawQuery(sql, new String[] {
			tagkey, localLang, tagkey, intLang, tagkey, localLang
		});
	}// end getPossibleTagValuesForKey()

	// keys having at least one value, in local language, else in english
	public final Cursor getTagKeysThatHaveValues() {

		SQLiteDatabase db = getReadableDatabase();
		String select__ = getSelectFromWikipages(1);
		// Only rows with a non-null value count, so a key documented only by a null-value row is
		// not returned.
		String where_VALUESnotNULL = " where " + WikiPagesEntry.COLUMN_NAME_VALUE + " not null" + " and " + WikiPagesEntry.COLUMN_NAME_LANG + " like ? ";
		String where_not_TAGLIKE = " and tag not in (" + getSelectTagFromWikipages() + where_VALUESnotNULL + ")";

		String local = select__ + where_VALUESnotNULL;
		String eng = getSelectFromWikipages(1) + where_VALUESnotNULL;

		// The outer query collapses the merged rows to one per key. SQLite takes _id and
		// description for each group from one of its rows, so the query does not fix which
		// language's description appears. Arguments: local lang, English, local lang.
		String sql = "select _id, key, description from (" + local + " UNION " + eng + where_not_TAGLIKE + ") group by " + WikiPagesEntry.COLUMN_NAME_KEY + " order by " + WikiPagesEntry.COLUMN_NAME_KEY;

		if( LOG_V )
			Log.v(TAG, "getTagKeysThatHaveValues() loc : " + localLang + " sql : '" + sql + "'");
		return db.rawQuery(sql, new String[] {
			localLang, intLang, localLang
		});

	}// getTagKeysThatHaveValues()

	public final Cursor get_Entries_containing_constraint(String constraint) {

		// The constraint is searched as %constraint% in key, tag, value and description, then
		// restricted by lang. That is five placeholders per use, and the clause is used three
		// times, giving fifteen arguments.
		String where_VALUESNotNull = " where (" + WikiPagesEntry.COLUMN_NAME_KEY + " like ? or " + WikiPagesEntry.COLUMN_NAME_TAG + " like ? or " + WikiPagesEntry.COLUMN_NAME_VALUE + " like ? or " + WikiPagesEntry.COLUMN_NAME_DESC + " like ?" + ") and " + WikiPagesEntry.COLUMN_NAME_LANG + " like ?";
		ArrayList<String> selectionArgs = new ArrayList<String>();

		String local = getSelectFromWikipages(1) + where_VALUESNotNull;
		// A null constraint becomes "%null%" through string concatenation.
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add(localLang);

		String eng = getSelectFromWikipages(1) + where_VALUESNotNull;
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add(intLang);
		
		// The same clause is reused as the fallback subquery, so English rows are dropped only for
		// tags that also match the constraint in the device language.
		String not_in_local = " and tag not in (" + getSelectTagFromWikipages() + where_VALUESNotNull + ")";
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add(localLang);
		
		// Grouped and ordered by key, so the caller receives one row per matching key, holding
		// only _id and key.
		String sql = "select _id,  key from (" + local + " UNION " 
						+ eng + not_in_local
					+ ") GROUP BY key ORDER BY key";
		
		if( LOG_V )
			Log.v(TAG, "get_PossibleKeys_containing_constraint(" + constraint + ") loc : " + localLang + " sql : '" + sql + "'");
		return getReadableDatabase().rawQuery( sql , selectionArgs.toArray(new String[selectionArgs.size()]) );

	}// end get_Entries_containing_constraint()

	/**
	 * @return a hydrated cursor to build a ListView
	 * -> it contains "_id" field.<br/>
	 * -> it contains "value" field too.<br/>
	 * when the entry exists in several languages, the default language of the phone is used,
	 * english otherwise
	 */
	public final Cursor get_Entries_For_Key_and_containing_constraint(final String key, final String constraint, final boolean groupbykey) {
		// Without a constraint, falls back to all values of the key, and groupbykey is then
		// ignored.
		if( constraint == null )
			return get_PossibleTagValues_ForTagKey(key);

		StringBuilder sql = new StringBuilder();
		String select__ = getSelectFromWikipages(1);
		ArrayList<String> selectionArgs = new ArrayList<String>();

		// The key is matched as given, with no wildcards added, while the constraint is searched
		// anywhere in tag, value or description. Placeholders run: key, three constraint patterns,
		// lang.
		String where_VALUESNotNull = " where " + WikiPagesEntry.COLUMN_NAME_KEY + " like ? and (" + WikiPagesEntry.COLUMN_NAME_TAG + " like ? or " + WikiPagesEntry.COLUMN_NAME_VALUE + " like ? or " + WikiPagesEntry.COLUMN_NAME_DESC + " like ?" + ") and " + WikiPagesEntry.COLUMN_NAME_LANG + " like ? ";

		String local = select__ + where_VALUESNotNull;
		sql.append(local);
		selectionArgs.add(key);
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add(localLang);
		
		sql.append(" UNION ");
		
		String eng = getSelectFromWikipages(1) + where_VALUESNotNull ;
		sql.append(eng);
		selectionArgs.add(key);
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add(intLang);
		
		// Fallback filter on the English branch; it is bound with the local language as the last
		// of its five arguments.
		String not_in_local = " and tag not in (" + getSelectTagFromWikipages() + where_VALUESNotNull + ")";
		sql.append(not_in_local);
		selectionArgs.add(key);
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add("%" + constraint + "%");
		selectionArgs.add(localLang);
		
		// With groupbykey the rows collapse to one per key; otherwise every matching tag row is
		// returned, sorted by key.
		if( groupbykey )
			sql.append(" GROUP BY key");
		sql.append(" ORDER BY key");

		if( LOG_V )
			Log.v(TAG, "get_PossibleTagValues_ForTagKey_AndConstraint(" + key + ", " + constraint + ") loc : " + localLang + " sql : '" + sql.toString() + "'");
		
		return getReadableDatabase().rawQuery(sql.toString(), selectionArgs.toArray(new String[selectionArgs.size()]) );
	}// end get_Entries_For_Key_and_containing_constraint()

	/**
	 * @return a hydrated cursor to build a ListView -> it contains "_id" field. -> it contains "value" field too.
	 */
	public final Cursor get_PossibleTagValues_ForTagKey_AndConstraint( final String tagkey_content, final String constraint) {
		StringBuilder sql = new StringBuilder();

		// Placeholders run key, lang, then the constraint pattern twice, for value and
		// description. Null-value rows, which describe the key itself, are excluded.
		String where = getWhere_KeyLike_and_LangLike() + " and " + WikiPagesEntry.COLUMN_NAME_VALUE + " is not null and (" + WikiPagesEntry.COLUMN_NAME_VALUE + " like ? or " + WikiPagesEntry.COLUMN_NAME_DESC + " like ? )";

		String local = getSelectFromWikipages(1) + where;
		String eng = getSelectFromWikipages(1) + where;
		// English rows are dropped when their value already has a local row for the same key and
		// constraint, so each value appears once.
		String not_in_local = " and value not in (select value" + getFromWikipages() + where + ")";

		String sql_ = sql.append(local).append(" UNION ").append(eng).append(not_in_local).append(" ORDER BY value").toString();

		// Twelve arguments in three groups of key, lang, pattern, pattern, ordered local, English,
		// subquery; this order must follow the concatenation above.
		ArrayList<String> args = new ArrayList<String>();
		args.add(tagkey_content);
		args.add(localLang);
		args.add("%" + constraint + "%");
		args.add("%" + constraint + "%");
		args.add(tagkey_content);
		args.add(intLang);
		args.add("%" + constraint + "%");
		args.add("%" + constraint + "%");
		args.add(tagkey_content);
		args.add(localLang);
		args.add("%" + constraint + "%");
		args.add("%" + constraint + "%");

		Log.v(TAG, "get_PossibleTagValues_ForTagKey_AndConstraint(" + tagkey_content + ", " + constraint + ") : " + sql_ + " ; args = " + args.toString());
		return getReadableDatabase().rawQuery(sql_, args.toArray(new String[args.size()]));
	}// end get_PossibleTagValues_ForTagKey_AndConstraint()

	/**
	 * @return a cursor to display in a ListView 
	 * -> it contains "_id" field. 
	 * -> it contains "value" field too. 
	 */
	public final Cursor get_PossibleTagValues_ForTagKey(final String tagkey) {
		if( LOG_V )
			Log.v(TAG, "get_PossibleTagValues_ForTagKey(" + tagkey + ")");
		
		// Non-null values only, so the key's own description row is not listed. The same clause
		// serves the local branch, the English branch and the fallback subquery.
		String where_KEY = getWhere_KeyLike_and_LangLike() + " and " + WikiPagesEntry.COLUMN_NAME_VALUE + " is not null";
		String local = getSelectFromWikipages(1) + where_KEY;
		String eng = getSelectFromWikipages(1) + where_KEY;
		String not_in_local = " and value not in (select value" + getFromWikipages() + where_KEY + ")";
		
		String sql = local + " UNION " + eng + not_in_local + " ORDER BY value";
		
		ArrayList<String> args = new ArrayList<String>();
		args.add(tagkey);
		args.add(localLang);
		args.add(tagkey);
		args.add(intLang);
		args.add(tagkey);
		args.add(localLang);
		if( LOG_V )
			Log.v(TAG, "get_PossibleTagValues_ForTagKey(" + tagkey + ") sql " + sql + ", args " + args.toString());
		return getReadableDatabase().rawQuery(sql, args.toArray(new String[args.size()]));
	}// end get_PossibleTagValues_ForTagKey()

	/***
	 * @return the entries describing the tag key itself (value is null),
	 *         in local language, else in english
	 */
	public Cursor getDescriptionForTagKey(String tagKey) {
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sql = new StringBuilder();

		ArrayList<String> selectionArgs = new ArrayList<String>();
		// Only null-value rows, which describe the key rather than one of its values.
		String where_KEY = getWhere_KeyLike_and_LangLike() + " and " + WikiPagesEntry.COLUMN_NAME_VALUE + " is null";
		String local = getSelectFromWikipages(1) + where_KEY;
		selectionArgs.add(tagKey);
		selectionArgs.add(localLang);

		String eng = getSelectFromWikipages(1) + where_KEY;
		sql.append(local).append(" UNION ").append(eng);
		selectionArgs.add(tagKey);
		selectionArgs.add(intLang);

		// English rows are dropped when the key has a local null-value row, so the cursor holds
		// the local description if one exists, else the English one. No ORDER BY is applied, so
		// SQLite decides the row order.
		String key_not_really_english = " and key" + " not in (select key" + getFromWikipages() + where_KEY + ")";
		sql.append(key_not_really_english);
		selectionArgs.add(tagKey);
		selectionArgs.add(localLang);

		if( LOG_V )
			Log.v(TAG, "getDescriptionForTagKey('" + tagKey + "') locale '" + localLang + "' sql : '" + sql + "'");

		return db.rawQuery(sql.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
	}// end getDescriptionForTagKey()
	
	/**
     * tags matching the constraint, ranked : exact match (1), starting with (10),
     * containing (100), containing in description (1000) ; local lang first, else english.
     * @param constraint
     * @return
     */
    public Cursor getTagKeys_match_startwith_contained_containedInDesc(String constraint) {

        // Builds twelve SELECTs in four tiers, each with a local branch, an English branch and a
        // fallback filter. Arguments are collected in exactly the order the fragments are appended
        // below: 6, 9, 12 and 15 per tier, 42 in all. Reordering the append chain without moving
        // the argument blocks would bind values to the wrong placeholders.
        StringBuilder sql = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        
        // **************************************************** The TOP
        String where_TagLike = getWhere_TagLike_and_LangLike();

        // Tier rank 1: tag equal to the constraint, since LIKE is given no wildcards.
        String local = getSelectFromWikipages(1) + where_TagLike;
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);

        String eng = getSelectFromWikipages(1) + where_TagLike;
        selectionArgs.add(constraint);
        selectionArgs.add(intLang);

        String tags_not_in_local = " and tag not in (" + getSelectTagFromWikipages() + where_TagLike + ")";
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);
        // **************************************************** end The TOP
        
        // **************************************************** weight=10. begin startwith
        String local_startwith = getSelectFromWikipages(10) + " WHERE tag like ? and tag not like ? and " + WikiPagesEntry.COLUMN_NAME_LANG + " LIKE ? ";

        // Tier rank 10: tag starts with the constraint but is not the constraint itself. For
        // example, constraint "shop" admits "shopping" here and leaves "shop" to rank 1.
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);

        String eng_startwith = getSelectFromWikipages(10) + " WHERE tag like ? and tag not like ? and " + WikiPagesEntry.COLUMN_NAME_LANG + " LIKE ? ";
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(intLang);

        String tags_not_in_startwith = " and tag not in (" + getSelectTagFromWikipages() + " WHERE tag like ? and tag not like ? and lang LIKE ? )";
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);
        // **************************************************** end startwith

        // **************************************************** weight=100. begin not startwith
        String local_containedInTag = getSelectFromWikipages(100) + " WHERE tag like ? and tag not like ? and tag not like ? and " + WikiPagesEntry.COLUMN_NAME_LANG + " LIKE ? ";
        // Tier rank 100: constraint anywhere in the tag, excluding tags caught by ranks 1 and 10,
        // e.g. "workshop" for "shop".
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);

        String eng_containedInTag = getSelectFromWikipages(100) + " WHERE tag like ? and tag not like ? and tag not like ? and " + WikiPagesEntry.COLUMN_NAME_LANG + " LIKE ? ";
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(intLang);

        String tags_not_in_containedInTag = " and tag not in (" + getSelectTagFromWikipages() + " WHERE tag like ? and tag not like ? and tag not like ? and lang LIKE ? )";
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);
        // **************************************************** end not startwith

        // **************************************************** Begin contained in description
        String local_containedInDesc = getSelectFromWikipages(1000)+ " WHERE "+ WikiPagesEntry.COLUMN_NAME_DESC +" like ? and tag not like ? and tag not like ? and tag not like ?  and " + WikiPagesEntry.COLUMN_NAME_LANG + " like ? ";
        // Tier rank 1000: constraint in the description while the tag does not contain it at all,
        // so no tag falls into two tiers. Each tier's fallback filter looks only within that tier.
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);
        
        String eng_containedInDesc = getSelectFromWikipages(1000)+ " WHERE description like ? and tag not like ? and tag not like ? and tag not like ?  and " + WikiPagesEntry.COLUMN_NAME_LANG + " like ? ";
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(intLang);
        
        String tags_not_in_containedInDesc = " and tag not in (" + getSelectTagFromWikipages() + " WHERE description like ? and tag not like ? and tag not like ? and tag not like ?  and lang like ? )";
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add("%" + constraint + "%");
        selectionArgs.add(constraint + "%");
        selectionArgs.add(constraint);
        selectionArgs.add(localLang);
        // **************************************************** end contained in description

        sql.append(local)
            .append(" UNION ").append(eng)
            .append(tags_not_in_local)
            .append(" UNION ").append(local_startwith)
            .append(" UNION ").append(eng_startwith)
            .append(tags_not_in_startwith)
            .append(" UNION ").append(local_containedInTag)
            .append(" UNION ").append(eng_containedInTag)
            .append(tags_not_in_containedInTag)
            .append(" UNION ").append(local_containedInDesc)
            .append(" UNION ").append(eng_containedInDesc)
            .append(tags_not_in_containedInDesc)
            .append(" ORDER BY rank, tag");

        if (LOG_V) Log.v(TAG, String.format("getTagKeys_Name_match(%s) loc:%s sql : '%s'", constraint, localLang, sql));

        // Rows sort by tier first and then alphabetically by tag within a tier, so exact matches
        // come first.
        return getReadableDatabase().rawQuery(sql.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));

    }// end getTagKeys_match_startwith_contained_containedInDesc()
    
	/**
	 * Every row in the device language, plus English rows for tags with no local row, ordered by
	 * tag. Arguments: local lang, English, local lang.
	 */
	public Cursor getAllTagKeys() {
		SQLiteDatabase db = getReadableDatabase();
		String sql_local = getSelectFromWikipages(1) + getWhere_LangLike();
		String sql_eng = getSelectFromWikipages(1) + getWhere_LangLike();
		String not_in_local = " and tag not in (" + getSelectTagFromWikipages() + getWhere_LangLike() + ") ";
		String sql = sql_local + " UNION " + sql_eng + not_in_local + " ORDER BY tag";
		
		if( LOG_V )
			Log.v(TAG, "getTagKeysName() lang : " + localLang + " - intLang: " + intLang + ", sql : " + sql);
		if( LOG_V )
			Log.v(TAG, "getTagKeysName() " + sql);
		
		return db.rawQuery(sql, new String[] {
			localLang, intLang, localLang
		});
	}// end getAllTagKeys()

	// *****************************// end USER INTERFACE methods using taginfo-wiki.db

}// end TaginfoWikiDbHelper
