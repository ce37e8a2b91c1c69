/*
 * Holds one stop activity's codes and the flags for which entries it allows or requires, as public
 * fields set together by a single constructor with no checks.
 */
package com.evvelio.landstarhqapi;

public class StopUpdates {

    /**
     * Fields stay public and writable after construction, so any holder of the object can change
     * them.
     */
    public int activityIndex;
    public String majorLevel;
    public String minorLevel;
    public String statusUpdateCode;
    public int stopSequence;
    /**
     * Flags are boxed Boolean and may be null. Using one directly in a condition unboxes it and
     * throws NullPointerException when it is null.
     */
    public Boolean updateRequired;
    public Boolean updateCompleted;
    public Boolean allowCommentEntry;
    public Boolean requireCommentEntry;
    public Boolean allowDateTimeEntry;
    public Boolean requireDateTimeEntry;
    public Boolean allowLateReasonEntry;
    public Boolean requireLateReasonEntry;
    public Boolean allowSignedForEntry;
    public Boolean requireSignedForEntry;
    public Boolean requireCustomerResourceEntry;
    public Boolean allowWeightPiecesEntry;
    public Boolean requireWeightPiecesEntry;
    /**
     * stopPieces and stopSequence are ints here but Strings in StatusUpdateFields, so copying
     * values between the two needs a conversion.
     */
    public int stopPieces;
    public Boolean allowLockedAssets;
    public Boolean allowCustomerResourceEntry;

    /**
     * Arguments follow the field order except stopSequence, which comes last. Many Boolean
     * parameters sit side by side, so a swapped pair still compiles and the order must be checked
     * at each call.
     */
    public StopUpdates(int activityIndex,
                       String majorLevel,
                       String minorLevel,
                       String statusUpdateCode,
                       Boolean updateRequired,
                       Boolean updateCompleted,
                       Boolean allowCommentEntry,
                       Boolean requireCommentEntry,
                       Boolean allowDateTimeEntry,
                       Boolean requireDateTimeEntry,
                       Boolean allowLateReasonEntry,
                       Boolean requireLateReasonEntry,
                       Boolean allowSignedForEntry,
                       Boolean requireSignedForEntry,
                       Boolean requireCustomerResourceEntry,
                       Boolean allowWeightPiecesEntry,
                       Boolean requireWeightPiecesEntry,
                       int stopPieces,
                       Boolean allowLockedAssets,
                       Boolean allowCustomerResourceEntry,
                       int stopSequence) {

        // Each argument is assigned as passed, nulls included, with no defaults.
        this.activityIndex = activityIndex;
        this.majorLevel = majorLevel;
        this.minorLevel = minorLevel;
        this.statusUpdateCode = statusUpdateCode;
        this.updateRequired = updateRequired;
        this.updateCompleted = updateCompleted;
        this.allowCommentEntry = allowCommentEntry;
        this.requireCommentEntry = requireCommentEntry;
        this.allowDateTimeEntry = allowDateTimeEntry;
        this.requireDateTimeEntry = requireDateTimeEntry;
        this.allowLateReasonEntry = allowLateReasonEntry;
        this.requireLateReasonEntry = requireLateReasonEntry;
        this.allowSignedForEntry = allowSignedForEntry;
        this.requireSignedForEntry = requireSignedForEntry;
        this.requireCustomerResourceEntry = requireCustomerResourceEntry;
        this.allowWeightPiecesEntry = allowWeightPiecesEntry;
        this.requireWeightPiecesEntry = requireWeightPiecesEntry;
        this.stopPieces = stopPieces;
        this.allowLockedAssets = allowLockedAssets;
        this.allowCustomerResourceEntry = allowCustomerResourceEntry;
        this.stopSequence = stopSequence;
    }

}
