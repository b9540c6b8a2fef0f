/*
 * Project record with typed fields, plus a static lookup over a list by remote id.
 */
package com.zalritra.play.core.model;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ModelProject {
	
	/**
	 * Returns the first project whose remoteProId equals proID and skips projects with a null id.
	 * It returns null for an empty list, for no match or for a null proID. array must be non-null.
	 */
	public static ModelProject filter(List<ModelProject> array, String proID){
		
		Iterator<ModelProject> iterator = array.iterator();
		while (iterator.hasNext()) {
			ModelProject project = iterator.next();
			if (project.remoteProId != null && project.remoteProId.equals(proID)) {
				return project;
			}
		}
		return null;
		
	}
	
	
	public String uuid;
	/**
	 * 远程id
	 */
	public String remoteProId;
	/**
	 * 项目名
	 */
	public String name;
	
	public String content;
	
	public boolean isDraft ;
	/**
	 * 顺序
	 */
	public long seq;
	/**
	 * 校验和
	 */
	public String checksum;
	
	public String remoteUrl;
	/**
	 * 创建时间
	 */
	public Date createdAt;
	/**
	 * 更新时间
	 */
	public Date updatedAt;
    /**
     * 用户id
     * */
	public String userId;
	
}
