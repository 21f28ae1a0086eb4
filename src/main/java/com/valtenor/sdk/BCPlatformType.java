/*
 * Parcelable value holding a platform type's numeric ID, name and display name, with a nested enum
 * that maps the two known platforms to the IDs 1 and 2 and back. Equality and hash code depend
 * only on the ID, so two instances with different names but the same ID are equal.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCPlatformType implements Parcelable
{
    private int id;
    private String name;
    private String displayName;
    
    public BCPlatformType(int id)
    {
        super();
        this.id = id;
    }

    public int getPlatformTypeID()
    {
        return id;
    }

    public void setPlatformTypeID( int value )
    {
        id = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String value )
    {
        name = value;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName( String value )
    {
        displayName = value;
    }

    public enum BCPlatform
    {
        /**
         * These numbers must agree with getEnumFromInt and getIntFromEnum, which hard-code the
         * same 2 and 1 instead of reading mValue.
         */
        BC_PLATFORM_ANDROID("Android", 2),
        BC_PLATFORM_IOS("iOS", 1);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public int getValue()
        {
            return mValue;
        }

        private BCPlatform(String displayName, int value)
        {
            mDisplayName = displayName;
            mValue = value;
        }

        public static BCPlatform getEnumFromInt(int value)
        {
            if ( value == 2 )
                return BC_PLATFORM_ANDROID;

            if ( value == 1 )
                return BC_PLATFORM_IOS;

            // Any ID other than 1 or 2 yields null.
            return null;
        }
        
        public static BCPlatformType getIntFromEnum( BCPlatform type )
        {
            // The result carries only the ID, so name and display name stay null; a null or
            // unmatched argument returns null.
            if ( type == BC_PLATFORM_IOS )
                return new BCPlatformType( 1 );
            
            if ( type == BC_PLATFORM_ANDROID )
                return new BCPlatformType( 2 );
            
            return null;
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Example: ID 2 gives 31 * 1 + 2 = 33.
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        // Comparing classes means a subclass instance never equals a base instance, even with the
        // same ID.
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        BCPlatformType other = (BCPlatformType) obj;
        if ( id != other.id )
        {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Field order must match the Parcel constructor below, which reads ID, name and display
        // name in the same sequence.
        dest.writeInt( id );
        dest.writeString( name );
        dest.writeString( displayName );
    }

    private BCPlatformType( Parcel in )
    {
        id = in.readInt();
        name = in.readString();
        displayName = in.readString();
    }

    public static final Parcelable.Creator<BCPlatformType> CREATOR = new Parcelable.Creator<BCPlatformType>()
    {
        public BCPlatformType createFromParcel( Parcel in )
        {
            return new BCPlatformType( in );
        }

        public BCPlatformType[] newArray( int size )
        {
            return new BCPlatformType[size];
        }
    };
}
