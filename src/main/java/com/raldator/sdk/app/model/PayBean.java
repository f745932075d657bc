/*
 * Holds one payment option: image, name, type and half flag read from JSON, plus a selection flag
 * used only in memory. Implements Parcelable so options can pass between components; the
 * constructor and writeToParcel must read and write the four strings in the same order.
 */
package com.raldator.sdk.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Description: 充值方式
 */
public class PayBean implements Parcelable {

    private String payImg;

    private String payName;

    private String payType;

    private String payIsHalf;
    /**
     * This flag is not parceled, so an option rebuilt from a Parcel always comes back unchecked.
     */
    private boolean mChecked;

    public String getPayImg() {
        return payImg;
    }

    public void setPayImg(String payImg) {
        this.payImg = payImg;
    }

    public String getPayName() {
        return payName;
    }

    public void setPayName(String payName) {
        this.payName = payName;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * Read from and written to the JSON key ishalf; the other fields use their own names as keys.
     */
    @JSONField(name = "ishalf")
    public String getPayIsHalf() {
        return payIsHalf;
    }

    @JSONField(name = "ishalf")
    public void setPayIsHalf(String payIsHalf) {
        this.payIsHalf = payIsHalf;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public PayBean() {
    }

    /**
     * Reads strings in the order writeToParcel wrote them: image, name, type, half flag.
     */
    public PayBean(Parcel source) {
        this.payImg = source.readString();
        this.payName = source.readString();
        this.payType = source.readString();
        this.payIsHalf = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.payImg);
        dest.writeString(this.payName);
        dest.writeString(this.payType);
        dest.writeString(this.payIsHalf);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild single objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PayBean> CREATOR = new Parcelable.Creator<PayBean>() {
        @Override
        public PayBean createFromParcel(Parcel source) {
            return new PayBean(source);
        }

        @Override
        public PayBean[] newArray(int size) {
            return new PayBean[size];
        }
    };
}
