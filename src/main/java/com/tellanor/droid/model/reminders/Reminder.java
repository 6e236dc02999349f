/*
 * Pairs a display name with a list of reminders; the list is typed as Object, so callers must cast
 * each element.
 */
package com.tellanor.droid.model.reminders;

import java.util.ArrayList;

public class Reminder {
    public String reminderTypeName;
    public ArrayList<Object> reminderList;

    public Reminder(String reminderName, ArrayList<Object> reminderList) {
        this.reminderTypeName = reminderName;
        this.reminderList = reminderList;
    }
}
