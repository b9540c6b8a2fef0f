/*
 * Persists push messages in the push table through DatabaseHelper and keeps two caches: modelPool,
 * the ModelPush list handed to callers with Date timestamps, and entityPool, EntityPush rows keyed
 * by uuid with timestamps as millisecond strings. createEntityPushWithTitle first scans every
 * stored row for the push id and returns null on a match. Otherwise it builds a model, mirrors it
 * into entityPool and calls _save, which updates or inserts each cached entity by uuid.
 * listAllOfModelPushs clears both caches and refills them from rows of the language
 * Global.getCurLan returns, newest _id first, converting each row with _updateModel.
 */
package com.zalritra.play.core.local.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalritra.play.core.model.EntityPush;
import com.zalritra.play.core.model.ModelPush;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EntityPushAccessor {
	private static final String TAG = "EntityPushAccessor";

	/**
	 * Every select, update and insert here goes through this helper, which is set once in the
	 * constructor.
	 */
	private DatabaseHelper mDatabaseHelper;

	/**
	 * listAllOfModelPushs returns this list by reference, so a later reload clears and refills the
	 * same list a caller may still hold.
	 */
	public List<ModelPush> modelPool;

	/**
	 * Keyed by uuid; _save writes every value, so entries cached by an earlier load are rewritten
	 * again on each create.
	 */
	public Map<String, EntityPush> entityPool;

	public EntityPushAccessor(DatabaseHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
		modelPool = new ArrayList<ModelPush>();
		entityPool = new HashMap<String, EntityPush>();
	}

	/**
	 * pushID must be non-null because pushID.equals is called on it, and pushCreatedAt must be
	 * non-null because _updateEntity calls getTime on it. created_at is set to the current time,
	 * not to pushCreatedAt.
	 */
	public ModelPush createEntityPushWithTitle(String title, String subtitle, String lan, String content, String pushID, Date pushCreatedAt) {

		boolean isExist = false;
		// The scan is not filtered, so a push id stored under any language blocks a duplicate,
		// unlike the language-filtered reload.
		Iterator<EntityPush> iterator = _allOfEntityPushs(false).iterator();
		while (iterator.hasNext()) {
			EntityPush aEntityPush = iterator.next();
			if (pushID.equals(aEntityPush.push_id)) {
				isExist = true;
				LogUtil.i(TAG, "push id exist pushID = " + pushID);
				break;
			}
		}
		if (isExist){
			return null;
		}else {
			LogUtil.i(TAG, "push id not exist pushID = " + pushID);
		}
		ModelPush modelPush = new ModelPush();
		modelPush.uuid = UUID.randomUUID().toString();
		modelPush.title = title;
		modelPush.subtitle = subtitle;
		modelPush.content = content;
		modelPush.push_id = pushID;
		modelPush.created_at = new Date();
		modelPush.push_created_at = pushCreatedAt;
		modelPush.lan = lan;

		modelPool.add(modelPush);

		// The entity must be in entityPool before _save runs, since _save writes only what the
		// pool holds.
		_writeEntityFromModel(modelPush);
		_save();
		return modelPush;

	}

	public List<ModelPush> listAllOfModelPushs() {
		// Both caches are cleared first so rows of another language from an earlier load do not
		// linger.
		modelPool.clear();
		entityPool.clear();
		for (EntityPush aEntityPush : _allOfEntityPushs(true)) {
			entityPool.put(aEntityPush.uuid, aEntityPush);
			ModelPush aModelPush = new ModelPush();
			_updateModel(aModelPush, aEntityPush);
			modelPool.add(aModelPush);
		}
		return modelPool;
	}

	private void _updateModel(ModelPush model, EntityPush from) {
		model.lan = from.lan;
		model.uuid = from.uuid;
		model.title = from.title;
		model.subtitle = from.subtitle;
		model.content = from.content;
		model.push_id = from.push_id ;
		// Stored timestamps are decimal millisecond strings, so "1000" becomes a Date one second
		// after the epoch. A null or non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		model.created_at = new Date(Long.valueOf(from.created_at));
		model.push_created_at = new Date(Long.valueOf(from.push_created_at));
	}

	private void _writeEntityFromModel(ModelPush model) {
		if (model == null)
			return;
		// Reusing the entity cached under the same uuid keeps one entry per message, so _save
		// updates its row instead of inserting it twice.
		EntityPush entity = entityPool.get(model.uuid);
		if (entity == null) {
			entity = new EntityPush();
			entityPool.put(model.uuid, entity);
		}
		_updateEntity(entity, model);
	}

	private void _updateEntity(EntityPush entity, ModelPush fromModel) {
		entity.uuid = fromModel.uuid;
		entity.title = fromModel.title;
		entity.subtitle = fromModel.subtitle;
		entity.content = fromModel.content;
		entity.push_id = fromModel.push_id;
		entity.lan = fromModel.lan;
		// String concatenation stores getTime as decimal text, so 1000 ms becomes "1000", the form
		// _updateModel parses back.
		entity.created_at = "" + fromModel.created_at.getTime();
		entity.push_created_at = "" + fromModel.push_created_at.getTime();
		LogUtil.i(TAG, "_update Entity fromModel.getTime() = " + fromModel.push_created_at.getTime());
		LogUtil.i(TAG, "_update Entity entity.created_at = " + entity.push_created_at);
	}

	private void _save() {
		// One select per cached entity decides between update and insert, so the cost grows with
		// the pool size.
		Iterator<EntityPush> iterator = entityPool.values().iterator();
		while (iterator.hasNext()) {
			EntityPush aEntityPush = iterator.next();
			ContentValues cv = new ContentValues();
			cv.put(DatabaseConstants.PushTableColumn_UUID, aEntityPush.uuid);
			cv.put(DatabaseConstants.PushTableColumn_Title, aEntityPush.title);
			cv.put(DatabaseConstants.PushTableColumn_Subtitle, aEntityPush.subtitle);
			cv.put(DatabaseConstants.PushTableColumn_Content, aEntityPush.content);
			cv.put(DatabaseConstants.PushTableColumn_PushID, aEntityPush.push_id);
			cv.put(DatabaseConstants.PushTableColumn_Lan, aEntityPush.lan);
			cv.put(DatabaseConstants.PushTableColumn_CreatedAt, aEntityPush.created_at);
			cv.put(DatabaseConstants.PushTableColumn_PushCreatedAt, aEntityPush.push_created_at);

			boolean isExist = false;
			Cursor cursor = mDatabaseHelper.select(DatabaseConstants.PushTableName, null, DatabaseConstants.PushTableColumn_UUID + "=? ",
					new String[]{aEntityPush.uuid}, null, null, null);
			// The loop only detects whether at least one row has this uuid; no column values are
			// read.
			while (cursor.moveToNext()) {
				isExist = true;
			}
			cursor.close();

			if (isExist) {
				LogUtil.i(TAG, "record exist, update");
				mDatabaseHelper.update(DatabaseConstants.PushTableName, cv, DatabaseConstants.PushTableColumn_UUID + "=? ", new String[]{aEntityPush.uuid});
			} else {
				LogUtil.i(TAG, "record no exist, insert");
				mDatabaseHelper.insert(DatabaseConstants.PushTableName, cv);
			}

		}

	}

	private List<EntityPush> _allOfEntityPushs(boolean isFilterByLan) {
		List<EntityPush> list = new ArrayList<EntityPush>();
		Cursor cursor = null;
		// Both branches order by _id descending, so the most recently inserted rows come first.
		if (isFilterByLan) {
			String curLan = Global.getCurLan();
			cursor = mDatabaseHelper.select(DatabaseConstants.PushTableName, null,
					"lan=?", new String[]{curLan}, null, null, "_id DESC");
		} else {
			cursor = mDatabaseHelper.select(DatabaseConstants.PushTableName, null,
					null, null, null, null, "_id DESC");
		}

		while (cursor.moveToNext()) {

			EntityPush aEntityPush = _cursorToPushEntity(cursor);

			list.add(aEntityPush);
		}
		cursor.close();
		LogUtil.i(TAG, "_allOfEntityPushs, count = " + list.size());
		return list;
	}

	private EntityPush _cursorToPushEntity(Cursor cursor) {
		EntityPush aEntityPush = new EntityPush();
		// Columns are looked up by name, so their order in the table does not matter.
		aEntityPush.uuid = cursor
				.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_UUID));
		aEntityPush.title = cursor
				.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_Title));
		aEntityPush.subtitle = cursor
				.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_Subtitle));
		aEntityPush.content = cursor
				.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_Content));
		aEntityPush.push_id = cursor
				.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_PushID));
		aEntityPush.lan = cursor
				.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_Lan));
		aEntityPush.created_at = cursor
				.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_CreatedAt));
		aEntityPush.push_created_at =
				cursor.getString(cursor.getColumnIndex(DatabaseConstants.PushTableColumn_PushCreatedAt));

		LogUtil.i(TAG, "_cursorToPushEntity push_created_at = " + aEntityPush.push_created_at);

		return aEntityPush;
	}
}
