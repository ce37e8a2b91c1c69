/*
 * Holds String constants naming two tables and their columns, so SQL built elsewhere can share one
 * spelling of each name. Only names are defined here: no column types, keys or constraints.
 */
package com.evvelio.evvelioDatabase;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns brings in the inherited _ID and _COUNT constants, so the "_id" column
 * name is available next to these without being declared again.
 */
public class StatusUpdateSchema implements BaseColumns {
    public static final String TABLE_NAME_STATUS_UPDATE = "statusUpdateTable";
    public static final String TABLE_NAME_REFERENCES = "statusUpdateReferencesTable";

    /**
     * The names from here through COLUMN_NAME_IS_SUBMITTED carry no REFERENCE prefix and sit with
     * TABLE_NAME_STATUS_UPDATE. The CUSTOMER_RESOURCE triple (resource, pieces, percent full)
     * repeats for slots 1, 2 and 3.
     */
    public static final String COLUMN_NAME_STATUS_UPDATE_ID = "statusUpdateId";
    public static final String COLUMN_NAME_STOP_SEQUENCE = "stopSequence";
    public static final String COLUMN_NAME_STATUS_UPDATE_CODE = "statusUpdateCode";
    public static final String COLUMN_NAME_FREIGHTBILL_NUMBER = "freightBillNumber";
    public static final String COLUMN_NAME_EXCEPTION_CODE = "exceptionCode";
    public static final String COLUMN_NAME_SIGNED_FOR = "signedFor";
    public static final String COLUMN_NAME_STOP_PIECES = "stopPieces";
    public static final String COLUMN_NAME_STOP_WEIGHT = "stopWeight";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_1 = "customerResource1";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_PIECES_1 = "customerResourcePieces1";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_2 = "customerResource2";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_PIECES_2 = "customerResourcePieces2";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_3 = "customerResource3";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_PIECES_3 = "customerResourcePieces3";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_PERCENT_FULL_1 = "customerResourcePercentFull1";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_PERCENT_FULL_2 = "customerResourcePercentFull2";
    public static final String COLUMN_NAME_CUSTOMER_RESOURCE_PERCENT_FULL_3 = "customerResourcePercentFull3";
    public static final String COLUMN_NAME_ENTERED_COMMENT = "enteredComment";
    public static final String COLUMN_NAME_LATE_REASON_CODE = "lateReasonCode";
    public static final String COLUMN_NAME_ETA_TIMESTAMP = "etaTimestamp";
    public static final String COLUMN_NAME_ETA_STOP_SEQUENCE = "etaStopSequence";
    public static final String COLUMN_NAME_SCHEDULE_DEPARTURE_TIMESTAMP = "scheduleDepartureTimestamp";
    public static final String COLUMN_NAME_STATUS_UPDATE_TIMESTAMP = "statusUpdateTimestamp";
    public static final String COLUMN_NAME_IS_SUBMITTED = "isSubmitted";

    /**
     * The REFERENCE-prefixed constants sit with TABLE_NAME_REFERENCES, but the stored names drop
     * that prefix: for example "sequence" rather than "referenceSequence".
     */
    public static final String COLUMN_NAME_REFERENCE_STOP_NUMBER = "stopNumber";
    public static final String COLUMN_NAME_REFERENCE_VALUE = "referenceValue";
    public static final String COLUMN_NAME_REFERENCE_TYPE = "referenceType";
    public static final String COLUMN_NAME_REFERENCE_SEQUENCE = "sequence";
}
