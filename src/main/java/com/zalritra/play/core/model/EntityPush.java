/*
 * Row form of a push message: every column is a String, and both timestamps are decimal
 * millisecond text.
 */
package com.zalritra.play.core.model;

public class EntityPush {
    public String uuid;

    public String title;

    public String subtitle;

    public String content;

    public String push_id;

    public String lan;

    public String created_at;

    public String push_created_at;
}
