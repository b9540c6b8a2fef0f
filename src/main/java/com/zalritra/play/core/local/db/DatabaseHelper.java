/*
 * Opens one SQLite file through Android's SQLiteOpenHelper and offers thin insert, delete, update
 * and select wrappers that the accessors call. Callers reach it as a lazily built, process-wide
 * instance. Each wrapper first fetches a writable or readable handle and stores it in the shared
 * mSQL field. rawQuery, closeDB and openDB then use that field as they find it. On first open,
 * onCreate builds the project, key-value and push tables, and onUpgrade is where version steps
 * run.
 */
package com.zalritra.play.core.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

public class DatabaseHelper extends SQLiteOpenHelper {

	public final static String DATABASE_NAME = "face2face.db";

	private static final String TAG = "DatabaseHelper";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
	 * next open.
	 */
	private static final int DATABASE_VERSION = 1;
	//////// create table table name and columns //////////////

	private final static String PROJECT_TABLE_CREATE = "create table if not exists "+ DatabaseConstants.ProjectTableName +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
			DatabaseConstants.ProjectTableColumn_UUID+" TEXT,"+
			DatabaseConstants.ProjectTableColumn_Name + " TEXT,"+
			DatabaseConstants.ProjectTableColumn_Content + " TEXT,"+
			DatabaseConstants.ProjectTableColumn_Seq + " INTEGER,"+
			DatabaseConstants.ProjectTableColumn_IsDraft + " INTEGER,"+
			DatabaseConstants.ProjectTableColumn_Checksum + " TEXT,"+
			DatabaseConstants.ProjectTableColumn_RemoteUrl + " TEXT,"+
			DatabaseConstants.ProjectTableColumn_RemoteProId + " TEXT,"+
			DatabaseConstants.ProjectTableColumn_UserId + " TEXT,"+
			DatabaseConstants.ProjectTableColumn_CreatedAt + " INTEGER,"+
			DatabaseConstants.ProjectTableColumn_UpdatedAt + " INTEGER"+
			");";

	private static final String PUSH_TABLE_CREATE =
			"create table if not exists "+ DatabaseConstants.PushTableName +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
			DatabaseConstants.PushTableColumn_UUID + " TEXT,"+
			DatabaseConstants.PushTableColumn_Title + " TEXT,"+
			DatabaseConstants.PushTableColumn_Subtitle + " TEXT,"+
			DatabaseConstants.PushTableColumn_Content + " TEXT,"+
			DatabaseConstants.PushTableColumn_PushID + " TEXT,"+
			DatabaseConstants.PushTableColumn_Lan + " TEXT,"+
			DatabaseConstants.PushTableColumn_CreatedAt+" TEXT,"+
			DatabaseConstants.PushTableColumn_PushCreatedAt + " TEXT" +
			");";

	private static final String KEY_VALUE_TABLE_CREATE =
			"create table if not exists "+ DatabaseConstants.KeyValueTableName +
			"("+
			DatabaseConstants.KeyValueTableColumn_Key + " TEXT,"+
			DatabaseConstants.KeyValueTableColumn_Value + " TEXT"+
			");";

	/**
	 * Volatile, so the double-checked read in getInstance sees a fully constructed helper from any
	 * thread.
	 */
	private static volatile DatabaseHelper mInstance = null;
	/**
	 * Holds the last handle stored by any method below. It is null until onCreate, onUpgrade or a
	 * wrapper has run, and rawQuery, closeDB and openDB dereference it as is.
	 */
	public SQLiteDatabase mSQL;


