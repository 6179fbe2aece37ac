/*
 * Holds one phone model's settings as an int id and sixteen public String fields, one for each
 * column of TB_PHONE_PARAMETER and named like it. The get and set pairs only read or assign their
 * field, so callers may use either the accessors or the fields directly.
 */
package com.elvotro.android.db;

/**
 * One row of TB_PHONE_PARAMETER, the audio settings kept for a phone model. DBManager reads
 * the public fields by name and sets and gets them through the matching accessors.
 */
public class DBParameter {
	/**
	 * The table's autoincrement key. It has a setter but no getter, so reading it goes through the
	 * field.
	 */
	public int id;
	/**
	 * Every setting is a String because its column is TEXT. Nothing here parses or checks a value,
	 * so a numeric setting must be converted by whoever reads it.
	 */
	public String OSname;
	public String decodeprm;
	public String headlength;
	public String inSampleF;
	public String isSoundeffect;
	public String lastreading;
	public String modelnumber;
	/**
	 * Each field starts as null, so a DBParameter built without setters has null in every setting
	 * and 0 as its id.
	 */
	public String oldInSampleF;
	public String oldOutSampleF;
	public String oldSendspeed;
	public String outSampleF;
	public String pausestype;
	public String playtime;
	public String sendspeed;
	public String streamVolume;
	public String streamVolumeflags;

	/**
	 * Any value is taken; nothing here checks it against the rows in the table.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getOSname() {
		return OSname;
	}

	public void setOSname(String OSname) {
		this.OSname = OSname;
	}

	public String getDecodeprm() {
		return decodeprm;
	}

	public void setDecodeprm(String decodeprm) {
		this.decodeprm = decodeprm;
	}

	public String getHeadlength() {
		return headlength;
	}

	public void setHeadlength(String headlength) {
		this.headlength = headlength;
	}

	public String getInSampleF() {
		return inSampleF;
	}

	public void setInSampleF(String inSampleF) {
		this.inSampleF = inSampleF;
	}

	public String getIsSoundeffect() {
		return isSoundeffect;
	}

	public void setIsSoundeffect(String isSoundeffect) {
		this.isSoundeffect = isSoundeffect;
	}

	public String getLastreading() {
		return lastreading;
	}

	public void setLastreading(String lastreading) {
		this.lastreading = lastreading;
	}

	public String getModelnumber() {
		return modelnumber;
	}

	public void setModelnumber(String modelnumber) {
		this.modelnumber = modelnumber;
	}

	public String getOldInSampleF() {
		return oldInSampleF;
	}

	public void setOldInSampleF(String oldInSampleF) {
		this.oldInSampleF = oldInSampleF;
	}

	public String getOldOutSampleF() {
		return oldOutSampleF;
	}

	public void setOldOutSampleF(String oldOutSampleF) {
		this.oldOutSampleF = oldOutSampleF;
	}

	public String getOldSendspeed() {
		return oldSendspeed;
	}

	public void setOldSendspeed(String oldSendspeed) {
		this.oldSendspeed = oldSendspeed;
	}

	public String getOutSampleF() {
		return outSampleF;
	}

	public void setOutSampleF(String outSampleF) {
		this.outSampleF = outSampleF;
	}

	public String getPausestype() {
		return pausestype;
	}

	public void setPausestype(String pausestype) {
		this.pausestype = pausestype;
	}

	public String getPlaytime() {
		return playtime;
	}

	public void setPlaytime(String playtime) {
		this.playtime = playtime;
	}

	public String getSendspeed() {
		return sendspeed;
	}

	public void setSendspeed(String sendspeed) {
		this.sendspeed = sendspeed;
	}

	public String getStreamVolume() {
		return streamVolume;
	}

	public void setStreamVolume(String streamVolume) {
		this.streamVolume = streamVolume;
	}

	public String getStreamVolumeflags() {
		return streamVolumeflags;
	}

	public void setStreamVolumeflags(String streamVolumeflags) {
		this.streamVolumeflags = streamVolumeflags;
	}
}
