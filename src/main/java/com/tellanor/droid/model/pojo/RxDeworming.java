/*
 * Records one deworming dose given to a pet, with its enter date and next due date. Natural order
 * uses enterDate as text. Four inner comparators let callers sort instead by due date, numeric id,
 * timestamp or parsed enter date.
 */
package com.tellanor.droid.model.pojo;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.utils.helper.DateFormatUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class RxDeworming implements Serializable, Comparable<RxDeworming> {

    /**
     * Held as a long, so RxDewormingIdComparator compares ids numerically instead of as text.
     */
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String dewormingName;
    @SerializedName("deworming_id")
    public long dewormingId;
    @SerializedName("vet_id")
    public String vetId;
    @SerializedName("pet_id")
    public String petId;
    @SerializedName("pet_owner_id")
    public String petOwnerId;
    @SerializedName("enter_date")
    public String enterDate;
    @SerializedName("next_due_date")
    public String nextDueDate;
    @SerializedName("time_stamp")
    public String timeStamp;
    @SerializedName("created_on")
    public String createdOn;

    /*fields without a serialized name */
    public String recordType;
    /**
     * This field has no JSON key and starts at 0.
     */
    public int positionInDewormingList;

    @Override
    public int compareTo(@NonNull RxDeworming o) {
        // A string comparison that needs a non-null enterDate on both objects. It matches date
        // order only for fixed-width dates.
        return this.enterDate.compareTo(o.enterDate);
    }

    /**
     * An inner class, not static: creating one needs an outer instance, as in item.new
     * RxDewormingDueDateComparator().
     */
    public class RxDewormingDueDateComparator implements Comparator<RxDeworming> {
        @Override
        public int compare(RxDeworming o1, RxDeworming o2) {
            // Both nextDueDate values must be non-null. They are compared as text.
            return o1.nextDueDate.compareTo(o2.nextDueDate);
        }
    }

    public class RxDewormingIdComparator implements Comparator <RxDeworming>{

        @Override
        public int compare(RxDeworming lhs, RxDeworming rhs) {
            // Compares numerically without subtraction, so the result cannot overflow. For
            // example, ids 5 and 9 give -1, and 9 and 5 give 1.
            return lhs.id==rhs.id ? 0 : lhs.id>rhs.id ? 1 :-1;
        }
    }

    public class RxDewormingTimeStampComparator implements Comparator <RxDeworming>{

        @Override
        public int compare(RxDeworming lhs, RxDeworming rhs) {
            // A text comparison of the timeStamp strings, which must be non-null.
            return lhs.timeStamp.compareTo(rhs.timeStamp);
        }
    }

    public class RxDewormingEnterDateComparator implements Comparator <RxDeworming>{

        @Override
        public int compare(RxDeworming lhs, RxDeworming rhs) {
            // Both enter dates are parsed with the pattern "yyyy-MM-dd" and compared as Date
            // objects, not as strings.
            Date date1= DateFormatUtils.getCalendarInstanceFromFormatedDate("yyyy-MM-dd", lhs.enterDate).getTime();
            Date date2= DateFormatUtils.getCalendarInstanceFromFormatedDate("yyyy-MM-dd", rhs.enterDate).getTime();
            return date1.compareTo(date2) ;
        }
    }
}
