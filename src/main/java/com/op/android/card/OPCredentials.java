/*
 * Carries four account strings, PSPID, USERID, Password and Passphrase, through plain getters and
 * setters and across parcels. The four-argument constructor just calls each setter. No value is
 * checked, so any field may be null or empty.
 */
package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

public class OPCredentials implements Parcelable {
	public OPCredentials() {

	}

	public OPCredentials(String PSPID, String USERID, String Password, String Passphrase) {
		setPSPID(PSPID);
		setUSERID(USERID);
		setPassword(Password);
		setPassphrase(Passphrase);
	}

	private String PSPID;
	private String USERID;
	private String Password;
	private String Passphrase;

	public String getPSPID() {
		return PSPID;
	}

	public void setPSPID(String pSPID) {
		PSPID = pSPID;
	}

	public String getUSERID() {
		return USERID;
	}

	public void setUSERID(String uSERID) {
		USERID = uSERID;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getPassphrase() {
		return Passphrase;
	}

	public void setPassphrase(String passphrase) {
		Passphrase = passphrase;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match readFromParcel, since the parcel holds the four strings
		// by position only.
		dest.writeString(this.getPSPID());
		dest.writeString(this.getUSERID());
		dest.writeString(this.getPassword());
		dest.writeString(this.getPassphrase());

	}

	public static final Parcelable.Creator<OPCredentials> CREATOR = new Parcelable.Creator<OPCredentials>() {
		public OPCredentials createFromParcel(Parcel in) {
			return new OPCredentials(in);
		}

		@Override
		public OPCredentials[] newArray(int size) {
			return new OPCredentials[size];
		}
	};

	@Override
	public String toString() {
		return "OPCredentials [PSPID=" + PSPID + ", USERID=" + USERID + ", Password=" + Password + ", Passphrase=" + Passphrase + "]";
	}

	/**
	 * Used by CREATOR; it fills the fields through readFromParcel, which can also refill an
	 * existing instance.
	 */
	public OPCredentials(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * A null string written by writeToParcel comes back as null from readString.
	 */
	public void readFromParcel(Parcel in) {
		setPSPID(in.readString());
		setUSERID(in.readString());
		setPassword(in.readString());
		setPassphrase(in.readString());

	}

}
