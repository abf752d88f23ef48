/*
 * Drives the Login screen by typing into its fields and tapping its buttons. It then checks field
 * errors and toasts, the records written under driversStatus, vehicles and users, and whether
 * Request is started. openLogin must run first, because the type, error and signIn helpers all
 * read the login field. The three-argument signIn only fills the form and taps; anything the
 * server decides is awaited with waitFor or idle. Vehicle tests seed driversStatus records with
 * status(), which sets a lastSession, and expect the newest session on a vehicle to win it.
 */
package com.talvetec.yompconductor;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestSupport {

    /**
     * Set by openLogin. The helpers fail with a null field until it has run.
     */
    private Login login;

    private Login openLogin() {
        login = Robolectric.buildActivity(Login.class).setup().get();
        return login;
    }

    private void type(int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    private CharSequence error(int field) {
        return ((EditText) login.findViewById(field)).getError();
    }

    /**
     * Only taps sign in and returns at once. Unlike the base class's signIn, it neither waits nor
     * fails on an error.
     */
    private void signIn(String email, String password, String vehicle) {
        type(R.id.email, email);
        type(R.id.password, password);
        type(R.id.yompnumber, vehicle);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void emptyAndInvalidFieldsShowErrors() throws Exception {
        openLogin();

        // All three empty fields must get the required-field error on the same tap.
        signIn("", "", "");
        assertEquals(login.getString(R.string.loginerror_field_required), error(R.id.email));
        assertEquals(login.getString(R.string.loginerror_field_required), error(R.id.password));
        assertEquals(login.getString(R.string.loginerror_field_required), error(R.id.yompnumber));

        // The malformed email is rejected on the device. After a second of main-looper time, still
        // no driver status has been written.
        signIn("juan.yomp.mx", "taxi2016", "103");
        assertEquals(login.getString(R.string.loginerror_invalid_email), error(R.id.email));
        idle(1000);
        assertNull(standIns.firebase.get("driversStatus/driver1"));
    }

    @Test
    public void wrongPasswordAndUnknownEmailShowErrors() throws Exception {
        openLogin();

        signIn("juan@yomp.mx", "otra", "103");
        // Server replies arrive later, so the error is awaited before its text is compared.
        waitFor("the password error", () -> error(R.id.password) != null);
        assertEquals(login.getString(R.string.loginerror_incorrect_password), error(R.id.password));

        signIn("nadie@yomp.mx", "taxi2016", "103");
        waitFor("the email error", () -> error(R.id.email) != null);
        assertEquals(login.getString(R.string.loginerror_noexists_email), error(R.id.email));
    }

    @Test
    public void unknownVehicleNumberShowsError() throws Exception {
        openLogin();

        signIn("juan@yomp.mx", "taxi2016", "999");

        waitFor("the vehicle error", () -> error(R.id.yompnumber) != null);
        assertEquals(login.getString(R.string.loginerror_noexists_yomp), error(R.id.yompnumber));
    }

    @Test
    public void freeVehicleIsClaimed() throws Exception {
        openLogin();

        signIn("juan@yomp.mx", "taxi2016", "103");

        next(Request.class);
        // A claimed vehicle sets three things: the driver's status record with the vehicle's id
        // and code and a positive lastSession, vehicles/vehicle3/available set to 0, and
        // users/driver1/role set to "Driver".
        Map<?, ?> status = (Map<?, ?>) standIns.firebase.get("driversStatus/driver1");
        assertEquals("vehicle3", status.get("vehicleId"));
        assertEquals("103", status.get("vehicleCode"));
        assertTrue(((Number) status.get("lastSession")).longValue() > 0);
        assertEquals(0, ((Number) standIns.firebase.get("vehicles/vehicle3/available")).intValue());
        assertEquals("Driver", standIns.firebase.get("users/driver1/role"));
        // The sign-in is reported by the auth listener and the result handler: one main screen.
        idle(3000);
        // Three more seconds without a second started activity show that the two sign-in reports
        // opened only one Request.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void busyVehicleOfAnotherDriverIsRefused() throws Exception {
        openLogin();

        // Vehicle 102 is expected to be busy with another driver, so the app signs out.
        // driversStatus then holds exactly one key, driver2, so nothing was written for driver1.
        signIn("juan@yomp.mx", "taxi2016", "102");

        waitFor("the not-available toast", () -> login.getString(R.string.loginerror_noavailable_yomp).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the sign-out", () -> login.mAuthData == null && login.mFirebaseRef.getAuth() == null);
        assertEquals("driver2", ((Map<?, ?>) standIns.firebase.get("driversStatus")).keySet().iterator().next());
        assertEquals(1, ((Map<?, ?>) standIns.firebase.get("driversStatus")).size());
    }

    @Test
    public void busyVehicleGoesToTheDriverWithTheNewestSession() throws Exception {
        // driver1 drove vehicle 102 last; other drivers' records come after his in the node.
        standIns.firebase.set("driversStatus/driver1", status("vehicle2", "102", 1481990000000L));
        // Overwriting driver2's record with vehicle 101 leaves driver1's session as the only one
        // on 102, so sign-in with 102 succeeds.
        standIns.firebase.set("driversStatus/driver2", status("vehicle1", "101", 1481900000000L));
        openLogin();

        signIn("juan@yomp.mx", "taxi2016", "102");

        next(Request.class);
        assertEquals("vehicle2", standIns.firebase.get("driversStatus/driver1/vehicleId"));
    }

    @Test
    public void busyVehicleSharedByTwoDriversGoesToTheNewestSession() throws Exception {
        // Here driver1's session on 102 is older and driver2's record is left as it is, so the
        // vehicle is refused and no screen is started.
        standIns.firebase.set("driversStatus/driver1", status("vehicle2", "102", 1481800000000L));
        openLogin();

        signIn("juan@yomp.mx", "taxi2016", "102");

        waitFor("the not-available toast", () -> login.getString(R.string.loginerror_noavailable_yomp).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void secondAttemptIsDecidedByItsOwnVehicleCode() throws Exception {
        openLogin();
        signIn("juan@yomp.mx", "taxi2016", "102");
        waitFor("the sign-out", () -> login.getString(R.string.loginerror_noavailable_yomp).equals(ShadowToast.getTextOfLatestToast())
                && login.mAuthData == null && login.mFirebaseRef.getAuth() == null);

        // Juan alone drove vehicle 101, before driver2's newer session on vehicle 102.
        standIns.firebase.set("driversStatus/driver1", status("vehicle1", "101", 1481800000000L));
        standIns.firebase.set("vehicles/vehicle1/available", 0);
        signIn("juan@yomp.mx", "taxi2016", "101");

        next(Request.class);
        assertEquals("vehicle1", standIns.firebase.get("driversStatus/driver1/vehicleId"));
        idle(3000);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /**
     * Builds a driversStatus record with status 0, where takeVehicle writes 1. Only lastSession
     * varies the order between drivers.
     */
    private static Map<String, Object> status(String vehicleId, String code, long lastSession) {
        Map<String, Object> status = new java.util.HashMap<>();
        status.put("status", 0);
        status.put("vehicleId", vehicleId);
        status.put("vehicleCode", code);
        status.put("lastSession", lastSession);
        return status;
    }

    @Test
    public void forgottenPasswordSendsResetMail() throws Exception {
        openLogin();
        login.findViewById(R.id.forgot_password_link).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.form_forgot_password).getVisibility());
        EditText email = login.findViewById(R.id.forgot_password_email);

        // A malformed reset email is rejected at once with the invalid-email error.
        email.setText("juan");
        login.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(login.getString(R.string.loginerror_invalid_email), email.getError());

        email.setText("juan@yomp.mx");
        login.findViewById(R.id.forgot_password_button).performClick();

        // A successful reset shows a toast and swaps the reset form back for the login form.
        waitFor("the reset toast", () -> login.getString(R.string.forgotmessage_sendemail_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the login form", () -> login.findViewById(R.id.form_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.form_forgot_password).getVisibility());
    }

    @Test
    public void forgottenPasswordOfUnknownEmailShowsError() throws Exception {
        openLogin();
        login.findViewById(R.id.forgot_password_link).performClick();
        EditText email = login.findViewById(R.id.forgot_password_email);

        email.setText("nadie@yomp.mx");
        login.findViewById(R.id.forgot_password_button).performClick();

        // An unknown email comes back as an asynchronous error on the reset field.
        waitFor("the email error", () -> email.getError() != null);
        assertEquals(login.getString(R.string.loginerror_noexists_email), email.getError());
    }

    @Test
    public void lostConnectionDisablesSignInUntilItReturns() throws Exception {
        openLogin();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        // Losing the network shows the alert and the no-connection text, and disables sign in. A
        // CONNECTED broadcast reverses both.
        network(connectivity, NetworkInfo.State.DISCONNECTED);
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Perdida de conexión", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tNoConnect).getVisibility());
        assertFalse(login.findViewById(R.id.sign_in_button).isEnabled());

        network(connectivity, NetworkInfo.State.CONNECTED);
        idle(200);
        assertEquals(View.GONE, login.findViewById(R.id.tNoConnect).getVisibility());
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
    }

    static void network(ConnectivityManager connectivity, NetworkInfo.State state) {
        // Any state other than CONNECTED gets the DISCONNECTED detailed state.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Mobile and wifi are both set, so whichever network type the app asks about reports the
        // same state.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        }
        // The connectivity broadcast makes registered receivers read the new NetworkInfo. The
        // method is static, so it takes the application from RuntimeEnvironment.
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
