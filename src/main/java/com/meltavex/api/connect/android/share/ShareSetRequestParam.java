/*
 * Builds the parameters for a share request that carries a URL and a comment, and lets them travel
 * between Android components as a Parcel. The parcel holds only url and then comment, so a
 * restored instance keeps the field default for type. getParams checks the url and then packs the
 * method name, type, url and comment into a Bundle of strings.
 */
package com.meltavex.api.connect.android.share;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltavex.api.connect.android.common.RequestParam;
import com.meltavex.api.connect.android.exception.RenrenException;

public class ShareSetRequestParam extends RequestParam implements Parcelable {

    /**
     * Constants.
     */
    private static final String METHOD = "share.share";

    private String url;
    /**
     * Sent as the string "6" by getParams; nothing in this class changes it.
     */
    private int type = 6;
    private String comment = "";

    public ShareSetRequestParam(String url, String comment) {
        this.url = url;
        this.comment = comment;
    }

    /**
     * Reads in the same order writeToParcel writes (url, then comment); changing one order without
     * the other swaps the two values.
     */
    public ShareSetRequestParam(Parcel in) {
        url = in.readString();
        comment = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.comment);
    }

    /**
     * @return Parameter bundle.
     * @throws RenrenException
     */
    @Override
    public Bundle getParams() throws RenrenException {
        // Rejects a null or empty url before anything is built; comment is not checked and may be
        // put into the Bundle as null.
        if (this.url == null || 0 == this.url.length()) {
            throw new RenrenException(-1, "Cannot send null url.", "Cannot send null url.");
        }

        Bundle params = new Bundle();
        params.putString("method", METHOD);
        // Every Bundle value here is a string, so the int is converted, e.g. 6 becomes "6".
        params.putString("type", String.valueOf(this.type));
        params.putString("url", this.url);
        params.putString("comment", this.comment);

        return params;
    }

    public static final Parcelable.Creator<ShareSetRequestParam> CREATOR =
            new Parcelable.Creator<ShareSetRequestParam>() {
        public ShareSetRequestParam createFromParcel(Parcel in) {
            return new ShareSetRequestParam(in);
        }

        public ShareSetRequestParam[] newArray(int size) {
            return new ShareSetRequestParam[size];
        }
    };
}
