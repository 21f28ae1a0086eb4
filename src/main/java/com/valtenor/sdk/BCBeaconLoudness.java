/*
 * Models a beacon's loudness as a parcelable record of id, name, display name, level and measured
 * power at one metre, alongside the BCLoudness enum that ties five named levels to the ids 1 to 5.
 * The enum's static helpers convert between ints, display names and enum values, and
 * getIntFromEnum builds a loudness object through the package-private id constructor, which fills
 * in only the id and the display name. writeToParcel and the private Parcel constructor must keep
 * the same field order, and CREATOR lets Android rebuild instances from a Parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BCBeaconLoudness represents the loudness of a {@link BCBeacon}.
 */
public class BCBeaconLoudness implements Parcelable {

    /**
     * <p>
     * BCLoudness lists the named loudness levels with their display names and values.
     * </p>
     *
     */
    public enum BCLoudness {
        BC_LOUDNESS_WHISPER("Whisper", 1),
        BC_LOUDNESS_MUTTER("Mutter", 2),
        BC_LOUDNESS_TALK("Talk", 3),
        BC_LOUDNESS_SHOUT("Shout", 4),
        BC_LOUDNESS_SCREAM("Scream", 5);

        private String mDisplayName;
        public final String getDisplayName() {
            return mDisplayName;
        }

        private int mValue;
        public final int getValue() {
            return mValue;
        }

        /**
         * Each constant keeps its display name and its value, and the values 1 to 5 match the ids
         * used by getEnumFromInt, getIntFromEnum and the id constructor.
         */
        BCLoudness(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        /**
         * Provides a {@code BCLoudness} on a given int
         *
         * @param loudness Int of {@code BCLoudness}
         * @return {@code BCLoudness}
         *
         */
        public static BCLoudness getEnumFromInt(int loudness) {
            BCLoudness value;
            // Any int outside 1 to 5 falls back to Talk instead of failing, so 0 and 9 both return
            // BC_LOUDNESS_TALK.
            switch (loudness) {
                case 1:
                    value = BC_LOUDNESS_WHISPER;
                    break;
                case 2:
                    value = BC_LOUDNESS_MUTTER;
                    break;
                case 3:
                    value = BC_LOUDNESS_TALK;
                    break;
                case 4:
                    value = BC_LOUDNESS_SHOUT;
                    break;
                case 5:
                    value = BC_LOUDNESS_SCREAM;
                    break;
                default:
                    value = BC_LOUDNESS_TALK;
                    break;
            }

            return value;
        }

        /**
         * Provides a {@code BCBeaconLoudness} for a given {@code BCLoudness}
         *
         * @param loudness on which {@code BCBeaconLoudness} should get returned
         * @return {@code BCBeaconLoudness}
         *
         */
        public static BCBeaconLoudness getIntFromEnum(BCLoudness loudness) {
            BCBeaconLoudness beaconLoudness;

            // Switching on a null enum throws NullPointerException, and with all five constants
            // covered the default branch is never taken. The result holds only an id and a display
            // name: BC_LOUDNESS_SHOUT gives id 4 and display name "Shout", with name null and
            // level and measured power left at zero.
            switch (loudness) {
                case BC_LOUDNESS_WHISPER:
                    beaconLoudness = new BCBeaconLoudness(1);
                    break;
                case BC_LOUDNESS_MUTTER:
                    beaconLoudness = new BCBeaconLoudness(2);
                    break;
                case BC_LOUDNESS_TALK:
                    beaconLoudness = new BCBeaconLoudness(3);
                    break;
                case BC_LOUDNESS_SHOUT:
                    beaconLoudness = new BCBeaconLoudness(4);
                    break;
                case BC_LOUDNESS_SCREAM:
                    beaconLoudness = new BCBeaconLoudness(5);
                    break;
                default:
                    beaconLoudness = new BCBeaconLoudness(3);
                    break;
            }
            return beaconLoudness;
        }

        /**
         * Provides an {@code BCLoudness} object for a given String
         *
         * @param display Display name of the {@code BCLoudness}
         * @return {@code BCLoudness}
         *
         */
        public static BCLoudness getEnumFromString(String display) {
            BCLoudness value = null;
            // Matching is exact and case-sensitive against the display names, so "talk" returns
            // null, and a null argument throws NullPointerException on the equals call.
            if (display.equals(BC_LOUDNESS_WHISPER.getDisplayName())) {
                value = BC_LOUDNESS_WHISPER;
            } else if (display.equals(BC_LOUDNESS_MUTTER.getDisplayName())) {
                value = BC_LOUDNESS_MUTTER;
            } else if (display.equals(BC_LOUDNESS_TALK.getDisplayName())) {
                value = BC_LOUDNESS_TALK;
            } else if (display.equals(BC_LOUDNESS_SHOUT.getDisplayName())) {
                value = BC_LOUDNESS_SHOUT;
            } else if (display.equals(BC_LOUDNESS_SCREAM.getDisplayName())) {
                value = BC_LOUDNESS_SCREAM;
            }
            return value;
        }
    }

