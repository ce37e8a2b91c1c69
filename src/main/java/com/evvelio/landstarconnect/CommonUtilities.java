package com.evvelio.landstarconnect;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate data between activities.
 */
public final class CommonUtilities {

    /**
     * Registration endpoint URL.
     */
	static final String SERVER_URL = "https://api.example/svc/mobilesupport/api/register";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "Evvelio HQ";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.nesv.landstarhq.DISPLAY_MESSAGE";

    /**
     * Permission held by the senders and receivers of DISPLAY_MESSAGE_ACTION: only this app.
     */
    static final String DISPLAY_MESSAGE_PERMISSION =
            "com.evvelio.landstarconnect.permission.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Any receiver registered for DISPLAY_MESSAGE_ACTION with DISPLAY_MESSAGE_PERMISSION gets
        // this broadcast, with the text under EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent, DISPLAY_MESSAGE_PERMISSION);
    }
}
