/*
 * Carries the result of one card read as plain fields, each read and written by a getter and
 * setter that store and return the given value, array references included, as is; track 1 has a
 * getter but no setter.
 */
package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): what a card read gives. */
public class MposCardInfo {
	boolean icCard;
	String account;
	byte[] track1Data;
	byte[] track2Data;
	byte[] track3Data;
	byte[] icTag55Data;
	byte[] icAID;
	String icAPPLAB;
	String icAPPNM;
	byte[] icATC;
	String icCardExpDate;
	String icCardSeqNumber;
	byte[] icTVR;
	byte[] icTSI;
	byte[] icTC;

	public boolean isICCard() {
		return icCard;
	}

	public void setICCard(boolean v) {
		icCard = v;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String v) {
		account = v;
	}

	public byte[] getTrack1Data() {
		return track1Data;
	}

	public byte[] getTrack2Data() {
		return track2Data;
	}

	public void setTrack2Data(byte[] v) {
		track2Data = v;
	}

	public byte[] getTrack3Data() {
		return track3Data;
	}

	public void setTrack3Data(byte[] v) {
		track3Data = v;
	}

	public byte[] getIcTag55Data() {
		return icTag55Data;
	}

	public void setIcTag55Data(byte[] v) {
		icTag55Data = v;
	}

	public byte[] getIcAID() {
		return icAID;
	}

	public void setIcAID(byte[] v) {
		icAID = v;
	}

	public String getIcAPPLAB() {
		return icAPPLAB;
	}

	public void setIcAPPLAB(String v) {
		icAPPLAB = v;
	}

	public String getIcAPPNM() {
		return icAPPNM;
	}

	public void setIcAPPNM(String v) {
		icAPPNM = v;
	}

	public byte[] getIcATC() {
		return icATC;
	}

	public void setIcATC(byte[] v) {
		icATC = v;
	}

	public String getIcCardExpDate() {
		return icCardExpDate;
	}

	public void setIcCardExpDate(String v) {
		icCardExpDate = v;
	}

	public String getIcCardSeqNumber() {
		return icCardSeqNumber;
	}

	public void setIcCardSeqNumber(String v) {
		icCardSeqNumber = v;
	}

	public byte[] getIcTVR() {
		return icTVR;
	}

	public void setIcTVR(byte[] v) {
		icTVR = v;
	}

	public byte[] getIcTSI() {
		return icTSI;
	}

	public void setIcTSI(byte[] v) {
		icTSI = v;
	}

	public byte[] getIcTC() {
		return icTC;
	}

	public void setIcTC(byte[] v) {
		icTC = v;
	}
}
