package com.netease.util.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model base for records that carry the standard _id and _count columns, filled from a Cursor, a
 * JSONObject or a Parcel. Each reader sets only the fields its source provides and leaves the
 * others at their current values. The parcel layout is _id as a long, then _count as an int.
 */
public class BaseColumnInfo extends BaseInfo implements BaseColumns {
    
    /**
     * -1 means no source read so far supplied this value.
     */
    public long _id = -1;
    
    public int _count = -1;
    
    public void readFromCursor(Cursor c) {
        // getColumnIndex returns -1 for a column missing from the cursor's projection, so an
        // absent column leaves the field unchanged.
        int i = c.getColumnIndex(_ID);
        if (i != -1)
            _id = c.getLong(i);
        
        i = c.getColumnIndex(_COUNT);
        if (i != -1)
            _count = c.getInt(i);
    }
    
    /**
     * Returns an empty ContentValues; subclasses add their own columns.
     */
    public ContentValues generateContentValues() {
        return new ContentValues();
    }
    
    public void readFromJSONObject(JSONObject json) throws JSONException {
        super.readFromJSONObject(json);
        // A null json leaves both fields unchanged.
        if (json == null)
            return;
        
        if (json.has(_ID))
            _id = json.getLong(_ID);
        
        if (json.has(_COUNT))
            _count = json.getInt(_COUNT);
    }
    
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // Must match writeToParcel: the long _id first, then the int _count.
        _id = source.readLong();
        _count = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeInt(_count);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<BaseColumnInfo> CREATOR = new Parcelable.Creator<BaseColumnInfo>() {  
        public BaseColumnInfo createFromParcel(Parcel in) {
            BaseColumnInfo info = new BaseColumnInfo();  
            info.readFromParcel(in);
            return info;
        }  
  
        public BaseColumnInfo[] newArray(int size) {
            return new BaseColumnInfo[size];
        }  
    };

}
