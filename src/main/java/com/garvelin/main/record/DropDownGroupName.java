/*
 * Gson models for an enterprise drop-down. Each entry holds an eid and a name. The inner
 * GroupArray holds the entries listed under "enterprise_list" and an integer "comment_check".
 * Every field is marked @Expose, which matters when Gson is set to read only exposed fields.
 */
package com.garvelin.main.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DropDownGroupName {

	@Expose
	private String eid;
	@Expose
	private String enterprise_name;
     
	public String getEid() {
		return eid;
	}
 
	public String getEnterprise_Name() {
		return enterprise_name;
	}

	
	  /**
	   * Inner class that wraps the list response; the getters only return what Gson filled in.
	   */
	  public class GroupArray {
		  @Expose
		  @SerializedName("enterprise_list")
		  private List<DropDownGroupName> groups = new ArrayList<DropDownGroupName>();
		 
		 
		  @Expose
		  @SerializedName("comment_check")
		  private int comment_check;

		  public List<DropDownGroupName> getgroups() {
			  return groups;
		  }
		  public int getComment_check()
		   {
			   return comment_check;
		   }
	  }
}
