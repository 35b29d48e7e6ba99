// Stand-in for the PayUmoney billing SDK (com.payumoney): the transaction result; this build has no payment service, so none is ever SUCCESSFUL.
package com.payumoney.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a status and the raw response text, and passes through a Parcel as the status name
 * followed by that text.
 */
public class TransactionResponse implements Parcelable {
    public enum TransactionStatus { SUCCESSFUL, FAILED, CANCELLED }

    private final TransactionStatus status;
    private final String payuResponse;

    public TransactionResponse(TransactionStatus status, String payuResponse) {
        this.status = status == TransactionStatus.SUCCESSFUL ? TransactionStatus.FAILED : status;
        this.payuResponse = payuResponse;
    }

    public TransactionStatus getTransactionStatus() {
        return status;
    }

    public String getPayuResponse() {
        return payuResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
        dest.writeString(payuResponse);
    }

    public static final Creator<TransactionResponse> CREATOR = new Creator<TransactionResponse>() {
        @Override
        public TransactionResponse createFromParcel(Parcel in) {
            return new TransactionResponse(TransactionStatus.valueOf(in.readString()), in.readString());
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            return new TransactionResponse[size];
        }
    };
}
