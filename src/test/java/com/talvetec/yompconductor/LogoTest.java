/*
 * Tests of the launch screen Logo, which decides where a driver goes on start. Each case seeds the
 * Firebase data in standIns.firebase and the shared preferences, signs the demo driver in or not,
 * then builds Logo and checks which screen opens next and what is written back. Cases that sign in
 * call restartProcess before building Logo, so the screen starts from a stored session. The push
 * token lives under registration_id in the preferences named after the package and must match
 * users/driver1/deviceToken on the server.
 */
package com.talvetec.yompconductor;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoTest extends AppTestSupport {

    @Test
    public void signedOutDriverGoesToLogin() throws Exception {
        // Turned, the screen is made again in the same process.
        Robolectric.buildActivity(Logo.class).setup().recreate();

        next(Login.class);
    }

    @Test
    public void signedInDriverWithoutStatusGoesToLogin() throws Exception {
        signIn("juan@yomp.mx", "taxi2016");
        // signIn comes before restartProcess so Logo finds a session from an earlier run; nothing
        // under driversStatus/driver1 is set in this case, and the route still ends at Login.
        restartProcess();

        Robolectric.buildActivity(Logo.class).setup();

        next(Login.class);
    }

    @Test
    public void signedInDriverWithVehicleGoesToRequestAndSavesPushToken() throws Exception {
        standIns.firebase.set("driversStatus/driver1/vehicleId", "vehicle1");
        standIns.firebase.set("driversStatus/driver1/vehicleCode", "101");
        signIn("juan@yomp.mx", "taxi2016");
        restartProcess();

        Robolectric.buildActivity(Logo.class).setup();

        next(Request.class);
        // Mode 0 is MODE_PRIVATE; the token must be present and non-empty here before it is
        // compared with the copy in the user record.
        String token = app.getSharedPreferences(app.getPackageName(), 0).getString("registration_id", null);
        assertTrue(token != null && !token.isEmpty());
        Map<?, ?> driver = (Map<?, ?>) standIns.firebase.get("users/driver1");
        assertEquals(token, driver.get("deviceToken"));
    }

    @Test
    public void storedPushIdIsReused() throws Exception {
        standIns.firebase.set("driversStatus/driver1/vehicleId", "vehicle1");
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("registration_id", "token-of-last-run").apply();
        signIn("juan@yomp.mx", "taxi2016");
        restartProcess();

        Robolectric.buildActivity(Logo.class).setup();

        next(Request.class);
        // Both the local value and the server copy must still equal the seeded token, so Logo kept
        // the stored one instead of replacing it.
        assertEquals("token-of-last-run", app.getSharedPreferences(app.getPackageName(), 0).getString("registration_id", null));
        assertEquals("token-of-last-run", standIns.firebase.get("users/driver1/deviceToken"));
    }

    @Test
    public void sessionClosedByServerSignsOut() throws Exception {
        standIns.firebase.set("users/driver1/activeSession", 0);
        signIn("juan@yomp.mx", "taxi2016");
        restartProcess();

        Robolectric.buildActivity(Logo.class).setup();

        waitFor("the closed-session message", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Sesión cerrada por servidor...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        next(Login.class);
        // Four more seconds of looper time pass with no further screen started, so Login is opened
        // once and nothing follows it.
        idle(4000);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void otherPublishedVersionAsksForUpdate() throws Exception {
        standIns.firebase.set("appVersions/driver-Android", 2);

        Robolectric.buildActivity(Logo.class).setup();

        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Actualización requerida", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        idle(4000);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }
}
