package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a question operation works on: either the fields of a server request, or an SQL query on
 * the app's database.
 */
public class QuestionRequestObject implements Parcelable {

    private final List<ParcelableNameValuePair> nameValuePairs;
    /** True when the fields carry the user's login and hash (an answer). */
    private final boolean signed;
    private final String query;

    public QuestionRequestObject(List<ParcelableNameValuePair> nameValuePairs, boolean signed) {
        this.nameValuePairs = nameValuePairs;
        this.signed = signed;
        this.query = null;
    }

    public QuestionRequestObject(String query) {
        this.nameValuePairs = new ArrayList<>();
        this.signed = false;
        this.query = query;
    }

    protected QuestionRequestObject(Parcel in) {
        nameValuePairs = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        signed = in.readByte() != 0;
        query = in.readString();
    }

    public String getQuery() {
        return query;
    }

    /** The fields by name, as the server client sends them. */
    public Map<String, String> toMap() {
        Map<String, String> params = new HashMap<>();
        for (ParcelableNameValuePair pair : nameValuePairs)
            params.put(pair.getName(), pair.getValue());
        return params;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(nameValuePairs);
        dest.writeByte((byte) (signed ? 1 : 0));
        dest.writeString(query);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            return new QuestionRequestObject(in);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
