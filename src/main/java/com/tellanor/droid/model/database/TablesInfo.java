/*
 * Table and column name constants that match the CREATE statements in Database, so queries and
 * ContentValues keys stay in step with the schema.
 */
package com.tellanor.droid.model.database;

public final class TablesInfo {

    public static abstract class VaccinationTypeTable {
        public static final String TABLE_NAME = "vaccination_type";
        public static final String ID = "id";
        public static final String TYPE_NAME = "type_name";

    }

    public static abstract class VaccinationName {
        public static final String TABLE_NAME = "vaccination_name";
        public static final String ID = "id";
        /**
         * Holds the parent vaccination_type id.
         */
        public static final String VACCINATION_TYPE_ID = "fk_type_id";
        public static final String VACCINATION_NAME = "name";
    }
}