	public static DatabaseHelper getInstance(){
		if(mInstance == null){
			synchronized (DatabaseHelper.class){//加锁保证单例
				if(mInstance == null){
					// The context comes from Global.mApp, not from the caller.
					mInstance = new DatabaseHelper(Global.mApp);
				}
			}
		}
		return mInstance;
	}
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this inside the first getWritableDatabase or getReadableDatabase when
	 * the file does not exist yet. The "if not exists" clause keeps a repeated run from failing on
	 * existing tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.i(TAG, "data base helper on create 1");
		mSQL = db;
		onOpen(mSQL);
		mSQL.execSQL(PROJECT_TABLE_CREATE);
		mSQL.execSQL(KEY_VALUE_TABLE_CREATE);
		mSQL.execSQL(PUSH_TABLE_CREATE);
		LogUtil.i(TAG, "data base helper on create 2");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		mSQL = db;
		onOpen(mSQL);
		LogUtil.i(TAG, "db version ... old=" + oldVer + "  new=" + newVer);
		// The loop visits each version step in turn; for example, oldVer 1 and newVer 3 visits 2
		// and then 3.
		if (newVer > oldVer) {
			for (int i = (oldVer + 1); i <= newVer; i++) {
			}
		}
	}
	/////////// update table columns start /////////////////
	private void updateTableColumms(SQLiteDatabase sqlite, String tableName,
			String oldColumms, String newColumm) {
		try {
			
			mSQL = sqlite;
			onOpen(mSQL);
			
			// Rename, recreate and copy run in one transaction, so if any step throws,
			// endTransaction runs without setTransactionSuccessful and everything rolls back.
			mSQL.beginTransaction();
			// Drops the last character, which is the trailing comma that getColumnNames appends;
			// for example, "uuid,name," becomes "uuid,name".
			String reColumn = oldColumms.substring(0,
					(oldColumms.length() - 1));
			// The old rows stay under this name, for example "blocklytexp_temptable", so the
			// insert below can read them back.
			String tempTable = tableName + "texp_temptable";
			String s_sql = "alter table " + tableName + " rename to "
					+ tempTable;
			mSQL.execSQL(s_sql);
			// old table is rename
			String dropString = "drop table if exists " + tableName;
			mSQL.execSQL(dropString);
			// create new table for new structure
			mSQL.execSQL(PROJECT_TABLE_CREATE);

			String newreColumn = reColumn + "," + newColumm;
			// insert into new table data
			String ins = "insert into " + tableName + " (" + newreColumn
					+ ") select " + reColumn + " from " + tempTable;
			mSQL.execSQL(ins);
			mSQL.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mSQL.endTransaction();
		}
	}

	protected String getColumnNames(SQLiteDatabase sqlite, String tableName) {

		Cursor cursor = null;
		StringBuffer names = null;
		try {
			mSQL = sqlite;
			onOpen(mSQL);
			
			cursor = mSQL.rawQuery("PRAGMA table_info(" + tableName + ")", null);
			if (cursor != null) {
				int nameIndex = cursor.getColumnIndex("name");
				if (-1 == nameIndex) {
					return null;
				}
				// The count only sizes the buffer. Every name is appended with a trailing comma,
				// so the key-value table gives "key,value,".
				names = new StringBuffer(cursor.getCount());
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					names.append(cursor.getString(nameIndex)).append(",");
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LogUtil.i(TAG, "getColumnNames  tableName=" + tableName
				+ " Columms=" + names);
		// Null when the query threw before the buffer was made, returned no cursor, or had no
		// "name" column.
		return names == null ? null : names.toString();
	}

	/**
	 * Runs on whatever handle mSQL holds, so onCreate or a wrapper must have set it first.
	 */
	public Cursor rawQuery(String sql, String[] selectionAgr) {
		return mSQL.rawQuery(sql, selectionAgr);
	}

	public boolean deleteDatabase(Context context) {
		return context.deleteDatabase(DATABASE_NAME);
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public long insert(String tbname, ContentValues contentValues) {
		mSQL = getWritableDatabase();
		onOpen(mSQL);
		LogUtil.i(TAG, "database insert tableName=:" + tbname);
		long rowId = mSQL.insert(tbname, null, contentValues);
		LogUtil.i(TAG, "insert " + tbname + " result=" + rowId);
		return rowId;
	}

	/**
	 * whereClause is a where clause whose ? placeholders are bound from whereArgs. A null
	 * whereClause deletes every row in the table.
	 */
	public void delete(String tbname, String whereClause, String[] whereArgs) {
	    mSQL = getWritableDatabase();
	    onOpen(mSQL);
	    int rowCount = mSQL.delete(tbname, whereClause, whereArgs);
	    LogUtil.i(TAG, "delete " + tbname + " result=" + rowCount);
	}

	public void update(String tbname, ContentValues contentValues,
					   String whereClause, String[] whereArgs) {
		mSQL = getWritableDatabase();
		onOpen(mSQL);

		LogUtil.i(TAG, "DB update   "+tbname + " " +contentValues.toString());

		// The affected row count is only logged, so callers cannot tell whether any row matched.
		int rowCount = mSQL.update(tbname, contentValues, whereClause, whereArgs);
		LogUtil.i(TAG, "update " + tbname + " result=" + rowCount);
	}



	/**
	 * The returned cursor stays open and must be closed by the caller, as the accessors do once
	 * they have read it.
	 */
	public Cursor select(String tableName, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		mSQL = getReadableDatabase();
		onOpen(mSQL);

		return mSQL.query(tableName, columns, selection, selectionArgs,
				groupBy, having, orderBy);

	}

	public void clearAllTableData() {
		onOpen(mSQL);

		mSQL = getWritableDatabase();
		// The null where clause clears every row of the project table only; key-value and push
		// rows are kept.
		mSQL.delete(DatabaseConstants.ProjectTableName, null, null);
	}

	/**
	 * Closes the stored handle and then the helper itself. A later wrapper call reopens the
	 * database through getWritableDatabase or getReadableDatabase.
	 */
	public void closeDB() {

		if (mSQL.isOpen()) {
			mSQL.close();
		}
		super.close();
	}

	public void openDB() {
		if (!mSQL.isOpen()) {
			mSQL = getWritableDatabase();
			onOpen(mSQL);
		}
	}
}
