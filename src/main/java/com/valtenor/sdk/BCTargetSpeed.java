/*
 * Represents a target speed as a Parcelable value holding an ID, a name, a display name and a
 * milliseconds figure. The nested BCSpeed enum ties IDs 1 to 5 to fixed display names. It converts
 * between ints, enum values and display names, falling back to WALK for unknown ints. The
 * package-private int constructor fills the display name from the same table. The Parcel
 * constructor and writeToParcel must keep one field order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTargetSpeed implements Parcelable {

    public enum BCSpeed {
        BC_SPEED_SIT("Sit", 1),
        BC_SPEED_STROLL("Stroll", 2),
        BC_SPEED_WALK("Walk", 3),
        BC_SPEED_JOG("Jog", 4),
        BC_SPEED_RUN("Run", 5);

        private String mDisplayName;
        private int mValue;

        public final String getDisplayName() {
            return mDisplayName;
        }
        public final int getValue() { return mValue; }

        BCSpeed(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        /**
         * Any int outside 1 to 5, including 0 and negatives, maps to BC_SPEED_WALK, so this never
         * returns null.
         */
        public static BCSpeed getEnumFromInt(int value) {
            BCSpeed speed;
            switch (value) {
                case 1:
                    speed = BC_SPEED_SIT;
                    break;
                case 2:
                    speed = BC_SPEED_STROLL;
                    break;
                case 3:
                    speed = BC_SPEED_WALK;
                    break;
                case 4:
                    speed = BC_SPEED_JOG;
                    break;
                case 5:
                    speed = BC_SPEED_RUN;
                    break;
                default:
                    speed = BC_SPEED_WALK;
                    break;
            }
            return speed;
        }

        /**
         * Builds a new BCTargetSpeed whose ID and display name match the enum value; a null speed
         * throws NullPointerException from the switch.
         */
        public static BCTargetSpeed getIntFromEnum(BCSpeed speed) {
            BCTargetSpeed targetSpeed;
            switch (speed) {
                case BC_SPEED_SIT:
                    targetSpeed = new BCTargetSpeed(1);
                    break;
                case BC_SPEED_STROLL:
                    targetSpeed = new BCTargetSpeed(2);
                    break;
                case BC_SPEED_WALK:
                    targetSpeed = new BCTargetSpeed(3);
                    break;
                case BC_SPEED_JOG:
                    targetSpeed = new BCTargetSpeed(4);
                    break;
                case BC_SPEED_RUN:
                    targetSpeed = new BCTargetSpeed(5);
                    break;
                default:
                    targetSpeed = new BCTargetSpeed(3);
                    break;
            }
            return targetSpeed;
        }

        /**
         * Matches display names exactly and case-sensitively, so "walk" gives null, as does any
         * unknown name; a null argument throws NullPointerException.
         */
        public static BCSpeed getEnumFromString(String displayName) {
            BCSpeed speed = null;
            if (displayName.equals(BC_SPEED_SIT.getDisplayName())) {
                speed = BC_SPEED_SIT;
            } else if (displayName.equals(BC_SPEED_STROLL.getDisplayName())) {
                speed = BC_SPEED_STROLL;
            } else if (displayName.equals(BC_SPEED_WALK.getDisplayName())) {
                speed = BC_SPEED_WALK;
            } else if (displayName.equals(BC_SPEED_JOG.getDisplayName())) {
                speed = BC_SPEED_JOG;
            } else if (displayName.equals(BC_SPEED_RUN.getDisplayName())) {
                speed = BC_SPEED_RUN;
            }
            return speed;
        }
    }

    // Properties
    private int id;
    private String name;
    private String displayName;
    private int milliseconds;

    /**
     * Sets only the ID and display name, leaving name null and milliseconds 0. IDs outside 1 to 5
     * get the display name "--"; for example, 7 gives ID 7 with "--".
     */
    BCTargetSpeed(int targetSpeedID) {
        this.id = targetSpeedID;
        switch (id) {
            case 1:
                this.setDisplayName(BCSpeed.BC_SPEED_SIT.getDisplayName());
                break;
            case 2:
                this.setDisplayName(BCSpeed.BC_SPEED_STROLL.getDisplayName());
                break;
            case 3:
                this.setDisplayName(BCSpeed.BC_SPEED_WALK.getDisplayName());
                break;
            case 4:
                this.setDisplayName(BCSpeed.BC_SPEED_JOG.getDisplayName());
                break;
            case 5:
                this.setDisplayName(BCSpeed.BC_SPEED_RUN.getDisplayName());
                break;
            default:
                this.setDisplayName("--");
                break;
        }
    }

    public int getTargetSpeedID() { return this.id; }
    public void setTargetSpeedID(int value) { this.id = value; }

    public String getName() { return this.name; }
    public void setName(String value) { this.name = value; }

    public String getDisplayName() { return this.displayName; }
    public void setDisplayName(String value) { this.displayName = value; }

    public int getMilliseconds() { return this.milliseconds; }
    public void setMilliseconds(int value) { this.milliseconds = value; }

    /**
     * Leaves every field at its default: ID 0, null strings and 0 milliseconds, with no display
     * name derived.
     */
    public BCTargetSpeed(){}

    // Parcelable Interface
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeString(this.displayName);
        out.writeInt(this.milliseconds);
    }
    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BCTargetSpeed> CREATOR = new Parcelable.Creator() {
        public BCTargetSpeed createFromParcel(Parcel in) {
            return new BCTargetSpeed(in);
        }
        public BCTargetSpeed[] newArray(int size) {
            return new BCTargetSpeed[size];
        }
    };
    /**
     * Reads fields directly, so a parcelled display name is restored as written rather than
     * recomputed from the ID.
     */
    private BCTargetSpeed(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
        this.milliseconds = in.readInt();
    }
}
