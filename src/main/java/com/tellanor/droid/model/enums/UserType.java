package com.tellanor.droid.model.enums;

/**
 * The wire value of each type is what getType() returns, e.g. petOwner is "pet_owner"; it is sent
 * as the user_type form field and compared with created_by values.
 */
public enum UserType {

    vet("vet"),
    petOwner("pet_owner"),
    admin("admin");

    private String mType;

    UserType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
