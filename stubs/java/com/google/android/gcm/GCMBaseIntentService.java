/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm, gcm.jar),
 * which no package registry serves. A small replacement written from the app's callers
 * (GCMIntentService): an IntentService that hands the GCM intents to the callbacks the app
 * overrides, with the library's signatures.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String TAG = "GCMBaseIntentService";

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super(getName(senderIds));
        mSenderIds = senderIds;
    }

    private static String getName(String[] senderIds) {
        StringBuilder name = new StringBuilder("GCMIntentService");
        for (String senderId : senderIds) {
            name.append('-').append(senderId);
        }
        return name.toString();
    }

    /** A message arrived from the GCM server; its data are the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /** The GCM server deleted pending messages because the device was idle. */
    protected abstract void onDeletedMessages(Context context, int total);

    /** Registration or unregistration failed for good. */
    protected abstract void onError(Context context, String errorId);

    /**
     * Registration failed for a reason that may pass (SERVICE_NOT_AVAILABLE). Returning true
     * schedules a retry with exponential backoff; false gives up.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /** The device got a registration id. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** The device was unregistered; registrationId is the id it had. */
    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();

        if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            handleRegistration(context, intent);
        } else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String messageType = intent.getStringExtra(EXTRA_SPECIAL_MESSAGE);
            if (VALUE_DELETED_MESSAGES.equals(messageType)) {
                String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
                if (total != null) {
                    try {
                        onDeletedMessages(context, Integer.parseInt(total));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "GCM returned invalid number of deleted messages: " + total);
                    }
                }
            } else if (messageType != null) {
                Log.e(TAG, "Received unknown special message: " + messageType);
            } else {
                onMessage(context, intent);
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);

        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
            return;
        }

        if (unregistered != null) {
            String oldRegistrationId = GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, oldRegistrationId);
            return;
        }

        if (error != null) {
            if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                if (onRecoverableError(context, error)) {
                    GCMRegistrar.scheduleRetry(context, mSenderIds);
                } else {
                    Log.d(TAG, "Not retrying failed operation");
                }
            } else {
                onError(context, error);
            }
        }
    }
}
