/*
 * Keeps projects in two caches and syncs them with the project table. One cache is a list of
 * ModelProject objects with typed fields; the other maps each uuid to an EntityProject that holds
 * the same fields as strings. Load methods clear both caches and refill them from rows ordered by
 * seq descending. Create, reorder and update methods change the models, copy them into the entity
 * map and call save, which upserts every cached entity by uuid. Load methods return modelPool
 * itself, so a later load or removal also changes lists already handed out.
 */
package com.zalritra.play.core.local.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalritra.play.core.model.EntityProject;
import com.zalritra.play.core.model.ModelProject;
import com.zalritra.play.global.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EntityProjectAccessor {

    private static final String TAG = "EntityProjectAccessor";
    private DatabaseHelper mDatabaseHelper;
    /**
     * Holds entities keyed by uuid. save writes exactly these, so any entity left here is written
     * back by the next save.
     */
    public Map<String,EntityProject> entityPool;
    /**
     * Holds models in load order. listAllOfModelProjects and listModelProjectsWithUserID both
     * return this same instance after refilling it.
     */
    public List<ModelProject> modelPool;





    public EntityProjectAccessor(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
        modelPool = new ArrayList<ModelProject>();
        entityPool = new HashMap<String,EntityProject>();

    }

    /**
     * Counts cached entities, not table rows, so it reads 0 until a load or create has filled the
     * map.
     */
    public int getCount() {
        return entityPool.size();
    }

    /**
     * Reuses the cached entity for the model's uuid when there is one, so repeated writes update
     * one entry instead of adding another.
     */
    public void _writeEntityFromModel(ModelProject model) {
        if (model != null) {
            EntityProject entity = entityPool.get(model.uuid);
            if (entity == null) {
                entity = new EntityProject();
                entityPool.put(model.uuid, entity);
            }
            _updateEntity(entity, model);
        }
    }

    /**
     * Converts typed fields to decimal strings: isDraft becomes "1" or "0", and each Date becomes
     * its epoch milliseconds. createdAt and updatedAt must be non-null, or getTime throws.
     */
    public void _updateEntity(EntityProject entity, ModelProject fromModel) {
        entity.uuid = fromModel.uuid;
        entity.content = fromModel.content;
        entity.name = fromModel.name;
        entity.seq = "" + fromModel.seq;
        entity.is_draft = "" + (true == fromModel.isDraft ? 1 : 0);
        entity.created_at = "" + fromModel.createdAt.getTime();
        entity.updated_at = "" + fromModel.updatedAt.getTime();
        entity.checksum = fromModel.checksum;
        entity.remote_pro_id = fromModel.remoteProId;
        entity.remote_url = fromModel.remoteUrl;
        entity.user_id = fromModel.userId;
    }

    public ModelProject createEntityProjectWithName(String projectName,String xmlContent, String userID, String remoteUrl, String checksum, String remote_pro_id) {
        // The random uuid becomes the key in both caches and in the table.
        String uuid = UUID.randomUUID().toString();
        long timestamp = System.currentTimeMillis();
        ModelProject model = new ModelProject();
        model.name = projectName;
        model.remoteUrl = remoteUrl;
        model.userId = userID;
        model.checksum = checksum;
        model.remoteProId = remote_pro_id;
        model.content = xmlContent;
        model.createdAt = new Date(timestamp);
        model.updatedAt = new Date(timestamp);
        model.uuid =  uuid;
        // Places the new project above all cached ones: cached seqs of 100 and 110 give 120, and
        // an empty cache gives 10. Only the cache is consulted, not the table.
        model.seq = (_maxSeq() + 10);
        model.isDraft = false;
        modelPool.add(model);
        _writeEntityFromModel(model);
        // save upserts every cached entity, not only the new one.
        save();
        return model;
    }

    /**
     * Parses each cached seq string; a null or non-numeric seq throws NumberFormatException.
     */
    private long _maxSeq() {
        long greatestSeq = 0;
        for (EntityProject entity : entityPool.values()) {
            long seq = Long.valueOf(entity.seq).longValue();
            greatestSeq = Math.max(greatestSeq, seq);
        }
        return greatestSeq;
    }

    /**
     * A linear search that returns the first model with this uuid; a null uuid matches nothing and
     * gives null.
     */
    public ModelProject modelWithUUID(String uuid) {
        ModelProject returnProject = null;
        for (ModelProject project : modelPool) {
            if (uuid != null) {
                if (project.uuid.equals(uuid)) {
                    returnProject = project;
                    break;
                }
            }
        }
        return returnProject;
    }



    public void removeAll() {
        // Matches rows whose uuid is non-null and not 'a'. Rows with a NULL uuid are kept, since
        // comparing NULL with <> is never true. The caches are cleared too, so save() cannot
        // restore the removed projects.
        mDatabaseHelper.delete(DatabaseConstants.ProjectTableName,DatabaseConstants.ProjectTableColumn_UUID + "<> 'a'",null);
        modelPool.clear();
        entityPool.clear();
    }

    public void removeProjectsWithUUIDs(List<String> UUIDs) {
        String deleteStr = "";

        for (int i = 0; i < UUIDs.size(); i++) {
            String aStr = UUIDs.get(i);
            if (i < UUIDs.size() - 1) {
                deleteStr += (aStr + ",");
            } else {
                deleteStr += ("" + aStr);
            }
        }
        // deleteStr is only used for this log line; each uuid is deleted by its own statement
        // below and dropped from the caches, so save() cannot insert it again.
        LogUtil.i(TAG, "will delete = " + deleteStr);
        for (String uuid : UUIDs){
            mDatabaseHelper.delete(DatabaseConstants.ProjectTableName,DatabaseConstants.ProjectTableColumn_UUID+"=?",new String[]{new String(uuid)});
            modelPool.remove(modelWithUUID(uuid));
            entityPool.remove(uuid);
        }
    }

    public List<ModelProject> listAllOfModelProjects() {

        // Both caches are rebuilt from the table, which discards any unsaved changes held in them.
        modelPool.clear();
        entityPool.clear();

        List<EntityProject> entityProjects = _allOfEntityProjects();
        for (EntityProject aEntityProject : entityProjects) {
            ModelProject aModelProject = new ModelProject();
            _updateModel(aModelProject, aEntityProject);
            modelPool.add(aModelProject);
            entityPool.put(aModelProject.uuid, aEntityProject);
        }
        return modelPool;
    }

    public List<ModelProject> listModelProjectsWithUserID(String userID) {

        modelPool.clear();
        entityPool.clear();

        // Rows come back highest seq first, which matches the order that sortAndSaveModelSeqs
        // assigns.
        Cursor cursor = mDatabaseHelper.select(DatabaseConstants.ProjectTableName,null,"user_id=?",new String[]{userID},null,null,DatabaseConstants.ProjectTableColumn_Seq+" DESC");
        while (cursor.moveToNext()){
            EntityProject aEntityProject = _cursorToProjectEntity(cursor);
            ModelProject model = new ModelProject();
            _updateModel(model,aEntityProject);
            modelPool.add(model);
            entityPool.put(aEntityProject.uuid, aEntityProject);
        }
        cursor.close();

        LogUtil.i(TAG,"listModelProjectsWithUserID, count = " + modelPool.size());

        return modelPool;
    }

    /**
     * Only listAllOfModelProjects calls this. The select has no filter, so every user's projects
     * are returned.
     */
    private List<EntityProject> _allOfEntityProjects() {
        List<EntityProject> list = new ArrayList<EntityProject>();
        Cursor cursor = mDatabaseHelper.select(DatabaseConstants.ProjectTableName, null, null, null, null, null, DatabaseConstants.ProjectTableColumn_Seq+" DESC");

        while (cursor.moveToNext()){
            EntityProject aEntityProject = _cursorToProjectEntity(cursor);
            list.add(aEntityProject);
        }
        cursor.close();
        LogUtil.i(TAG,"_allOfEntityProjects, count = " + list.size());

        return list;
    }

    /**
     * Reads every column as a string, so INTEGER columns such as seq arrive as decimal text; the
     * _id column is not read.
     */
    private EntityProject _cursorToProjectEntity(Cursor cursor){
        EntityProject aEntityProject = new EntityProject();
        aEntityProject.uuid = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_UUID));
        aEntityProject.name = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_Name));
        aEntityProject.content = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_Content));
        aEntityProject.seq = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_Seq));
        aEntityProject.is_draft = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_IsDraft));
        aEntityProject.created_at = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_CreatedAt));
        aEntityProject.updated_at = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_UpdatedAt));
        aEntityProject.checksum = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_Checksum));
        aEntityProject.remote_url = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_RemoteUrl));
        aEntityProject.remote_pro_id = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_RemoteProId));
        aEntityProject.user_id = cursor.getString(cursor.getColumnIndex(DatabaseConstants.ProjectTableColumn_UserId));

        return aEntityProject;
    }

    /**
     * For each model with a non-null uuid, the whole list is copied into the entity map and saved.
     * If no model has a uuid, nothing is written.
     */
    public void updateEntitiesWithModels(List<ModelProject> modelProjects) {
        for (ModelProject model : modelProjects) {
            if (model.uuid != null) {
                _writeEntities(modelProjects);
                save();
            }
        }
    }

    public void _writeEntities(List<ModelProject> models) {
        for (ModelProject model : models) {
            _writeEntityFromModel(model);
        }
    }

    private void _updateModel(ModelProject model, EntityProject fromEntity) {
        model.uuid = fromEntity.uuid;
        model.name = fromEntity.name;
        model.content = fromEntity.content;
        // Long.valueOf throws NumberFormatException when seq, is_draft, created_at or updated_at
        // is null or not a number, so rows must hold all four.
        model.seq = Long.valueOf(fromEntity.seq).longValue();
        // Any non-zero stored value reads as a draft.
        model.isDraft = 0L != Long.valueOf(fromEntity.is_draft).longValue() ? true: false;
        model.createdAt = new Date(Long.valueOf(fromEntity.created_at).longValue());
        model.updatedAt = new Date(Long.valueOf(fromEntity.updated_at).longValue());
        model.checksum = fromEntity.checksum;
        model.remoteProId = fromEntity.remote_pro_id;
        model.remoteUrl = fromEntity.remote_url;
        model.userId = fromEntity.user_id;
    }

    /**
     * Renumbers from the end of modelPool: the last model gets 100 and each earlier one gets 10
     * more. Three models get 120, 110 and 100, so the list order matches the seq-descending load
     * order.
     */
    public void sortAndSaveModelSeqs() {
        for (Integer i = modelPool.size() - 1, seq = 100; i >= 0; i--, seq += 10) {
            if (i < modelPool.size()) {
                ModelProject model = modelPool.get(i);
                model.seq = seq;
            }
        }
        // Copies the new seqs into the entity map before save writes them.
        _writeEntities(modelPool);
        save();
    }

    /**
     * Upserts every cached entity by uuid: one select per entity, then either an update or an
     * insert. Each select cursor is closed once it is read.
     */
    public void save() {

        for (Iterator<EntityProject> iterator = entityPool.values().iterator(); iterator.hasNext(); ) {
            EntityProject aEntityProject = iterator.next();

            ContentValues contentValues = new ContentValues();

            contentValues.put(DatabaseConstants.ProjectTableColumn_UUID, aEntityProject.uuid);
            contentValues.put(DatabaseConstants.ProjectTableColumn_Name, aEntityProject.name);
            contentValues.put(DatabaseConstants.ProjectTableColumn_Content, aEntityProject.content);
            // The seq, is_draft and timestamp strings go into INTEGER columns, where SQLite's type
            // affinity stores numeric text as integers.
            contentValues.put(DatabaseConstants.ProjectTableColumn_Seq, aEntityProject.seq);
            contentValues.put(DatabaseConstants.ProjectTableColumn_IsDraft, aEntityProject.is_draft);
            contentValues.put(DatabaseConstants.ProjectTableColumn_CreatedAt, aEntityProject.created_at);
            contentValues.put(DatabaseConstants.ProjectTableColumn_UpdatedAt, aEntityProject.updated_at);
            contentValues.put(DatabaseConstants.ProjectTableColumn_Checksum, aEntityProject.checksum);
            contentValues.put(DatabaseConstants.ProjectTableColumn_RemoteUrl, aEntityProject.remote_url);
            contentValues.put(DatabaseConstants.ProjectTableColumn_RemoteProId, aEntityProject.remote_pro_id);
            contentValues.put(DatabaseConstants.ProjectTableColumn_UserId, aEntityProject.user_id);


            boolean isExist = false;

            // If any row has this uuid, all such rows are updated together; if none has it, a new
            // row is inserted.
            Cursor cursor = mDatabaseHelper.select(DatabaseConstants.ProjectTableName, null,  DatabaseConstants.ProjectTableColumn_UUID+"=? ", new String[]{aEntityProject.uuid}, null, null, null);

            while (cursor.moveToNext()) {
                isExist = true;
            }
            cursor.close();

            if (isExist) {
                LogUtil.i(TAG,"record exist, update");

                mDatabaseHelper.update(DatabaseConstants.ProjectTableName,contentValues,DatabaseConstants.ProjectTableColumn_UUID+"=? ",new String[]{aEntityProject.uuid});
            } else {
                LogUtil.i(TAG,"record no exist, insert");

                mDatabaseHelper.insert(DatabaseConstants.ProjectTableName,contentValues);
            }
        }

    }


}
