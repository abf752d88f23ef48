/*
 * Tests of the main screen Request for the signed-in demo driver. openRequest takes a vehicle,
 * turns GPS on, places the driver, signs in and builds the activity, then waits until the driver
 * record and vehicle key have loaded. Each test then drives the screen through clicks, drawer
 * items, Firebase writes and the shadow location, connectivity and notification services, and
 * reads results from views and from driversStatus/driver1/status. The fields controller, request
 * and locations are set by openRequest, and the helpers moveTo and text depend on them, so
 * openRequest must run first; only the last test builds the screen by itself.
 */
package com.talvetec.yompconductor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestTest extends AppTestSupport {

    private ActivityController<Request> controller;
    private Request request;
    private LocationManager locations;

    /** Juan has taken vehicle 103 and is at a known place when the main screen opens. */
    private Request openRequest() throws Exception {
        // The GPS provider is enabled and a fix simulated before sign-in and before the activity
        // is built, so a location is already known when Request starts.
        takeVehicle();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(19.4500, -99.1500);
        signIn("juan@yomp.mx", "taxi2016");
        controller = Robolectric.buildActivity(Request.class).setup();
        request = controller.get();
        // Both values arrive asynchronously from the Firebase data; tests act only after both are
        // non-null.
        waitFor("the driver's data", () -> request.mDriver != null && request.mKeyVehicle != null);
        return request;
    }

    private void moveTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // setTime gives the fix a timestamp; a Location built this way otherwise carries time 0.
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    private String text(int id) {
        return ((TextView) request.findViewById(id)).getText().toString();
    }

    private int serverStatus() {
        Object status = standIns.firebase.get("driversStatus/driver1/status");
        // A missing status reads as -1, which never matches the 0, 1 or 2 the tests wait for;
        // stored numbers may come back as Long or Double, so both are read through Number.
        return status == null ? -1 : ((Number) status).intValue();
    }

    private void menu(int title) {
        Menu menu = ((NavigationView) request.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their shown title against the string resource, so a missing or
            // renamed item ends in the AssertionError below instead of doing nothing.
            if (menu.getItem(i).getTitle().toString().equals(request.getString(title))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("No menu item " + request.getString(title));
    }

    @Test
    public void mainScreenShowsTheDriverAndGoesOnAndOffline() throws Exception {
        openRequest();

        waitFor("the drawer header", () -> "Juan Pérez".equals(text(R.id.nav_username)));
        assertEquals("juan@yomp.mx", text(R.id.nav_email));
        // The same credit, 150, is shown in two formats: with the "de crédito" suffix in the
        // drawer header and bare in tCredit.
        assertEquals("$150.0 de crédito", text(R.id.nav_credit));
        assertEquals("$150.0", text(R.id.tCredit));
        // Opening the screen with a vehicle leaves the driver online, status 1, on the server.
        assertEquals(1, serverStatus());
        ListView list = request.findViewById(R.id.listRequests);
        waitFor("the assigned request", () -> list.getAdapter().getCount() == 1);

        // Going offline sets status 0, shows the connect panel, relabels the button and empties
        // the list; bConnect then brings back status 1 and the list.
        request.findViewById(R.id.buttonOnline).performClick();
        waitFor("status 0", () -> serverStatus() == 0);
        assertEquals(View.VISIBLE, request.findViewById(R.id.layout_connect).getVisibility());
        assertEquals(request.getString(R.string.request_buttondisconnected_text), text(R.id.buttonOnline));
        assertEquals(0, list.getAdapter().getCount());

        request.findViewById(R.id.bConnect).performClick();
        waitFor("status 1", () -> serverStatus() == 1);
        assertEquals(View.GONE, request.findViewById(R.id.layout_connect).getVisibility());
        waitFor("the list again", () -> list.getAdapter().getCount() == 1);

        // The paid and rated trip in the demo data is not reopened.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // With the client offline it cannot write, so the status 0 seen here is set on the server
        // side.
        Firebase.goOffline();
        waitFor("status 0 set by the server", () -> serverStatus() == 0);
    }

    @Test
    public void assignedRequestsShowTravelTimeAndOpenTheTrip() throws Exception {
        openRequest();
        ListView list = request.findViewById(R.id.listRequests);
        waitFor("the assigned request", () -> list.getAdapter().getCount() == 1);
        // The row is built apart from the list from position 0; its time field shows "." until the
        // travel time is worked out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("María López", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Av. Juárez 10, Centro", ((TextView) row.findViewById(R.id.street)).getText().toString());
        TextView time = row.findViewById(R.id.time);
        waitFor("the travel time", () -> !time.getText().toString().equals("."));
        assertEquals("5 min", time.getText().toString());

        // The new fix moves the travel time from 5 to 22 min; the test waits for the latitude to
        // reach driversStatus/driver1/location, then lets 30 seconds of looper time pass.
        moveTo(19.5326, -99.1332);
        waitFor("the fix in the driver's record", () -> standIns.firebase.get("driversStatus/driver1/location/lat") != null
                && ((Number) standIns.firebase.get("driversStatus/driver1/location/lat")).doubleValue() == 19.5326);
        idle(30000);
        // The list's own first child is read, because the earlier row was built outside the list
        // and is never refreshed.
        waitFor("the list's new travel time", () -> list.getChildCount() > 0
                && "22 min".equals(((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().toString()));

        list.performItemClick(row, 0, 0);
        Maps maps = next(Maps.class);
        assertEquals("request1", maps.getIntent().getStringExtra("keyRequest"));

        // While the trip is shown the driver's record is not followed here; once it closes, the
        // record, the list and the driver's requests are followed again.
        controller.pause().stop();
        // Written while the screen is stopped; half a second later mDriver still holds 150, and
        // only after restart does it reach 140.
        standIns.firebase.set("users/driver1/driverCredit", 140);
        idle(500);
        assertEquals(150.0, request.mDriver.driverCredit, 0);
        controller.restart().resume();
        waitFor("the list again", () -> list.getAdapter().getCount() == 1);
        waitFor("the driver's record", () -> request.mDriver.driverCredit == 140.0);
        // A new trip in progress, status 3, for this driver opens Maps, so the driver's requests
        // are followed again after restart.
        standIns.firebase.set("requests/request3", trip("driver1", 3));
        next(Maps.class);
    }

    /**
     * Builds a request record with the fixed client client2; callers choose only the driver and
     * the status.
     */
    private static Map<String, Object> trip(String driverId, int status) {
        Map<String, Object> trip = new HashMap<>();
        trip.put("driverId", driverId);
        trip.put("clientId", "client2");
        trip.put("status", status);
        return trip;
    }

    @Test
    public void requestArrivingWhilePausedRaisesNotificationAndSound() throws Exception {
        // Every media source reports a 300 ms length and no preparation delay, so the alert sound
        // can reach STARTED within the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        openRequest();
        ListView list = request.findViewById(R.id.listRequests);
        waitFor("the assigned request", () -> list.getAdapter().getCount() == 1);
        // Pausing first makes the new assignment arrive while the screen is not in front, the case
        // that must raise a notification.
        controller.pause();

        Map<String, Object> origin = new HashMap<>();
        origin.put("lat", 19.4270);
        origin.put("lon", -99.1677);
        origin.put("text", "Reforma 222");
        Map<String, Object> assigned = new HashMap<>();
        assigned.put("driverId", "driver1");
        assigned.put("requestId", "request3");
        assigned.put("clientName", "Luis Gómez");
        assigned.put("origin", origin);
        // assigned2 joins the assignment already in the demo data, so the notification text counts
        // two rides.
        standIns.firebase.set("assignedRequests/assigned2", assigned);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // The last notification posted is checked, since earlier ones may still be in the list.
        assertEquals("2 carreras disponibles.", shadowOf(shown.get(shown.size() - 1)).getContentText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(request.mMediaPlayer).getState());
    }

    @Test
    public void tripInProgressIsResumed() throws Exception {
        // Status 3 marks request1 as in progress, so opening the screen must start Maps for it.
        standIns.firebase.set("requests/request1/status", 3);
        openRequest();

        Maps maps = next(Maps.class);
        assertEquals("request1", maps.getIntent().getStringExtra("keyRequest"));
    }

    @Test
    public void finishedTripWithoutRatingIsResumed() throws Exception {
        // Clearing clientRating turns request2 from paid and rated into finished and unrated,
        // which Request reopens.
        standIns.firebase.set("requests/request2/clientRating", null);
        openRequest();

        Maps maps = next(Maps.class);
        assertEquals("request2", maps.getIntent().getStringExtra("keyRequest"));
    }

    @Test
    public void creditBelowChargeBlocksUntilRestored() throws Exception {
        // A credit of 10 is below the charge: status 2, the no-credit panel and a disabled online
        // button follow; raising it to 100 removes the block but leaves the driver offline until
        // bConnect is tapped.
        standIns.firebase.set("users/driver1/driverCredit", 10);
        openRequest();

        waitFor("status 2", () -> serverStatus() == 2);
        assertEquals(View.VISIBLE, request.findViewById(R.id.layout_noCredit).getVisibility());
        assertFalse(request.findViewById(R.id.buttonOnline).isEnabled());

        standIns.firebase.set("users/driver1/driverCredit", 100);
        waitFor("the no-credit panel to go", () -> request.findViewById(R.id.layout_noCredit).getVisibility() == View.GONE);
        assertTrue(request.findViewById(R.id.buttonOnline).isEnabled());
        assertEquals(View.VISIBLE, request.findViewById(R.id.layout_connect).getVisibility());

        request.findViewById(R.id.bConnect).performClick();
        waitFor("status 1", () -> serverStatus() == 1);
        assertEquals(View.GONE, request.findViewById(R.id.layout_connect).getVisibility());
    }

    @Test
    public void drawerMenuOpensItsScreens() throws Exception {
        openRequest();
        // The help item opens mHelpUrl, which loads asynchronously, so the test waits for it
        // before using the menu.
        waitFor("the help address", () -> request.mHelpUrl != null);
        DrawerLayout drawer = request.findViewById(R.id.drawer_layout);

        drawer.openDrawer(GravityCompat.START);
        // The half-second idles let the drawer finish opening and closing before its state is
        // checked.
        idle(500);
        menu(R.string.menu_home);
        idle(500);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        menu(R.string.menu_changevehicle);
        assertEquals(request.getString(R.string.menu_changevehicle), ShadowToast.getTextOfLatestToast());

        menu(R.string.menu_help);
        // getNextStartedActivity takes the help intent off the queue, so the next checks see only
        // History and Credit.
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://localhost:4992/ayuda", help.getDataString());

        menu(R.string.menu_history);
        next(History.class);
        menu(R.string.menu_credit);
        next(Credit.class);
    }

    @Test
    public void logoutFreesTheVehicle() throws Exception {
        openRequest();

        menu(R.string.menu_logout);

        next(Login.class);
        // These are checked right after Login opens, so logout writes status 0 and available 1 on
        // vehicle3 before starting Login.
        assertEquals(0, serverStatus());
        assertEquals(1, ((Number) standIns.firebase.get("vehicles/vehicle3/available")).intValue());
        assertNull(request.mFirebaseRef.getAuth());
    }

    @Test
    public void changePasswordDialogChecksAndChanges() throws Exception {
        openRequest();
        menu(R.string.menu_changepassword);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView old = dialog.findViewById(R.id.oldPassword);
        TextView fresh = dialog.findViewById(R.id.newPassword);
        TextView confirm = dialog.findViewById(R.id.confirmPassword);

        // First try: new and confirmation passwords differ, and the error is set at once with no
        // wait. Second: they match but the old one is wrong, so its error is awaited. Third
        // succeeds.
        old.setText("taxi2016");
        fresh.setText("nueva2017");
        confirm.setText("nueva2018");
        dialog.findViewById(R.id.bRestart).performClick();
        assertEquals("No coinciden", confirm.getError().toString());

        old.setText("otra");
        confirm.setText("nueva2017");
        dialog.findViewById(R.id.bRestart).performClick();
        waitFor("the old-password error", () -> old.getError() != null);
        assertEquals("Contraseña incorrecta", old.getError().toString());

        old.setText("taxi2016");
        dialog.findViewById(R.id.bRestart).performClick();
        waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Cambio de contraseña exitoso.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void lostConnectionShowsPanelUntilItReturns() throws Exception {
        openRequest();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        LoginTest.network(connectivity, NetworkInfo.State.DISCONNECTED);
        // The wait ends on the first latest dialog that is not a ProgressDialog, which must then
        // be the connection alert.
        waitFor("the alert", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Ajustes de conexión", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(View.VISIBLE, request.findViewById(R.id.layout_noConnected).getVisibility());
        assertFalse(request.findViewById(R.id.buttonOnline).isEnabled());

        LoginTest.network(connectivity, NetworkInfo.State.CONNECTED);
        idle(200);
        assertEquals(View.GONE, request.findViewById(R.id.layout_noConnected).getVisibility());
        assertTrue(request.findViewById(R.id.buttonOnline).isEnabled());

        // One tap puts the driver back online; a trip in progress opens its screen, and this one
        // then follows no more requests.
        request.findViewById(R.id.bConnect).performClick();
        ListView list = request.findViewById(R.id.listRequests);
        waitFor("the list again", () -> list.getAdapter().getCount() == 1);
        assertEquals(1, serverStatus());
        // request3 in status 2 opens Maps; request4, written after it, starts nothing, since the
        // screen follows no requests once a trip screen is open.
        standIns.firebase.set("requests/request3", trip("driver1", 2));
        next(Maps.class);
        standIns.firebase.set("requests/request4", trip("driver1", 2));
        idle(1000);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void screenBeforeSignInBearsLostNetworkAndClosing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LoginTest.network(connectivity, NetworkInfo.State.DISCONNECTED);
        // The sticky broadcast is sent before the activity exists, so a receiver registered during
        // setup gets the disconnected state at once and the panel is visible right after setup.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        controller = Robolectric.buildActivity(Request.class).setup();
        request = controller.get();
        assertEquals(View.VISIBLE, request.findViewById(R.id.layout_noConnected).getVisibility());
        LoginTest.network(connectivity, NetworkInfo.State.CONNECTED);
        idle(200);
        assertEquals(View.GONE, request.findViewById(R.id.layout_noConnected).getVisibility());

        // Running the full teardown checks that closing a screen that never signed in goes through
        // without failing.
        controller.pause().stop().destroy();
    }
}
