/*
 * Carries a question operation id and its QuestionRequestObject between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order, and CREATOR
 * rebuilds the object through that constructor.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A question operation for QuestionLoader: its id (such as 10001, send a question) and its
 * request.
 */
public class AsyncInputOperations implements Parcelable {

    private final int operation;
    private final QuestionRequestObject request;

    public AsyncInputOperations(int operation, QuestionRequestObject request) {
        this.operation = operation;
        this.request = request;
    }

    /**
     * Reads the fields in the order writeToParcel writes them (int, then request). Changing one
     * side without the other scrambles the data.
     */
    protected AsyncInputOperations(Parcel in) {
        operation = in.readInt();
        // The class loader of QuestionRequestObject lets readParcelable find that class's CREATOR.
        request = in.readParcelable(QuestionRequestObject.class.getClassLoader());
    }

    public int getOperation() {
        return operation;
    }

    public QuestionRequestObject getRequest() {
        return request;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(operation);
        dest.writeParcelable(request, flags);
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no content flags are set.
        return 0;
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations(in);
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
