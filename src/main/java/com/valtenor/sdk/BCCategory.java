/*
 * A category record that adds a name, a type code and custom values to the id and team id held in
 * BCCategoryApi, and can be written to and read from Android Parcels. Equality and hash code use
 * only the id, so two categories with the same id are equal whatever their other fields hold. The
 * nested enum maps between category types and the integer codes stored in categoryTypeID, and
 * getCategoryType and setCategoryType convert through it.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCategory extends BCCategoryApi implements Parcelable {

    /**
     * Written and read as a typed array through BCCustomValue.CREATOR, so element order is kept
     * across a parcel.
     */
    protected BCCustomValue[] customValues;
    private String name;
    private int categoryTypeID;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getCategoryTypeID() {
        return categoryTypeID;
    }

    public void setCategoryTypeID(int value) {
        categoryTypeID = value;
    }

    public BCCustomValue[] getCustomValues() {
        return customValues;
    }

    public void setCustomValues(BCCustomValue[] value) {
        customValues = value;
    }

    public static final Creator<BCCategory> CREATOR = new Creator<BCCategory>() {
        @Override
        public BCCategory createFromParcel(Parcel in) {
            return new BCCategory(in);
        }

        @Override
        public BCCategory[] newArray(int size) {
            return new BCCategory[size];
        }
    };

    public BCCategory() {

    }

    /**
     * A code with no matching type, such as 7, comes back as BC_CATEGORY_TYPE_UNKNOWN.
     */
    public BCCategoryType getCategoryType() {
        return BCCategoryType.getCategoryTypeFromApiInt(categoryTypeID);
    }

    /**
     * A null type matches no branch in the converter, so it is stored as 0, the unknown code.
     */
    public void setCategoryType(BCCategoryType value) {
        setCategoryTypeID(BCCategoryType.getApiIntFromCategoryType(value));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        BCCategory rhs = (BCCategory) obj;
        // Two null ids count as equal, so two categories without ids compare equal.
        if (this.id == null) {
            if (rhs.id != null) {
                return false;
            }
        }
        else if (!this.id.equals(rhs.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Matches equals by using only the id: a null id hashes to 31, and any other id to its
        // string hash plus 31.
        result = ((this.id == null) ? 0 : this.id.hashCode()) + 31;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.teamID);
        dest.writeInt(this.categoryTypeID);
        dest.writeTypedArray(customValues, flags);
    }

    /**
     * Reads id, name, team id, type code and custom values in the order writeToParcel wrote them.
     */
    private BCCategory(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.teamID = in.readString();
        this.categoryTypeID = in.readInt();
        this.customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }

    /**
     * Each constant holds a display name, a sort order and an API code. The order runs opposite to
     * the API code, so Team sorts first (order 0) and Unknown last (order 2).
     */
    public enum BCCategoryType {

        BC_CATEGORY_TYPE_UNKNOWN("Unknown", 2, 0),
        BC_CATEGORY_TYPE_VALTENOR("Valtenor", 1, 1),
        BC_CATEGORY_TYPE_TEAM("Team", 0, 2);

        private String mDisplayName;
        private int    mOrder;
        private int    mAPIInt;

        BCCategoryType(String displayName, int order, int apiInt) {
            this.mDisplayName = displayName;
            this.mOrder = order;
            this.mAPIInt = apiInt;
        }

        public final String getDisplayName() {
            return mDisplayName;
        }

        public final int getOrder() {
            return mOrder;
        }

        public final int getApiInt() {
            return mAPIInt;
        }

        public static BCCategoryType getCategoryTypeFromApiInt(int number) {
            BCCategoryType type = BC_CATEGORY_TYPE_UNKNOWN;
            // Codes without a case keep the unknown default set above.
            switch (number) {
                case 0:
                    type = BC_CATEGORY_TYPE_UNKNOWN;
                    break;
                case 1:
                    type = BC_CATEGORY_TYPE_VALTENOR;
                    break;
                case 2:
                    type = BC_CATEGORY_TYPE_TEAM;
                    break;
            }
            return type;
        }

        public static int getApiIntFromCategoryType(BCCategoryType category) {
            int type = 0;
            if (category == BC_CATEGORY_TYPE_UNKNOWN) {
                type = 0;
            }
            else if (category == BC_CATEGORY_TYPE_VALTENOR) {
                type = 1;
            }
            else if (category == BC_CATEGORY_TYPE_TEAM) {
                type = 2;
            }
            return type;
        }
    }
}
