/*
 * Pairs a checkbox state with a list of subgroup strings, both marked @Expose for Gson. The
 * constructor and setter keep the given list reference rather than copying it.
 */
package com.garvelin.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class subGroupList {

	@Expose
	boolean CheckBoxStatus;

    @Expose
	List<String> subgroup;


	public subGroupList(boolean CheckBoxStatus,List<String> subgroup) {
		this.CheckBoxStatus = CheckBoxStatus;
		this.subgroup = subgroup;
	}

	public boolean isCheckBoxStatus() {
		return CheckBoxStatus;
	}

	public void setCheckBoxStatus(boolean checkBoxStatus) {
		CheckBoxStatus = checkBoxStatus;
	}

	public List<String> getSubgroup() {
		return subgroup;
	}

	public void setSubgroup(List<String> subgroup) {
		this.subgroup = subgroup;
	}
}
