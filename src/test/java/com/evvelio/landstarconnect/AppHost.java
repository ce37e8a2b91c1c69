package com.evvelio.landstarconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.evvelio.landstarhqapi.PermissionModel;
import com.evvelio.stubserver.CarrierServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a run under Robolectric: the stand-in server and the setting that points the
 * app at it, the Firebase provider that Robolectric does not start, the person's "Allow" on the
 * permission prompt, and following the app from screen to screen as Android would.
 */
public final class AppHost {

    /** The controller of each screen that launch() started in this test, to move it through its lifecycle. */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private AppHost() {
    }

    /** Starts the stand-in carrier server on a free loopback port and points the app at it. */
    public static CarrierServer startServer() throws Exception {
        CarrierServer server = CarrierServer.start(0);
        System.setProperty("evvelio.server", server.baseUrl());
        return server;
    }

    /**
     * Firebase init provider, the device's Android ID (a device always has one; Robolectric leaves it
     * unset) and the permissions allowed, as the device and the person would. Screens of an earlier
     * test are let go.
     */
    public static Application prepare() {
        controllers.clear();
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9d2c7a51e0b846");
        shadowOf(app).grantPermissions(PermissionModel.ALL_PERMISSIONS);
        return app;
    }

    /** Runs the main looper, delayed posts included, while background threads finish their work. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    public static void settle() {
        settle(1500);
    }

    /** Settles until the condition holds, for 20 seconds at the most (a loaded machine is slow). */
    public static boolean settleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(100);
        }
        return true;
    }

    /**
     * Starts the activity that the app asked for last, waiting for the app to ask; null when it
     * asked for none.
     */
    public static Activity openNext() {
        settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = null;
        Intent newer;
        while ((newer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            next = newer;
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return launch(next);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches the app's launcher and follows it to the screen where it stays: registration, or the
     * freight bill list for a phone registered before.
     */
    public static Activity start() {
        launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        Activity screen = openNext();
        if (!screen.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0).getString("PhoneNumber", "").isEmpty()) {
            screen = openNext();
        }
        return screen;
    }

    /**
     * The person comes back to a screen that others covered: as Android does, it is stopped and
     * then restarted and resumed.
     */
    public static void backTo(Activity screen) {
        controllers.get(screen).pause().stop().restart().start().resume();
        settle();
    }

    /** The newest showing dialog built on the app's dialog_layout (progress dialogs are passed over). */
    public static AlertDialog messageDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog instanceof AlertDialog && dialog.findViewById(R.id.dialog_message) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * From the start: registers the phone as its driver would (number, Submit, "I Accept" on the
     * terms when the server asks for them) and returns the freight bill list the app moves on to.
     */
    public static FreightBillListing startRegistered(String phone) {
        Activity registration = start();
        ((TextView) registration.findViewById(R.id.txt_phone_number)).setText(phone);
        registration.findViewById(R.id.submitBtn).performClick();
        settleUntil(() -> messageDialog() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AlertDialog terms = messageDialog();
        if (terms != null && terms.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
        }
        return (FreightBillListing) openNext();
    }
}
