/*
 * Holds one vaccination-name entry of a prescribed vaccination, read from JSON by Gson. Equality
 * uses the numeric id, and two comparators order entries either by time stamp or by enter date.
 */
package com.tellanor.droid.model.vaccination;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.utils.helper.DateFormatUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class RxVaccinationName implements Serializable {
    @SerializedName("id")
    public long id;
    @SerializedName("vet_id")
    public String vetId;
    @SerializedName("vaccination_name_id")
    public String vaccinationNameId;
    @SerializedName("vaccination_name")
    public String vaccinationName;
    @SerializedName("time_stamp")
    public String timeStamp;
    @SerializedName("enter_date")
    public String enterDate;
    @SerializedName("next_due_date")
    public String nextDueDate;

    /**
     * Has no JSON key and is never set inside this class.
     */
    public int positionInVaccinationList;


    @Override
    public boolean equals(Object obj) {

        return this.id == (((RxVaccinationName) obj).id);
    }

    /**
     * Casting the long id to int keeps only its low 32 bits, so different ids can share a hash
     * code; equals still tells them apart.
     */
    @Override
    public int hashCode() {
        return (int) this.id;
    }

    /**
     * Both comparators are inner, non-static classes, so creating one needs an enclosing instance,
     * as in entry.new RxVaccinationTimeStampComparator().
     */
    public class RxVaccinationTimeStampComparator implements Comparator<RxVaccinationName> {
        @Override
        public int compare(RxVaccinationName lhs, RxVaccinationName rhs) {
            // A plain String comparison, so the order follows the characters of the time stamps,
            // not parsed times.
            return lhs.timeStamp.compareTo(rhs.timeStamp);
        }
    }

    public class RxVaccinationEnterDateComparator implements Comparator<RxVaccinationName> {
        @Override
        public int compare(RxVaccinationName lhs, RxVaccinationName rhs) {
            // Parses both enter dates with the yyyy-MM-dd pattern and compares the resulting Date
            // instants.
            Date lhsEnterDate = DateFormatUtils.getCalendarInstanceFromFormatedDate("yyyy-MM-dd", lhs.enterDate).getTime();
            Date rhsEnterDate = DateFormatUtils.getCalendarInstanceFromFormatedDate("yyyy-MM-dd", rhs.enterDate).getTime();
            return lhsEnterDate.compareTo(rhsEnterDate);

        }
    }


}
