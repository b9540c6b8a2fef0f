/*
 * Push message as handed to callers, with both timestamps as Date; EntityPushAccessor converts it
 * to and from EntityPush.
 */
package com.zalritra.play.core.model;

import java.util.Date;

public class ModelPush {

    public String uuid;

    public String title;

    public String subtitle;

    public String content;

    public String push_id;

    public String lan;

    public Date created_at;

    public Date push_created_at;
}
