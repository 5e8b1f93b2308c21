package com.netease.util.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable model base whose JSON and parcel hooks are all empty, so subclasses override them to
 * add fields. CREATOR builds a plain BaseInfo and fills it through readFromParcel; a subclass
 * needs its own CREATOR to come back as its own type, as BaseColumnInfo has.
 */
public class BaseInfo implements Parcelable {
    
    public static final Parcelable.Creator<BaseInfo> CREATOR =
        new Parcelable.Creator<BaseInfo>() {  
        public BaseInfo createFromParcel(Parcel in) {
            BaseInfo info = new BaseInfo();  
            info.readFromParcel(in);
            return info;
        }  
  
        public BaseInfo[] newArray(int size) {
            return new BaseInfo[size];
        }  
    };
    
    public void readFromJSONObject(JSONObject json) throws JSONException {
    }
    
    public void readFromParcel(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
    
}
