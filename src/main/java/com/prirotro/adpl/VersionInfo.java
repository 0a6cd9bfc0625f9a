/*
 * Holds a new and a current version number along with release notes text; the class only stores
 * them and does not compare the two numbers.
 */
package com.prirotro.adpl;

public class VersionInfo {
	private String relnotes = null;
	private int new_version = 0;
	private int cur_version = 0;
	
	/**
	 * Only this constructor replaces the null default notes with an empty string; the
	 * three-argument one stores whatever it is given, null included.
	 */
	public VersionInfo() {
		relnotes = "";
	}
	
	public VersionInfo(int new_version, int cur_version, String relnotes) {
		setVersionInfo(new_version, cur_version, relnotes);
	}
	
	public void setVersionInfo(int new_version, int cur_version, String relnotes) {
		this.new_version = new_version;
		this.cur_version = cur_version;
		this.relnotes = relnotes;
	}
	
	public String GetRelnotes() {
		return relnotes;
	}
	
	public void SetRelnotes(String relnotes) {
		this.relnotes = relnotes;
	}
	
	public int GetNewVersion() {
		return new_version;
	}
	
	public void SetNewVersion(int new_version) {
		this.new_version = new_version;
	}
	
	public int GetCurrentVersion() {
		return cur_version;
	}
	
	public void SetCurrentVersion(int cur_version) {
		this.cur_version = cur_version;
	}
}
