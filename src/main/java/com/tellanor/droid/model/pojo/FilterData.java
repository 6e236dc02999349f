/*
 * Holds filter choices in memory: a list of type strings and a from/to date range kept as strings.
 */
package com.tellanor.droid.model.pojo;

import java.util.ArrayList;

public class FilterData
{
    public ArrayList<String> type;
    public String fromDate,toDate;
}
