/*
 * Names the columns of three tables: projects, key-value pairs and push records. DatabaseHelper
 * concatenates these names into its create statements, and the accessors use them as table names,
 * selection columns and ContentValues keys. The fields are static but not final, so a runtime
 * assignment would change the name that every later statement uses.
 */
package com.zalritra.play.core.local.db;

/**
 * Table and column names shared by the create statements and the accessors. The project table
 * itself is named "blockly".
 */
public class DatabaseConstants {
    public static String	ProjectTableName = "blockly";
    public static String	ProjectTableColumn_UserId = "user_id";
    public static String	ProjectTableColumn_RemoteUrl = "remote_url";
    public static String	ProjectTableColumn_RemoteProId = "remote_pro_id";
    public static String	ProjectTableColumn_Checksum = "checksum";
    public static String	ProjectTableColumn_UUID = "uuid";
    public static String	ProjectTableColumn_Name = "name";
    public static String	ProjectTableColumn_Content = "content";
    public static String	ProjectTableColumn_Seq = "seq";
    public static String	ProjectTableColumn_IsDraft = "is_draft";
    public static String	ProjectTableColumn_CreatedAt = "created_at";
    public static String	ProjectTableColumn_UpdatedAt = "updated_at";

    /**
     * The key-value table is created with no primary key or unique constraint, so keeping one row
     * per key is left to EntityKeyValueAccessor.put.
     */
    public static String KeyValueTableName = "keyvalue";
    public static String KeyValueTableColumn_Key = "key";
    public static String KeyValueTableColumn_Value = "value";

    public static String PushTableName = "push";
    public static String PushTableColumn_Lan = "lan";
    public static String PushTableColumn_UUID = "uuid";
    public static String PushTableColumn_Title = "title";
    public static String PushTableColumn_Subtitle = "subtitle";
    public static String PushTableColumn_Content = "content";
    public static String PushTableColumn_PushID = "push_id";
    public static String PushTableColumn_CreatedAt = "created_at";
    public static String PushTableColumn_PushCreatedAt = "push_created_at";
}
