/*
 * Holds one history log entry as seven strings plus a map of extra fields, and can be written to
 * an Android Parcel or through Java serialization. writeToParcel and the protected constructor
 * form a pair: one writes the seven strings in a fixed order, the other reads them back in that
 * order. CREATOR calls the constructor when a Parcel is turned back into an object. After that,
 * the setters let callers change any value.
 */
package com.pelmebex.badgermap.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

public class HistoryDetails implements Parcelable, Serializable {

    String id, crm_id, customer, log_datetime, type, comments, created_by;
    /**
     * Not written to the Parcel, so an object rebuilt from one holds a new empty map here. Java
     * serialization does include it, and a value that is not itself serializable then fails with
     * NotSerializableException.
     */
    HashMap<String, Object> extra_fields = new HashMap<>();

    /**
     * Reads must match writeToParcel field for field; reading comments before type, for example,
     * would swap those two values without any error.
     */
    protected HistoryDetails(Parcel in) {
        id = in.readString();
        crm_id = in.readString();
        customer = in.readString();
        log_datetime = in.readString();
        type = in.readString();
        comments = in.readString();
        created_by = in.readString();
    }

    public HashMap<String, Object> getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(HashMap<String, Object> extra_fields) {
        this.extra_fields = extra_fields;
    }

    /**
     * Android looks up this static field by the name CREATOR when reading a Parcel; newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<HistoryDetails> CREATOR = new Creator<HistoryDetails>() {
        @Override
        public HistoryDetails createFromParcel(Parcel in) {
            return new HistoryDetails(in);
        }

        @Override
        public HistoryDetails[] newArray(int size) {
            return new HistoryDetails[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCrm_id() {
        return crm_id;
    }

    public void setCrm_id(String crm_id) {
        this.crm_id = crm_id;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getLog_datetime() {
        return log_datetime;
    }

    public void setLog_datetime(String log_datetime) {
        this.log_datetime = log_datetime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means writing it here and reading it in the constructor at the same
        // position.
        dest.writeString(id);
        dest.writeString(crm_id);
        dest.writeString(customer);
        dest.writeString(log_datetime);
        dest.writeString(type);
        dest.writeString(comments);
        dest.writeString(created_by);
    }


}
