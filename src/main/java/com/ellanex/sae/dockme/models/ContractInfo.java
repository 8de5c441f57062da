/*
 * Holds a branch id and a consent status as a REST resource that can also be passed between
 * Android components as a Parcel. Both strings start empty. writeToParcel and the Parcel
 * constructor must keep the same order, BranchId then consentStatus, or the two values swap.
 */
package com.ellanex.sae.dockme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ellanex.sae.dockme.rest.resource.AbstractRestResource;

public class ContractInfo extends AbstractRestResource implements Parcelable {
    public String BranchId;
    public String consentStatus;

    public ContractInfo() {
        this.BranchId = "";
        this.consentStatus = "";
    }

    protected ContractInfo(Parcel in) {
        BranchId = in.readString();
        consentStatus = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(BranchId);
        dest.writeString(consentStatus);
    }

    @SuppressWarnings("unused")
    public static final Creator<ContractInfo> CREATOR = new Creator<ContractInfo>() {
        @Override
        public ContractInfo createFromParcel(Parcel in) {
            return new ContractInfo(in);
        }

        @Override
        public ContractInfo[] newArray(int size) {
            return new ContractInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so no special content flags are reported.
        return 0;
    }
}
