/*
 * Writes and reads the vaccination catalogue through the shared Database handle. A caller must
 * open the connection first, with openConnection or checkDbConnection, because every other method
 * uses sqDB directly. makeVaccinationEntries replaces the whole catalogue, writing each type and
 * then its vaccinations inside one transaction. getVaccinationTypes rebuilds the nested
 * type-to-vaccination lists from a join.
 */
package com.tellanor.droid.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tellanor.droid.model.database.TablesInfo.VaccinationName;
import com.tellanor.droid.model.database.TablesInfo.VaccinationTypeTable;
import com.tellanor.droid.model.vaccination.Vaccination;
import com.tellanor.droid.model.vaccination.VaccinationType;

import java.util.ArrayList;

public class VaccinationImple {
    private final String TAG = VaccinationImple.class.getSimpleName();
    private SQLiteDatabase sqDB = null;
    private Context mContext = null;
    private Database mDb = null;

    public VaccinationImple(Context context) {
        mContext = context;
        mDb = Database.getInstance(context);
    }

    public void openConnection() {
        sqDB = mDb.open();
    }

    public void closeConnection() {
        mDb.close();
    }

    /**
     * Reopens only when the shared singleton has no handle, for example after another user called
     * close().
     */
    public void checkDbConnection() {
        if (!mDb.isConnectionOpen()) {
            openConnection();
        }
    }

    public void makeVaccinationEntries(ArrayList<VaccinationType> vaccinationTypeArrayList) {
       deleteTable(VaccinationTypeTable.TABLE_NAME);
       // One transaction makes the many single-row inserts commit together. If anything throws
       // before setTransactionSuccessful, endTransaction rolls back every insert.
       sqDB.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            for (VaccinationType vaccinationType : vaccinationTypeArrayList) {
                insertSingleVaccinationType(vaccinationType);
            }
            sqDB.setTransactionSuccessful();
        } finally {
            sqDB.endTransaction();
        }
    }

    public void insertSingleVaccinationType(VaccinationType vaccinationType) {
        // Exceptions are logged and swallowed so one bad type does not abort the batch. insert
        // itself reports a duplicate id by returning -1 rather than throwing.
        try {
            ContentValues cv = new ContentValues();
            cv.put(VaccinationTypeTable.ID, vaccinationType.typeId);
            cv.put(VaccinationTypeTable.TYPE_NAME, vaccinationType.typeName);
            sqDB.insert(VaccinationTypeTable.TABLE_NAME, null, cv);
            // The type row is written first so that each child's fk_type_id points at an existing
            // row while foreign keys are enforced.
            insertVaccinationOfParticularType(vaccinationType);
            cv.clear();
        } catch (Exception exp) {
            Log.e(TAG,exp.toString());
        }
    }

    public void insertVaccinationOfParticularType(VaccinationType vaccinationType) {
        for(int i=0;i<vaccinationType.vaccinationList.size();i++){
            Vaccination vaccination = vaccinationType.vaccinationList.get(i);
            ContentValues cv = new ContentValues();
            cv.put(VaccinationName.ID, vaccination.id);
            cv.put(VaccinationName.VACCINATION_NAME, vaccination.name);
            cv.put(VaccinationName.VACCINATION_TYPE_ID, vaccinationType.typeId);
            sqDB.insert(VaccinationName.TABLE_NAME, null, cv);
            cv.clear();
        }
    }


    public ArrayList<VaccinationType> getVaccinationTypes() {
        // The inner join leaves out any type that has no vaccinations.
        String sqlQuery = "select vt.id, vt.type_name , vc.id, vc.name from vaccination_type as vt INNER JOIN vaccination_name as vc" +
                "  ON vt.id=vc.fk_type_id ORDER BY vt.id";
        Log.d(TAG, sqlQuery);
        Cursor cursor = sqDB.rawQuery(sqlQuery, null);

        VaccinationType vaccinationType;
        ArrayList<VaccinationType> vaccinationTypes = new ArrayList<>();
        ArrayList<Vaccination> vaccinations;
        Vaccination vaccination;

        while (cursor.moveToNext()) {
            vaccinationType = new VaccinationType();
            vaccinationType.typeId = String.valueOf(cursor.getInt(0));
            vaccinationType.typeName = cursor.getString(1);

            //check if the typeId  already  exists
            int index = vaccinationTypes.indexOf(vaccinationType);
            // indexOf relies on VaccinationType.equals to find an entry already built for this
            // type. For rows (1,A,10,x) and (1,A,11,y), a match puts both vaccinations into one
            // list under type 1.
            if (index != -1) {
                vaccinationType = vaccinationTypes.get(index);
                vaccinations = vaccinationType.vaccinationList;
            } else {
                vaccinations = null;
            }

            if (vaccinations == null) {
                vaccinations = new ArrayList<>();
            }
            vaccination = new Vaccination();
            vaccination.id = String.valueOf(cursor.getInt(2));
            // String.valueOf turns a NULL name into the text "null".
            vaccination.name = String.valueOf(cursor.getString(3));
            vaccinations.add(vaccination);
            vaccinationType.vaccinationList = vaccinations;

            if (index != -1) {
                vaccinationTypes.set(index, vaccinationType);
            } else {
                vaccinationTypes.add(vaccinationType);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return  vaccinationTypes;
    }

    public void deleteTable(String tableName) {
        // The table name is concatenated rather than bound, so only the constant names from
        // TablesInfo should be passed.
        String sqlRawQuery = "delete from " + tableName;
        sqDB.execSQL(sqlRawQuery);
    }

}
