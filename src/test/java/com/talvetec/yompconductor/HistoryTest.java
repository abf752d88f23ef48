/*
 * Drives History, HistoryDetail and Credit as the drawer would open them, over records written
 * through standIns.firebase after the session from signIn, and checks what each screen shows and
 * which screen it starts next. Most steps change the data behind an open screen and then use
 * waitFor or idle, so the app's Firebase listeners and other threads can reach the main looper
 * before the views are read. Where a screen is closed, the test changes the data again and checks
 * that the screen's fields keep their old values.
 */
package com.talvetec.yompconductor;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, a trip's detail and the purchase of credit, as the drawer and History open them. */
public class HistoryTest extends AppTestSupport {

    /**
     * Reads the text of a TextView found under the given view. Grid rows and the window's decor
     * view both work as roots.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsFinishedTripsAndOpensOne() throws Exception {
        // A finished trip (status 4) that has no clientRating. The grid expects two finished
        // trips: this one and a rated one already in the data.
        Map<String, Object> unrated = new HashMap<>();
        unrated.put("status", 4);
        unrated.put("driverId", "driver1");
        unrated.put("clientId", "client1");
        unrated.put("clientName", "María López");
        unrated.put("startDate", 1481890000000L);
        unrated.put("endDate", 1481890030000L);
        unrated.put("paymentTotal", 40);
        standIns.firebase.set("requests/request3", unrated);
        takeVehicle();
        signIn("juan@yomp.mx", "taxi2016");
        ActivityController<History> controller = Robolectric.buildActivity(History.class).setup();
        History history = controller.get();
        GridView grid = history.findViewById(R.id.grid_history);

        // The adapter is set and filled asynchronously, so the test waits for the count rather
        // than reading it once.
        waitFor("the finished trips", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        View rated = null, other = null;
        // Row order is not assumed: the rows are told apart by client name.
        for (int i = 0; i < 2; i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (text(row, R.id.name).equals("Luis Gómez")) rated = row; else other = row;
        }
        // The rated trip's paymentTotal is a double, so 85 is shown as "$85.0". The unrated row's
        // bar stays at 0.
        assertEquals("$85.0", text(rated, R.id.price));
        assertEquals(4f, ((RatingBar) rated.findViewById(R.id.ratingbar)).getRating(), 0);
        assertEquals(0f, ((RatingBar) other.findViewById(R.id.ratingbar)).getRating(), 0);
        ImageView route = rated.findViewById(R.id.mapping);
        waitFor("the route image", () -> route.getDrawable() != null);

        // The item click needs the adapter position of the rated trip, which is found from the
        // item's clientName.
        int position = ((com.talvetec.yompconductor.model.Requests) grid.getAdapter().getItem(0)).clientName.equals("Luis Gómez") ? 0 : 1;
        grid.performItemClick(rated, position, position);
        HistoryDetail detail = next(HistoryDetail.class);
        assertEquals("Luis Gómez", ((com.talvetec.yompconductor.model.Requests) detail.getIntent().getSerializableExtra("request")).clientName);

        // A trip that becomes finished joins the grid, one that is no longer finished leaves it.
        standIns.firebase.set("requests/request1/status", 4);
        // request1 turning finished adds a third row; request3 set back to status 3 removes its
        // row.
        waitFor("the newly finished trip", () -> grid.getAdapter().getCount() == 3);
        standIns.firebase.set("requests/request3/status", 3);
        waitFor("the trip no longer finished to go", () -> grid.getAdapter().getCount() == 2);

        history.findViewById(R.id.appbar_menu).performClick();
        next(Request.class);
        // After a full teardown, the progress dialog must not stay on screen.
        controller.pause().stop().destroy();
        assertFalse(history.progressDialog.isShowing());
    }

    @Test
    public void tripDetailShowsTheTripAndCallsTheClient() throws Exception {
        // A Requests object is built by hand and passed as the "request" extra, as History would
        // pass it.
        com.talvetec.yompconductor.model.Requests trip = new com.talvetec.yompconductor.model.Requests();
        // A client whose record arrives after the first tap.
        trip.clientId = "client3";
        trip.clientName = "Luis Gómez";
        trip.startDate = new java.sql.Timestamp(1481880000000L);
        // End minus start is 750000 ms, which is 12.5 minutes; the duration field is expected to
        // read "12 Minutos".
        trip.endDate = new java.sql.Timestamp(1481880750000L);
        trip.paymentTotal = 85.0;
        trip.clientRating = 4.0;
        trip.routeLargeURL = "http://localhost:4992/route/request2-large.png";
        HistoryDetail detail = Robolectric.buildActivity(HistoryDetail.class, new Intent().putExtra("request", trip)).setup().get();
        // Before the client's record has arrived there is no number to call.
        detail.findViewById(R.id.contact_button).performClick();
        // No telephone is known yet, so the tap must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        Map<String, Object> client = new HashMap<>();
        client.put("displayName", "Luis Gómez");
        client.put("telephone", "5555550303");
        // Writing the client's record lets the detail's listener fill mClient, which the later
        // call depends on.
        standIns.firebase.set("users/client3", client);

        assertEquals("Viajaste con Luis Gómez", text(detail.getWindow().getDecorView(), R.id.name));
        assertEquals("12 Minutos", text(detail.getWindow().getDecorView(), R.id.duration));
        assertEquals("$85.0", text(detail.getWindow().getDecorView(), R.id.payment));
        assertEquals(4f, ((RatingBar) detail.findViewById(R.id.rating)).getRating(), 0);
        assertEquals("Contacta a Luis", text(detail.getWindow().getDecorView(), R.id.contact_button));
        waitFor("the route image", () -> ((ImageView) detail.findViewById(R.id.mapping)).getDrawable() != null
                && detail.findViewById(R.id.loading).getVisibility() == View.GONE);

        // The second tap only works once mClient is set.
        waitFor("the client", () -> detail.mClient != null);
        detail.findViewById(R.id.contact_button).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555550303", call.getDataString());

        // An incoming call from a number other than the client's must not raise a toast. idle lets
        // the broadcast's work run on the main looper.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5599998888"));
        idle(200);
        assertNull(ShadowToast.getTextOfLatestToast());
        // A ringing call from the client's own number shows the "client is calling" toast.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5555550303"));
        idle(200);
        assertEquals("Tu cliente está llamando", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.appbar_menu).performClick();
        next(History.class);
        // Left, the detail follows the client's record no more.
        standIns.firebase.set("users/client3/telephone", "5555559999");
        idle(1000);
        // mClient still holds the number it had before the screen was left.
        assertEquals("5555550303", detail.mClient.telephone);
    }

    @Test
    public void buyingCreditShowsReferenceAndBarcode() throws Exception {
        // takeVehicle and signIn give the app a session and a driver record, and Credit reads
        // mDriver from that record.
        takeVehicle();
        signIn("juan@yomp.mx", "taxi2016");
        Credit credit = Robolectric.buildActivity(Credit.class).setup().get();
        waitFor("the driver's credit", () -> credit.mDriver != null);
        // The toolbar shows driverCredit as a double, here 150.
        assertEquals("$150.0", text(credit.findViewById(R.id.toolbar), R.id.tCredit));

        // Choosing an amount swaps the amount buttons for the payment panel right away, while the
        // reference arrives later.
        credit.findViewById(R.id.bCredit100).performClick();

        assertEquals(View.VISIBLE, credit.findViewById(R.id.lPaynet).getVisibility());
        assertEquals(View.GONE, credit.findViewById(R.id.lButtonsCredit).getVisibility());
        TextView reference = credit.findViewById(R.id.tReference);
        waitFor("the reference", () -> reference.getText().length() > 0);
        // The reference must be exactly 18 digits.
        assertTrue(reference.getText().toString().matches("\\d{18}"));
        waitFor("the barcode", () -> ((ImageView) credit.findViewById(R.id.iCodebar)).getDrawable() != null);

        credit.findViewById(R.id.appbar_menu).performClick();
        next(Request.class);
    }

    @Test
    public void creditWaitsForTheDriverAndOffersTheAmountsAgainAfterAFailedCharge() throws Exception {
        // Without a session the driver's data never arrives: the amounts do nothing.
        ActivityController<Credit> early = Robolectric.buildActivity(Credit.class).setup();
        // No session means mDriver stays null, so the tap leaves the amount buttons showing.
        early.get().findViewById(R.id.bCredit100).performClick();
        assertEquals(View.VISIBLE, early.get().findViewById(R.id.lButtonsCredit).getVisibility());
        early.pause().stop().destroy();

        takeVehicle();
        signIn("juan@yomp.mx", "taxi2016");
        ActivityController<Credit> controller = Robolectric.buildActivity(Credit.class).setup();
        Credit credit = controller.get();
        waitFor("the driver's credit", () -> credit.mDriver != null);
        // Stopping standIns.payment makes the charge fail, which must bring the amount buttons
        // back and close the progress dialog.
        standIns.payment.stop();
        credit.findViewById(R.id.bCredit200).performClick();

        waitFor("the amounts again", () -> credit.findViewById(R.id.lButtonsCredit).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, credit.findViewById(R.id.lPaynet).getVisibility());
        assertFalse(credit.progressDialog.isShowing());

        // Closed, the screen follows the driver's record no more.
        controller.pause().stop().destroy();
        // Written after destroy: the 90 must not reach mDriver, whose credit stays at 150.
        standIns.firebase.set("users/driver1/driverCredit", 90);
        idle(1000);
        assertEquals(150.0, credit.mDriver.driverCredit, 0);
    }

    @Test
    public void chargeReplyWithoutPaymentMethodShowsNoReference() throws Exception {
        // The driver's displayName is removed before sign-in. The charge is still sent once, and
        // the reference stays empty while lPaynet stays visible.
        standIns.firebase.set("users/driver1/displayName", null);
        takeVehicle();
        signIn("juan@yomp.mx", "taxi2016");
        Credit credit = Robolectric.buildActivity(Credit.class).setup().get();
        waitFor("the driver's credit", () -> credit.mDriver != null);

        credit.findViewById(R.id.bCredit200).performClick();

        // charges() counts the requests standIns.payment has received. idle then gives any reply
        // time to be shown.
        waitFor("the charge", () -> standIns.payment.charges() == 1);
        idle(3000);
        assertEquals("", ((TextView) credit.findViewById(R.id.tReference)).getText().toString());
        assertEquals(View.VISIBLE, ((LinearLayout) credit.findViewById(R.id.lPaynet)).getVisibility());
    }
}
