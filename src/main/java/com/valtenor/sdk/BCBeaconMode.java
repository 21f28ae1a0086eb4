/*
 * Describes a beacon mode by numeric id, name and display name, and carries it across Android
 * parcels. The nested enum converts between the numeric ids, the display strings and its three
 * constants. Id 4 has a constant here but no enum member, so it converts to null. Parceling writes
 * and reads id, name and displayName in that order, so the write method and the private parcel
 * constructor must keep the same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCBeaconMode implements Parcelable {
	
	public static final int BC_BEACON_MODE_ID_SECURE = 1;
	public static final int BC_BEACON_MODE_ID_IBEACON = 2;
	public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE = 3;
	public static final int BC_BEACON_MODE_ID_Sphynx = 4;
	
	public enum BeaconMode {
		BEACON_MODE_SECURE ("Secure", 1),
		BEACON_MODE_IBEACON ("iBeacon", 2),
		BEACON_MODE_IBEACONSECURE ("iBeacon+Secure", 3);


		private String mDisplayName;
        private int mValue;
        
        BeaconMode(String displayName, int value)
        {
        	this.mDisplayName = displayName;
        	this.mValue = value;
        }
        
        public final String getDisplayName()
        {
        	return mDisplayName;
        }

        public final int getValue()
        {
        	return mValue;
        }
    
        /**
         * For example, 3 maps to BEACON_MODE_IBEACONSECURE. Any id outside 1 to 3 returns null.
         */
        public static BeaconMode getEnumFromInt(final int val) {
            switch (val) {
                case BC_BEACON_MODE_ID_SECURE: return BEACON_MODE_SECURE;
                case BC_BEACON_MODE_ID_IBEACON: return BEACON_MODE_IBEACON;
                case BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE: return BEACON_MODE_IBEACONSECURE;
                default: return null;
            }
        }
        
        /**
         * The returned mode has only its id set; name and displayName stay null.
         */
        public static BCBeaconMode getIntFromEnum(final BeaconMode beaconMode)
        {
        	if (beaconMode == (BEACON_MODE_IBEACON))
        		return new BCBeaconMode(BC_BEACON_MODE_ID_IBEACON);
        	else if (beaconMode == (BEACON_MODE_SECURE))
        		return new BCBeaconMode(BC_BEACON_MODE_ID_SECURE);
        	else if (beaconMode == (BEACON_MODE_IBEACONSECURE))
        		return new BCBeaconMode(BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE);
        	else 
        		return null;
        }
        
        /**
         * Matching is exact and case-sensitive against the display names, so "iBeacon+Secure"
         * matches but "ibeacon+secure" returns null. A null mode throws, because equals is called
         * on it.
         */
        public static BeaconMode getEnumFromString(final String mode) {
            BeaconMode selectedMode = null;
            if (mode.equals(BEACON_MODE_SECURE.getDisplayName()))
                selectedMode = BEACON_MODE_SECURE;
            else if (mode.equals(BEACON_MODE_IBEACON.getDisplayName()))
                selectedMode = BEACON_MODE_IBEACON;
            else if (mode.equals(BEACON_MODE_IBEACONSECURE.getDisplayName()))
                selectedMode = BEACON_MODE_IBEACONSECURE;
            
        	return selectedMode;
        }
	}
	
	private int id;
	public int getBeaconModeID(){
		return id;
	}
	public void setBeaconModeID(int value){
		this.id = value;
	}
	
	private String name;
	public String getName(){
		return name;
	}
	public void setName(String value){
		this.name = value;
	}
	
	private String displayName;
	public String getDisplayName(){
		return displayName;
	}
	public void setDisplayName(String value){
		this.displayName = value;
	}
	
	public BCBeaconMode(int id){
		super();
		this.id = id;
	}
	
	public BCBeaconMode(){
		super();
	}
	
	/**
	 * Falls back to name when displayName is null or blank, so the result is null only if name is
	 * null too.
	 */
	public String getDescription(){
		if (!BCAccountManagerHelper.isBlank(displayName)) {
			return displayName;
		} else {
			return name;
		}
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeString(this.name);
		out.writeString(this.displayName);
	}
	
	public static final Parcelable.Creator<BCBeaconMode> CREATOR = new Parcelable.Creator() {
        public BCBeaconMode createFromParcel(Parcel in) {
            return new BCBeaconMode(in);
        }

        public BCBeaconMode[] newArray(int size) {
            return new BCBeaconMode[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: id, then name, then displayName.
     */
    private BCBeaconMode(Parcel in) {
    	this.id = in.readInt();
		this.name = in.readString();
		this.displayName = in.readString();
    }
}
