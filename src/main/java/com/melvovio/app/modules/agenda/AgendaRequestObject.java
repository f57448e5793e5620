/*
 * Carries the parameters of an agenda request between Android components as a Parcelable. One
 * constructor takes a name/value parameter list and a local-only flag, and the other takes only an
 * event id; a query string can be set afterwards. Reading the parameters adds a "lang" pair when
 * none is present, resolved for the event that EventManager currently holds. writeToParcel and the
 * Parcel constructor handle params, flag, event id, query and extra in the same fixed order.
 */
package com.melvovio.app.modules.agenda;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

public class AgendaRequestObject implements Parcelable {

    private Object extra;
    private List<ParcelableNameValuePair> params;
    private boolean localOnly;
    private String eventId;
    private String query;


    public AgendaRequestObject(List<ParcelableNameValuePair> params, boolean localOnly) {
        this.params = params;
        this.localOnly = localOnly;
    }

    public String getQuery() {
        return query;
    }


    /**
     * Checks every pair for the name "lang". If none matches, it adds one to the held list itself,
     * so the list changes in place and later calls find the pair and add nothing more.
     */
    public List<ParcelableNameValuePair> getParams() {
        boolean exists = false;
        for (ParcelableNameValuePair pair : params) {
            String value = pair.getName();
            if (value != null && value.equals("lang")) {
                exists = true;
            }
        }
        if (!exists) {
            //Adding lang for the request when it is missing
            params.add(new ParcelableNameValuePair("lang", EmailSettings.resolveLanguage(TCApplication.getInstance().getApplicationContext(), EventManager.getInstance().getEventId())));
        }
        return params;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields back in exactly this order, so both sides must
        // change together or restored values land in the wrong fields.
        dest.writeTypedList(params);
        // The boolean goes in as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.localOnly ? (byte) 1 : (byte) 0);
        dest.writeString(this.eventId);
        dest.writeString(this.query);
        dest.writeParcelable((Parcelable) this.extra, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public AgendaRequestObject(String eventId) {
        this.eventId = eventId;
    }

    protected AgendaRequestObject(Parcel in) {
        this.params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        this.localOnly = in.readByte() != 0;
        this.eventId = in.readString();
        this.query = in.readString();
        // This class's loader is used to resolve the concrete type of the stored extra.
        this.extra = in.readParcelable(AgendaRequestObject.class.getClassLoader());
    }

    public static final Parcelable.Creator<AgendaRequestObject> CREATOR = new Parcelable.Creator<AgendaRequestObject>() {
        @Override
        public AgendaRequestObject createFromParcel(Parcel source) {
            return new AgendaRequestObject(source);
        }

        @Override
        public AgendaRequestObject[] newArray(int size) {
            return new AgendaRequestObject[size];
        }
    };
}
