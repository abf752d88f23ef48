/*
 * Tests of the trip screens Maps, Payment and Rating, each built directly from an intent carrying
 * keyRequest, mostly for the demo request1. Maps steps the request through status 2, 3 and 4 with
 * one action button, writing startDate and endDate, then opens Payment. Payment works out the cash
 * and credit parts from the entered cost and the client's credit, shows them on a first tap and
 * writes them on a second. Rating requires a reason for a low rating and returns to Request.
 * Results are read back from requests/request1 through the request helper.
 */
package com.talvetec.yompconductor;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip as Request opens it: Maps, then Payment and Rating. */
public class TripTest extends AppTestSupport {

    /**
     * Builds an explicit intent within the app's package carrying keyRequest, the extra each of
     * these screens is given.
     */
    private static Intent trip(Class<?> screen, String keyRequest) {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.talvetec.yompconductor", screen.getName()).putExtra("keyRequest", keyRequest);
    }

    private Object request(String field) {
        return standIns.firebase.get("requests/request1/" + field);
    }

    @Test
    public void tripMovesOnFromAcceptanceToPaymentAndRating() throws Exception {
        Maps maps = Robolectric.buildActivity(Maps.class, trip(Maps.class, "request1")).setup().get();
        Button action = maps.findViewById(R.id.bAction);
        // The action button stays disabled until the request loads, and again after each tap until
        // the write lands, so each step waits for both the new status and the button.
        waitFor("the request", () -> action.isEnabled());
        assertEquals("María López", ((TextView) maps.findViewById(R.id.name)).getText().toString());
        assertEquals("Av. Juárez 10, Centro", ((TextView) maps.findViewById(R.id.street)).getText().toString());
        ListView messages = maps.findViewById(R.id.listMessages);
        waitFor("the trip's message", () -> messages.getAdapter().getCount() == 1);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("Estoy en la esquina, junto al Palacio de Bellas Artes", ((TextView) row.findViewById(R.id.message)).getText().toString());

        assertEquals(maps.getString(R.string.maps_button_accept), action.getText().toString());
        action.performClick();
        waitFor("status 2", () -> ((Number) request("status")).intValue() == 2 && action.isEnabled());
        assertEquals(maps.getString(R.string.maps_button_start), action.getText().toString());
        action.performClick();
        waitFor("status 3", () -> ((Number) request("status")).intValue() == 3 && action.isEnabled());
        assertTrue(((Number) request("startDate")).longValue() > 0);
        assertNull(request("endDate"));
        // The third tap ends the trip: status 4 and endDate are written and Payment opens.
        action.performClick();

        Payment payment = next(Payment.class);
        assertEquals(4, ((Number) request("status")).intValue());
        assertTrue(((Number) request("endDate")).longValue() >= ((Number) request("startDate")).longValue());
        waitFor("the client", () -> payment.mClient != null);
        ((EditText) payment.findViewById(R.id.cost)).setText("50");
        // Two taps, because the first only shows the amount due and the second writes the payment
        // and opens Rating.
        payment.findViewById(R.id.btn_continue).performClick();
        payment.findViewById(R.id.btn_continue).performClick();

        Rating rating = next(Rating.class);
        assertEquals("request1", rating.getIntent().getStringExtra("keyRequest"));
        assertEquals("María López", rating.getIntent().getStringExtra("clientName"));
    }

