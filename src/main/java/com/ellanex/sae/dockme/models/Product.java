/*
 * Describes one product record: serial numbers, hardware and firmware strings, brand, customer
 * code, a GPS-hiding flag and a nested ContractInfo. It declares both Serializable and Parcelable.
 * The Parcel path writes the fourteen strings first, then the flag as one byte, then the contract.
 */
package com.ellanex.sae.dockme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ellanex.sae.dockme.rest.resource.AbstractRestResource;

import java.io.Serializable;

public class Product extends AbstractRestResource implements Parcelable, Serializable {
    public String _id;
    public String Model;
    public String Manufactured;
    public String Factory;
    public String ICSSerial;
    public String ICSHardware;
    public String WCSerial;
    public String PCSerial;
    public String PCFW;
    public String WP85Serial;
    public String Extensions;
    public String Comments;
    public String BrandId;
    public ContractInfo Contract;
    public String customerCode;
    public Boolean hideGPSPosition;

    /**
     * Every string starts empty, hideGPSPosition true and Contract a fresh ContractInfo, so a new
     * Product has no null fields.
     */
    public Product() {
        this._id = "";
        this.Model = "";
        this.Manufactured = "";
        this.Factory = "";
        this.ICSSerial = "";
        this.ICSHardware = "";
        this.WCSerial = "";
        this.PCSerial = "";
        this.PCFW = "";
        this.WP85Serial = "";
        this.Extensions = "";
        this.Comments = "";
        this.BrandId = "";
        this.customerCode = "";
        this.hideGPSPosition = true;
        this.Contract = new ContractInfo();
    }

    /**
     * Reads in exactly the order writeToParcel writes, which differs from the declaration order;
     * changing one side without the other shifts every later field.
     */
    protected Product(Parcel in) {
        _id = in.readString();
        ICSSerial = in.readString();
        WCSerial = in.readString();
        PCSerial = in.readString();
        WP85Serial = in.readString();
        BrandId = in.readString();
        Model = in.readString();
        Manufactured = in.readString();
        Factory = in.readString();
        ICSHardware = in.readString();
        PCFW = in.readString();
        Extensions = in.readString();
        Comments = in.readString();
        customerCode = in.readString();
        // The flag travels as a single byte, and any nonzero value reads back as true.
        hideGPSPosition = in.readByte() != 0;
        Contract = in.readParcelable(ContractInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(ICSSerial);
        dest.writeString(WCSerial);
        dest.writeString(PCSerial);
        dest.writeString(WP85Serial);
        dest.writeString(BrandId);
        dest.writeString(Model);
        dest.writeString(Manufactured);
        dest.writeString(Factory);
        dest.writeString(ICSHardware);
        dest.writeString(PCFW);
        dest.writeString(Extensions);
        dest.writeString(Comments);
        dest.writeString(customerCode);
        dest.writeByte((byte) (hideGPSPosition ? 1 : 0));
        // writeParcelable puts the contract's class name ahead of its fields, which is what
        // readParcelable above relies on to rebuild it with ContractInfo's class loader.
        dest.writeParcelable(Contract, flags);
    }

    @SuppressWarnings("unused")
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