    /**
     * BeaconLoudnessID
     */
    private int id;

    public int getBeaconLoudnessID() {
        return id;
    }

    public void setBeaconLoudnessID(int value) {
        this.id = value;
    }

    /**
     * Name
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * DisplayName
     */
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Level
     */
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        this.level = value;
    }

    /**
     * measured power at 1m
     */
    private int measuredPowerAt1Meter;

    public int getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void setMeasuredPowerAt1Meter(int value) {
        this.measuredPowerAt1Meter = value;
    }


    /**
     * Creates a BCBeaconLoudness based on a given id
     *
     * @param id the loudness id, which also selects the display name
     */
    BCBeaconLoudness(int id) {
        this.id = id;

        // Unlike getEnumFromInt, which turns an unknown int into Talk, an unknown id such as 7
        // keeps id 7 and gets the display name "--".
        switch (this.id) {
            case 1:
                this.setDisplayName(BCLoudness.BC_LOUDNESS_WHISPER.getDisplayName());
                break;
            case 2:
                this.setDisplayName(BCLoudness.BC_LOUDNESS_MUTTER.getDisplayName());
                break;
            case 3:
                this.setDisplayName(BCLoudness.BC_LOUDNESS_TALK.getDisplayName());
                break;
            case 4:
                this.setDisplayName(BCLoudness.BC_LOUDNESS_SHOUT.getDisplayName());
                break;
            case 5:
                this.setDisplayName(BCLoudness.BC_LOUDNESS_SCREAM.getDisplayName());
                break;
            default:
                this.setDisplayName("--");
                break;
        }
    }


    /**
     * Leaves the id, level and measured power at 0 and the name and display name null until the
     * setters fill them.
     */
    public BCBeaconLoudness() {

    }


    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes id, name, display name, level and measured power in this exact order, because the
        // Parcel constructor reads them back by position, so a new field has to be added at the
        // same place in both methods.
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeString(this.displayName);
        out.writeInt(this.level);
        out.writeInt(this.measuredPowerAt1Meter);
    }

    /**
     * Instantiates a {@link BCBeaconLoudness} from a given parcel.
     *
     * @param in {@link Parcel} from which to instantiate a BCBeaconLoudness
     */
    private BCBeaconLoudness(Parcel in) {
        // Reads in the same order writeToParcel writes, and a mismatch would shift every later
        // value into the wrong field.
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
        this.level = in.readInt();
        this.measuredPowerAt1Meter = in.readInt();
    }

    public static final Creator<BCBeaconLoudness> CREATOR = new Creator() {
        public BCBeaconLoudness createFromParcel(Parcel in) {
            return new BCBeaconLoudness(in);
        }

        // Returns an array of the requested size with every slot null, ready for Parcel to fill.
        public BCBeaconLoudness[] newArray(int size) {
            return new BCBeaconLoudness[size];
        }
    };

}