    @Test
    public void paidAndRatedTripClosesTheTrip() throws Exception {
        Maps maps = Robolectric.buildActivity(Maps.class, trip(Maps.class, "request2")).setup().get();
        // request2 is already paid and rated in the demo data, so Maps closes itself without
        // starting another screen.
        waitFor("the trip to close", maps::isFinishing);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    private Payment openPayment() throws Exception {
        Payment payment = Robolectric.buildActivity(Payment.class, trip(Payment.class, "request1")).setup().get();
        waitFor("the client", () -> payment.mClient != null);
        return payment;
    }

    @Test
    public void paymentWithoutClientCreditWritesTheTotal() throws Exception {
        // The client's record arrives only after a first tap, which waits for it.
        standIns.firebase.set("requests/request1/clientId", "client3");
        ActivityController<Payment> controller = Robolectric.buildActivity(Payment.class, trip(Payment.class, "request1")).setup();
        Payment payment = controller.get();
        ((EditText) payment.findViewById(R.id.cost)).setText("85");
        idle(500);
        // This tap comes before the client exists; it writes no payment, as checked once the
        // client arrives.
        payment.findViewById(R.id.btn_continue).performClick();
        Map<String, Object> client = new java.util.HashMap<>();
        client.put("displayName", "Ana Ruiz");
        client.put("userCredit", 0);
        standIns.firebase.set("users/client3", client);
        waitFor("the client", () -> payment.mClient != null);
        assertNull(request("paymentTotal"));

        ((EditText) payment.findViewById(R.id.cost)).setText("");
        // An empty cost is refused with a toast and nothing is written.
        payment.findViewById(R.id.btn_continue).performClick();
        assertEquals("Ingrese el total a cobrar.", ShadowToast.getTextOfLatestToast());

        ((EditText) payment.findViewById(R.id.cost)).setText("85");
        payment.findViewById(R.id.btn_continue).performClick();

        // With userCredit 0 the whole 85 is cash: total 85, cash 85, credit 0, and
        // event_paymentDriver stays unset.
        waitFor("the payment", () -> request("paymentTotal") != null);
        assertEquals(85.0, ((Number) request("paymentTotal")).doubleValue(), 0);
        assertEquals(85.0, ((Number) request("paymentCash")).doubleValue(), 0);
        assertEquals(0.0, ((Number) request("paymentYompCredit")).doubleValue(), 0);
        assertNull(request("event_paymentDriver"));
        assertTrue(payment.isFinishing());

        // Closed, the screen follows neither the request nor the client, and shows no dialog.
        controller.pause().stop().destroy();
        // Once destroyed, the loading dialog is closed, and a later change of the client's credit
        // to 25 leaves mClient at 0.
        assertFalse(payment.pdLoading.isShowing());
        standIns.firebase.set("users/client3/userCredit", 25);
        idle(1000);
        assertEquals(0.0, payment.mClient.userCredit, 0);
    }

    @Test
    public void paymentWithClientCreditShowsDiscountThenWritesIt() throws Exception {
        Payment payment = openPayment();
        EditText cost = payment.findViewById(R.id.cost);
        cost.setText("100");

        // request1's client has a credit of 30: the first tap shows "$100.0 - $30.0", puts 100 −
        // 30 = 70.0 in the cost field and locks it; nothing is written until the second tap.
        payment.findViewById(R.id.btn_continue).performClick();
        assertEquals("$100.0 - $30.0", ((TextView) payment.findViewById(R.id.yompCredit)).getText().toString());
        assertEquals("70.0", cost.getText().toString());
        assertFalse(cost.isEnabled());
        idle(500);
        assertNull(request("paymentTotal"));

        payment.findViewById(R.id.btn_continue).performClick();
        waitFor("the payment", () -> request("paymentTotal") != null);
        assertEquals(100.0, ((Number) request("paymentTotal")).doubleValue(), 0);
        assertEquals(70.0, ((Number) request("paymentCash")).doubleValue(), 0);
        assertEquals(30.0, ((Number) request("paymentYompCredit")).doubleValue(), 0);
        // Unlike the payment without credit, this one stamps event_paymentDriver with a positive
        // time.
        assertTrue(((Number) request("event_paymentDriver")).longValue() > 0);
        assertTrue(payment.isFinishing());
    }

    @Test
    public void lowRatingNeedsReasonAndOtherNeedsText() throws Exception {
        Rating rating = Robolectric.buildActivity(Rating.class, trip(Rating.class, "request1").putExtra("clientName", "María López")).setup().get();
        Button submit = rating.findViewById(R.id.btn_continue);
        RatingBar stars = rating.findViewById(R.id.ratingBar);
        // Submit stays disabled until a rating is set; 5 stars needs no reason, while 2 shows the
        // reason group and needs one.
        assertFalse(submit.isEnabled());
        assertEquals(rating.getString(R.string.rating_name_text) + " María López", ((TextView) rating.findViewById(R.id.name_rating)).getText().toString());

        stars.setRating(5);
        assertTrue(submit.isEnabled());
        assertEquals(View.GONE, rating.findViewById(R.id.lradioGroup).getVisibility());

        stars.setRating(2);
        assertEquals(View.VISIBLE, rating.findViewById(R.id.lradioGroup).getVisibility());
        assertFalse(submit.isEnabled());
        ((RadioButton) rating.findViewById(R.id.rLate)).setChecked(true);
        assertTrue(submit.isEnabled());
        ((RadioButton) rating.findViewById(R.id.rOther)).setChecked(true);
        // Choosing Other disables submit again until text is entered in tComplainsText.
        assertFalse(submit.isEnabled());
        EditText reason = rating.findViewById(R.id.tComplainsText);
        reason.setText("Dejó basuras");
        // Deleting the last character, index 11 of 12, checks that the button follows later edits
        // and that the saved text is the edited one.
        reason.getText().delete(11, 12);
        assertTrue(submit.isEnabled());

        submit.performClick();

        next(Request.class);
        // The 2-star rating is stored as 2.0 with a positive event_rateClient time, and
        // complainsDriver holds the Other flag with its text.
        assertEquals(2.0, ((Number) request("clientRating")).doubleValue(), 0);
        assertTrue(((Number) request("event_rateClient")).longValue() > 0);
        Map<?, ?> complains = (Map<?, ?>) request("complainsDriver");
        assertEquals(true, complains.get("other"));
        assertEquals("Dejó basura", complains.get("otherText"));
    }
}
