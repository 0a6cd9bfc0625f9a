/*
 * Serializable pair of a name and an id string, both null until set by the two-argument
 * constructor or the setters; nothing here checks or compares them.
 */
package com.prirotro.adpl;

import java.io.Serializable;

public class SearchInfo implements Serializable {

	private static final long serialVersionUID = 5197762489774777285L;
	
	private String name = null;
	private String did = null;

	public SearchInfo() {
		did = null;
		name = null;
	}
	
	public SearchInfo(String name, String did) {
		this.name = name;
		this.did = did;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDID(String did) {
		this.did = did;
	}
	
	public String getDID() {
		return did;
	}
}
