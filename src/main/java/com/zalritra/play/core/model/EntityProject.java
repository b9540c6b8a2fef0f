/*
 * Holds the same project fields as ModelProject, but every value, including the draft flag, order
 * and timestamps, is kept as a String.
 */
package com.zalritra.play.core.model;

public class EntityProject {
	/**
	 *  UUID
	 */
	public String uuid;
	/**
	 * 远程id
	 */
	public String remote_pro_id;
	/**
	 * 项目名
	 */
	 
	public String name;
	
	public String content;
	
	public String is_draft;
	/**
	 * 顺序
	 */
	public String seq;
	/**
	 * 校验和
	 */
	public String checksum;
	
	public String remote_url;
	/**
	 * 创建时间
	 */
	public String created_at;
	/**
	 * 更新时间
	 */
	public String updated_at;
    /**
     * 用户id
     * */
	public String user_id;
	
	
}
