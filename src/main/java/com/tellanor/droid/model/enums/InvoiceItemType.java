/*
 * Invoice item kinds, each carrying the lowercase string that getType returns.
 */
package com.tellanor.droid.model.enums;

public enum InvoiceItemType {
    medicine("medicine"),
    other("other");

    private String type;
    InvoiceItemType(String type){
        this.type = type;
    }
    public String getType(){
        return type;
    }
}
