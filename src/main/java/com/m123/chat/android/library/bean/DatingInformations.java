package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Dating informations (sex and type); a value of 0 in a parcel stands for null
 */
public class DatingInformations implements android.os.Parcelable, Cloneable
{
    // integer
    private Integer sex   = null;
    /**
     * Both fields may be null. writeToParcel and the parcel constructor must handle them in the
     * same order, sex then type.
     */
    private Integer type  = null;


    /**
     * Constructor
     */
    public DatingInformations()
    {
    }


    /**
     * Constructor called on parcelization
     */
    private DatingInformations(Parcel in)
    {
        // sex
        if ((this.sex = in.readInt()) == 0)
        {
            // 0 is the marker for null, so a sex or type of 0 reads back as null after parcelling.
            this.sex = null;
        }
        // type
        if ((this.type = in.readInt()) == 0)
        {
            this.type = null;
        }
    }


    /**
     * Describe content (not used)
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    /**
     * Write parcel object
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // sex
        if (this.sex == null)
        {
            // Writing 0 for null keeps exactly one int per field, so the reader's two readInt
            // calls stay aligned.
            out.writeInt(0);
        }
        else
        {
            out.writeInt(this.sex);
        }
        // type
        if (this.type == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(this.type);
        }
    }


    /**
     * Public parcel creator
     */
    public static final Parcelable.Creator<DatingInformations> CREATOR = new Parcelable.Creator<DatingInformations>()
    {
        @Override
        public DatingInformations createFromParcel(Parcel in)
        {
            return new DatingInformations(in);
        }


        @Override
        public DatingInformations[] newArray(int size)
        {
            return new DatingInformations[size];
        }
    };


    /**
     * Clone object
     */
    @Override
    public Object clone()
    {
        Object clonedObject = null;
        try
        {
            // A field copy is enough because Integer is immutable. The class implements Cloneable,
            // so the exception does not occur and null is not returned in practice.
            clonedObject = super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // should not occur
            e.printStackTrace(System.err);
        }
        return clonedObject;
    }


    /**
     * Getter for the type attribute
     *
     * @return The type attribute
     */
    public Integer getType()
    {
        return this.type;
    }


    /**
     * Setter for the type attribute
     *
     * @param type The new type attribute
     */
    public void setType(Integer type)
    {
        this.type = type;
    }


    /**
     * Getter for the sex attribute
     *
     * @return The sex attribute
     */
    public Integer getSex()
    {
        return this.sex;
    }


    /**
     * Setter for the sex attribute
     *
     * @param sex The new sex attribute
     */
    public void setSex(Integer sex)
    {
        this.sex = sex;
    }



    /************************************************************************
     * Test & Debug methods
     ************************************************************************/


    @Override
    public String toString()
    {
        // super.toString() adds the class name and hash code, followed directly by "sex" with no
        // separator.
        return "DatingInformations[" + super.toString() + "sex =" + this.sex + ", type =" + this.type + "]";
    }
}
