/*
 * Persists status updates and their customer reference numbers in two SQLite tables of
 * statusUpdate.db. A reference row links to its status update through statusUpdateId, which holds
 * that update's _id. addStatusUpdate inserts the update, reads back the newest _id and inserts
 * each reference under it. updateStatusUpdate rewrites the editable columns of the rows matched by
 * freight bill number, status update code and stop sequence, then replaces the references under
 * the object's id. Reads go through getStatusUpdateFields and setStatusUpdateObject, which build
 * one StatusUpdateFields per row and attach its references with a second query. Every write method
 * closes the database before returning, so the next call reopens it.
 */
package com.evvelio.evvelioDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evvelio.landstarhqapi.CustomerReferenceNumber;
import com.evvelio.landstarhqapi.StatusUpdateFields;

import java.util.ArrayList;
import java.util.List;

/**
 * StatusUpdateDatabaseHelper class
 *
 * This helper class is used to manage the status update database for the sqlite.
 *
 */
public class StatusUpdateDatabaseHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    /**
     * A separate file from locations.db, with its own DATABASE_VERSION counter.
     */
    public static final String DATABASE_NAME = "statusUpdate.db";

    /**
     * Every column except _id and isSubmitted is TEXT, so counts, weights and timestamps are kept
     * as the strings the StatusUpdateFields getters return. The three customer resource groups are
     * fixed numbered columns, so one row holds at most three.
     */
    private static final String SQL_CREATE_STATUS_UPDATE_ENTRIES =
            "CREATE TABLE statusUpdateTable (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "freightBillNumber" + " TEXT," +
                    "statusUpdateCode" + " TEXT," +
                    "stopSequence" + " TEXT," +
                    "scheduleDepartureTimestamp" + " TEXT," +
                    "etaStopSequence" + " TEXT," +
                    "etaTimestamp" + " TEXT," +
                    "enteredComment" + " TEXT," +
                    "statusUpdateTimestamp" + " TEXT," +
                    "lateReasonCode" + " TEXT," +
                    "exceptionCode" + " TEXT," +
                    "signedFor" + " TEXT," +
                    "stopPieces" + " TEXT," +
                    "stopWeight" + " TEXT, " +
                    "customerResource1" + " TEXT," +
                    "customerResourcePercentFull1" + " TEXT," +
                    "customerResourcePieces1" + " TEXT," +
                    "customerResource2" + " TEXT," +
                    "customerResourcePercentFull2" + " TEXT," +
                    "customerResourcePieces2" + " TEXT," +
                    "customerResource3" + " TEXT," +
                    "customerResourcePercentFull3" + " TEXT," +
                    "customerResourcePieces3" + " TEXT," +
                    "isSubmitted" + " INTEGER" +
                    " )";

    /**
     * statusUpdateId holds the _id of the owning statusUpdateTable row. No foreign key is
     * declared, so removing a status update does not remove its references unless
     * deleteReferencesById is called.
     */
    private static final String SQL_CREATE_REFERENCE_ENTRIES =
            "CREATE TABLE statusUpdateReferencesTable (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "referenceType" + " TEXT," +
                    "sequence" + " TEXT," +
                    "stopNumber" + " TEXT," +
                    "referenceValue" + " TEXT," +
                    "statusUpdateId" + " INTEGER" +
                    " )";

    /**
     * Drops only the status update table; onUpgrade drops the references table with a separate
     * statement.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS statusUpdateTable";

    /**
     * Opens statusUpdate.db at DATABASE_VERSION. The tables are created or rebuilt on the first
     * getWritableDatabase call, not here.
     */
    public StatusUpdateDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Inverse of parseInteger for the isSubmitted column: 1 gives true, and any other value gives
     * false.
     */
    public Boolean parseBoolean(int val){
        return val == 1;
    }

    /**
     * Unboxes the Boolean for the comparison, so passing null throws NullPointerException.
     */
    public int parseInteger(Boolean val){
        return val == true ? 1 : 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together when statusUpdate.db does not exist, and again from
        // onUpgrade after both are dropped.
        db.execSQL(SQL_CREATE_STATUS_UPDATE_ENTRIES);
        db.execSQL(SQL_CREATE_REFERENCE_ENTRIES);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables must be gone before onCreate, because its CREATE TABLE statements have no IF
        // NOT EXISTS and would fail if either table remained.
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL("DROP TABLE IF EXISTS statusUpdateReferencesTable");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overrides the SQLiteOpenHelper default, which throws on a downgrade, so a lower version
        // wipes and rebuilds both tables instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Adds the status update object that is submitted to the database.
     *
     * @param statusUpdateFields          StatusUpdateFields object
     */
    public void addStatusUpdate (StatusUpdateFields statusUpdateFields) {
        // _id is not supplied, so SQLite assigns it; the references are linked after the insert
        // using that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("freightBillNumber", statusUpdateFields.getFreightBillNumber());
        values.put("statusUpdateCode", statusUpdateFields.getStatusUpdateCode());
        values.put("stopSequence", statusUpdateFields.getStopSequence());
        values.put("scheduleDepartureTimestamp", statusUpdateFields.getScheduleDepartureTimestamp());
        values.put("etaStopSequence", statusUpdateFields.getEtaStopSequence());
        values.put("etaTimestamp", statusUpdateFields.getEtaTimestamp());
        values.put("enteredComment", statusUpdateFields.getEnteredComment());
        values.put("statusUpdateTimestamp", statusUpdateFields.getStatusUpdateTimestamp());
        values.put("lateReasonCode", statusUpdateFields.getLateReasonCode());
        values.put("exceptionCode", statusUpdateFields.getExceptionCode());
        values.put("signedFor", statusUpdateFields.getSignedFor());
        values.put("stopPieces", statusUpdateFields.getStopPieces());
        values.put("stopWeight", statusUpdateFields.getStopWeight());
        values.put("customerResource1", statusUpdateFields.getCustomerResource1());
        values.put("customerResourcePercentFull1", statusUpdateFields.getCustomerResourcePercentFull1());
        values.put("customerResourcePieces1", statusUpdateFields.getCustomerResourcePieces1());
        values.put("customerResource2", statusUpdateFields.getCustomerResource2());
        values.put("customerResourcePercentFull2", statusUpdateFields.getCustomerResourcePercentFull2());
        values.put("customerResourcePieces2", statusUpdateFields.getCustomerResourcePieces2());
        values.put("customerResource3", statusUpdateFields.getCustomerResource3());
        values.put("customerResourcePercentFull3", statusUpdateFields.getCustomerResourcePercentFull3());
        values.put("customerResourcePieces3", statusUpdateFields.getCustomerResourcePieces3());
        values.put("isSubmitted", parseInteger(statusUpdateFields.isSubmitted()));

        // The rowid returned by insert is not used; the link id is read back later through
        // getLastRecordId.
        db.insert("statusUpdateTable", null, values);

        // The database is closed before getLastRecordId and addReferences run, and each of them
        // reopens it.
        db.close();

        //Get Last Record Id to be able to use it for the Status Update Id on the customerReferences table
        Log.d("lastRecordID", String.valueOf(getLastRecordId()));
        Log.e("getReferences()", String.valueOf(statusUpdateFields.getReferences()));
        // getLastRecordId runs a full-table query once per reference. With no status update
        // inserted between the calls, each call yields the same _id. An update with an empty
        // references list stores no reference rows.
        for(int i = 0; i < statusUpdateFields.getReferences().toArray().length; i++){
            addReferences(statusUpdateFields.getReferences().get(i), getLastRecordId());
        }
    }

    /**
     * Adds the reference that was attached together with the status update.
     *
     * @param references          CustomerReferenceNumber object
     * @param id          statusUpdate Id
     */
    public void addReferences (CustomerReferenceNumber references, int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("referenceType", references.getReferenceType());
        values.put("sequence", references.getSequence());
        values.put("stopNumber", references.getStopNumber());
        values.put("referenceValue", references.getValue());
        // id must be the _id of the owning status update row, because
        // getReferencesByStatusUpdateId and deleteReferencesById look references up by this value.
        values.put("statusUpdateId", id);

        // There is no duplicate check, so adding the same reference twice stores two rows.
        db.insert("statusUpdateReferencesTable", null, values);

        db.close();
    }

    /**
     * Updates the status update object that is submitted to the database.
     *
     * @param statusUpdateFields          StatusUpdateFields object
     */
    public void updateStatusUpdate (StatusUpdateFields statusUpdateFields) {
        // freightBillNumber, statusUpdateCode, stopSequence and isSubmitted are not in these
        // values, so they keep their stored contents. The first three form the match key below.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues statusUpdateValues = new ContentValues();

        statusUpdateValues.put("scheduleDepartureTimestamp", statusUpdateFields.getScheduleDepartureTimestamp());
        statusUpdateValues.put("etaStopSequence", statusUpdateFields.getEtaStopSequence());
        statusUpdateValues.put("etaTimestamp", statusUpdateFields.getEtaTimestamp());
        statusUpdateValues.put("enteredComment", statusUpdateFields.getEnteredComment());
        statusUpdateValues.put("statusUpdateTimestamp", statusUpdateFields.getStatusUpdateTimestamp());
        statusUpdateValues.put("lateReasonCode", statusUpdateFields.getLateReasonCode());
        statusUpdateValues.put("exceptionCode", statusUpdateFields.getExceptionCode());
        statusUpdateValues.put("signedFor", statusUpdateFields.getSignedFor());
        statusUpdateValues.put("stopPieces", statusUpdateFields.getStopPieces());
        statusUpdateValues.put("stopWeight", statusUpdateFields.getStopWeight());
        statusUpdateValues.put("customerResource1", statusUpdateFields.getCustomerResource1());
        statusUpdateValues.put("customerResourcePercentFull1", statusUpdateFields.getCustomerResourcePercentFull1());
        statusUpdateValues.put("customerResourcePieces1", statusUpdateFields.getCustomerResourcePieces1());
        statusUpdateValues.put("customerResource2", statusUpdateFields.getCustomerResource2());
        statusUpdateValues.put("customerResourcePercentFull2", statusUpdateFields.getCustomerResourcePercentFull2());
        statusUpdateValues.put("customerResourcePieces2", statusUpdateFields.getCustomerResourcePieces2());
        statusUpdateValues.put("customerResource3", statusUpdateFields.getCustomerResource3());
        statusUpdateValues.put("customerResourcePercentFull3", statusUpdateFields.getCustomerResourcePercentFull3());
        statusUpdateValues.put("customerResourcePieces3", statusUpdateFields.getCustomerResourcePieces3());

        // The argument order must follow the three placeholders in selection: freight bill number,
        // then status update code, then stop sequence.
        String[] updateStringArgs = {statusUpdateFields.getFreightBillNumber(), statusUpdateFields.getStatusUpdateCode(), statusUpdateFields.getStopSequence()};
        String selection = "freightBillNumber" + " = ? AND " + "statusUpdateCode" + " = ? AND " + "stopSequence" + " = ?";
        Log.e("statusUpdateValues", String.valueOf(statusUpdateValues));
        // Every row with this key triple is updated. If none matches, nothing changes and no row
        // is inserted.
        db.update("statusUpdateTable", statusUpdateValues, selection, updateStringArgs);

        db.close();

        // References are replaced wholesale. The old rows are deleted by the object's own id, not
        // by the key triple used above, and each current reference is reinserted under that same
        // id. That id must therefore equal the _id of the matched row, as setStatusUpdateObject
        // sets it when the object is read.
        deleteReferencesById(statusUpdateFields.getId());
        Log.e("getReferences()", String.valueOf(statusUpdateFields.getReferences()));
        for(int i = 0; i < statusUpdateFields.getReferences().toArray().length; i++){
            addReferences(statusUpdateFields.getReferences().get(i), statusUpdateFields.getId());
        }
    }

    /**
     * Updates the isSubmitted field of the status update on the database.
     *
     * @param statusUpdateFields          StatusUpdateFields object
     */
    public void updateIsSubmittedField (StatusUpdateFields statusUpdateFields) {
        // Writes only the isSubmitted column for rows matching the same key triple as
        // updateStatusUpdate; references are not touched.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues statusUpdateValues = new ContentValues();

        statusUpdateValues.put("isSubmitted", parseInteger(statusUpdateFields.isSubmitted()));

        String[] updateStringArgs = {statusUpdateFields.getFreightBillNumber(), statusUpdateFields.getStatusUpdateCode(), statusUpdateFields.getStopSequence()};
        String selection = "freightBillNumber" + " = ? AND " + "statusUpdateCode" + " = ? AND " + "stopSequence" + " = ?";
        Log.e("statusUpdateValues", String.valueOf(statusUpdateValues));
        db.update("statusUpdateTable", statusUpdateValues, selection, updateStringArgs);

        db.close();

    }

    /**
     * Returns the last record id of the status update table
     *
     * @return int
     */
    public int getLastRecordId(){
        // Reads every row and keeps only the _id of the last one the cursor yields. The query has
        // no ORDER BY, so the result is whichever row SQLite returns last.
        String selectQuery = "SELECT  * FROM " + "statusUpdateTable";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Stays 0 when the table is empty, so a caller gets 0 rather than an error.
        int rowid = 0;
        // Move to the last row in the cursor
        if (cursor.moveToLast()) {
            // Get the column index of the column you want to retrieve
            int columnIndex = cursor.getColumnIndex("_id");

            // Get the value of the column for the last row
            rowid = cursor.getInt(columnIndex);
        }
        // Only the cursor is closed; the database handle remains open.
        cursor.close();
        return rowid;
    }

    /**
     * Gets all the statusUpdate object from the database.
     *
     * @return List of StatusUpdateFields
     */
    public List<StatusUpdateFields> getAllStatusUpdateFields() {

        // Passes null selection args because this query has no placeholders, and shares the row
        // mapping with getStatusUpdateByFreightBill.
        String selectQuery = "SELECT  * FROM " + "statusUpdateTable";
        return this.getStatusUpdateFields(selectQuery, null);
    }

    /**
     * Gets the statusUpdate based on the freightbill value, status update code & stop sequence value from the database.
     *
     * @return List of StatusUpdateFields
     */
    public List<StatusUpdateFields> getStatusUpdateByFreightBill(StatusUpdateFields statusUpdateFields) {

        // Matches the same key triple that updateStatusUpdate and updateIsSubmittedField use. A
        // list is returned because nothing in the schema makes the triple unique.
        String selectQuery = "SELECT * FROM " + "statusUpdateTable" +
                " WHERE " + "freightBillNumber" + " = ?" +
                " AND " + "statusUpdateCode" + " = ?" +
                " AND " + "stopSequence" + " = ?";
        // String.valueOf turns a null getter result into the text "null", so the bind does not
        // fail and only rows storing that literal text match.
        String[] selectionArgs = {String.valueOf(statusUpdateFields.getFreightBillNumber()), String.valueOf(statusUpdateFields.getStatusUpdateCode()), String.valueOf(statusUpdateFields.getStopSequence())};

        return this.getStatusUpdateFields(selectQuery, selectionArgs);
    }

    /**
     * private method that is being called by the getAllStatusUpdateFields() and the getStatusUpdateByFreightBill() methods.
     *
     * @return List of StatusUpdateFields
     */
    private List<StatusUpdateFields> getStatusUpdateFields(String selectQuery, String[] selectionArgs){

        List<StatusUpdateFields> statusUpdateFieldsList = new ArrayList<StatusUpdateFields>();


        SQLiteDatabase db = this.getWritableDatabase();
        // selectionArgs bind to the ? placeholders in order, and are null when the query has none.
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // An empty result gives an empty list. For each row, setStatusUpdateObject runs one more
        // references query, so reading 5 updates issues 6 queries.
        if(cursor.moveToFirst()) {
            do
            {
                StatusUpdateFields statusUpdateFields = setStatusUpdateObject(cursor);
                statusUpdateFieldsList.add(statusUpdateFields);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return statusUpdateFieldsList;
    }

    /**
     * Gets all the customerRefence object from the database.
     *
     * @return List of CustomerReferenceNumber
     */
    public List<CustomerReferenceNumber> getAllReferences () {
        // Returns the references of every status update with no filter. The row's own _id is not
        // copied into the objects.
        List<CustomerReferenceNumber> referenceList = new ArrayList<CustomerReferenceNumber>();

        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT  * FROM " + "statusUpdateReferencesTable";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do
            {
                CustomerReferenceNumber customerReferences = new CustomerReferenceNumber();
                customerReferences.setReferenceType(cursor.getString(cursor.getColumnIndex("referenceType")));
                customerReferences.setSequence(cursor.getString(cursor.getColumnIndex("sequence")));
                customerReferences.setValue(cursor.getString(cursor.getColumnIndex("referenceValue")));
                customerReferences.setStopNumber(cursor.getString(cursor.getColumnIndex("stopNumber")));
                // statusUpdateId is the only link back to the owning update in this flat list.
                customerReferences.setStatusUpdateId(cursor.getInt(cursor.getColumnIndex("statusUpdateId")));

                referenceList.add(customerReferences);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return referenceList;
    }

    /**
     * Returns the list of references on the status update based on the status update id
     *
     * @param id status update id
     * @return List of CustomerReferenceNumber
     */
    public List<CustomerReferenceNumber> getReferencesByStatusUpdateId(int id){
        List<CustomerReferenceNumber> referenceList = new ArrayList<CustomerReferenceNumber>();

        // The int id is concatenated into the SQL rather than bound; e.g. id 12 gives WHERE
        // statusUpdateId = 12.
        String selectQuery = "SELECT  * FROM " + "statusUpdateReferencesTable" + " WHERE " + "statusUpdateId" + " = " + id;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An id with no references, including 0 from getLastRecordId on an empty table, returns an
        // empty list.
        if(cursor.moveToFirst()) {
            do
            {
                CustomerReferenceNumber customerReferences = new CustomerReferenceNumber();
                customerReferences.setReferenceType(cursor.getString(cursor.getColumnIndex("referenceType")));
                customerReferences.setSequence(cursor.getString(cursor.getColumnIndex("sequence")));
                customerReferences.setValue(cursor.getString(cursor.getColumnIndex("referenceValue")));
                customerReferences.setStopNumber(cursor.getString(cursor.getColumnIndex("stopNumber")));
                customerReferences.setStatusUpdateId(cursor.getInt(cursor.getColumnIndex("statusUpdateId")));

                referenceList.add(customerReferences);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return referenceList;
    }

    /**
     * Deletes the status updates whose freight bill number is not in the given list
     *
     * @param freightBillNumbers SQL list of freight bill numbers to keep
     */
    public void deleteStatusUpdateByFreightbill(String freightBillNumbers){
        SQLiteDatabase db = this.getWritableDatabase();

        // The argument is inserted verbatim after NOT IN, so it must already be a parenthesised
        // SQL list; e.g. ('FB1','FB2') deletes every update whose freight bill is neither FB1 nor
        // FB2. Reference rows of the deleted updates stay in statusUpdateReferencesTable.
        String whereClause  = "freightBillNumber" + " NOT IN " + freightBillNumbers;
        // delete status update
        db.delete("statusUpdateTable", whereClause, null);

        db.close();
    }

    /**
     * Deletes all the reference on the database by status update id.
     *
     *
     */
    public void deleteReferencesById(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The id is concatenated as a numeric literal; an id with no references deletes nothing.
        String whereClause  = "statusUpdateId" + " = " + id;

        // delete the references of the status update
        db.delete("statusUpdateReferencesTable", whereClause, null);

        db.close();
    }

    /**
     * Returns the StatusUpdateObject based on the current cursor value from the database
     *
     * @param cursor From the get query of the status update
     * @return StatusUpdateFields Object
     */
    private StatusUpdateFields setStatusUpdateObject(Cursor cursor){
        // Reads the row at the cursor's current position without moving the cursor; the caller's
        // loop advances it.
        StatusUpdateFields statusUpdateFields = new StatusUpdateFields();
        // The _id stored here is the value updateStatusUpdate later uses to replace this update's
        // references.
        statusUpdateFields.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        statusUpdateFields.setFreightBillNumber(cursor.getString(cursor.getColumnIndex("freightBillNumber")));
        statusUpdateFields.setStatusUpdateCode(cursor.getString(cursor.getColumnIndex("statusUpdateCode")));
        statusUpdateFields.setStopSequence(cursor.getString(cursor.getColumnIndex("stopSequence")));
        statusUpdateFields.setScheduleDepartureTimestamp(cursor.getString(cursor.getColumnIndex("scheduleDepartureTimestamp")));
        statusUpdateFields.setEtaStopSequence(cursor.getString(cursor.getColumnIndex("etaStopSequence")));
        statusUpdateFields.setEtaTimestamp(cursor.getString(cursor.getColumnIndex("etaTimestamp")));
        statusUpdateFields.setEnteredComment(cursor.getString(cursor.getColumnIndex("enteredComment")));
        statusUpdateFields.setStatusUpdateTimestamp(cursor.getString(cursor.getColumnIndex("statusUpdateTimestamp")));
        statusUpdateFields.setLateReasonCode(cursor.getString(cursor.getColumnIndex("lateReasonCode")));
        statusUpdateFields.setExceptionCode(cursor.getString(cursor.getColumnIndex("exceptionCode")));
        statusUpdateFields.setSignedFor(cursor.getString(cursor.getColumnIndex("signedFor")));
        statusUpdateFields.setStopPieces(cursor.getString(cursor.getColumnIndex("stopPieces")));
        statusUpdateFields.setStopWeight(cursor.getString(cursor.getColumnIndex("stopWeight")));
        statusUpdateFields.setCustomerResource1(cursor.getString(cursor.getColumnIndex("customerResource1")));
        statusUpdateFields.setCustomerResourcePercentFull1(cursor.getString(cursor.getColumnIndex("customerResourcePercentFull1")));
        statusUpdateFields.setCustomerResourcePieces1(cursor.getString(cursor.getColumnIndex("customerResourcePieces1")));
        statusUpdateFields.setCustomerResource2(cursor.getString(cursor.getColumnIndex("customerResource2")));
        statusUpdateFields.setCustomerResourcePercentFull2(cursor.getString(cursor.getColumnIndex("customerResourcePercentFull2")));
        statusUpdateFields.setCustomerResourcePieces2(cursor.getString(cursor.getColumnIndex("customerResourcePieces2")));
        statusUpdateFields.setCustomerResource3(cursor.getString(cursor.getColumnIndex("customerResource3")));
        statusUpdateFields.setCustomerResourcePercentFull3(cursor.getString(cursor.getColumnIndex("customerResourcePercentFull3")));
        statusUpdateFields.setCustomerResourcePieces3(cursor.getString(cursor.getColumnIndex("customerResourcePieces3")));
        // Each row triggers getReferencesByStatusUpdateId with its own _id, so the object carries
        // the references stored under it, or an empty list when there are none.
        statusUpdateFields.setReferences(getReferencesByStatusUpdateId(cursor.getInt(cursor.getColumnIndex("_id"))));
        // isSubmitted maps back through parseBoolean, so only a stored 1 reads as submitted.
        statusUpdateFields.setSubmitted(parseBoolean(cursor.getInt(cursor.getColumnIndex("isSubmitted"))));

        Log.e("Status Update Details", statusUpdateFields.toString());

        return statusUpdateFields;
    }
}
