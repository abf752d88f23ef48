/*
 * Drives one trip request from the driver's side. onCreate takes the request key from the
 * "keyRequest" extra, listens to requests/<key>, and gives the message list adapter the messages
 * node, the field requestId and the key. Each snapshot goes to showRequest, which stores the
 * status and client name and labels the single action button. At status 4 it opens Payment, then
 * Rating, or finishes. A press calls moveOn, which writes the next status and disables the button
 * until the next snapshot enables it again. mOpenedScreen stops repeated snapshots from opening
 * the same screen twice.
 */
package com.talvetec.yompconductor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.talvetec.yompconductor.adapters.MessageListAdapter;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The trip screen that Request opens with "keyRequest". It follows the request, moves it on
 * (accepted 2, client aboard 3, finished 4) and lists its messages; a finished trip goes to
 * Payment, then to Rating, and a paid and rated one back to Request.
 */
public class Maps extends AppCompatActivity {

    private static final String TAG = Maps.class.getSimpleName();

    Firebase mFirebaseRef;
    Firebase mRequestRef;
    ValueEventListener mRequestListener;
    MessageListAdapter mMessageListAdapter;

    String mKeyRequest;
    String mClientName;
    /**
     * The last status read from the request, or 1 when the request has none; moveOn picks the next
     * status from it.
     */
    int mStatus;
    // The screen opened last for this trip, so that repeated snapshots open it once.
    Class<?> mOpenedScreen;

    TextView tName;
    TextView tStreet;
    Button bAction;
    Button menuActionBar;
    Toolbar toolbar;
    ActionBar actionBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        ConnectTracker.init(this);

        // getSerializableExtra gives null when the extra is missing, and toString would then
        // throw, so this screen cannot start without the key.
        mKeyRequest = getIntent().getSerializableExtra("keyRequest").toString();

        Firebase.setAndroidContext(this);
        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));
        mRequestRef = mFirebaseRef.child("requests").child(mKeyRequest);

        tName = (TextView) findViewById(R.id.name);
        tStreet = (TextView) findViewById(R.id.street);
        bAction = (Button) findViewById(R.id.bAction);
        // Stays disabled until the first snapshot sets mStatus; a press before then would act on
        // the default 0 and write status 2.
        bAction.setEnabled(false);
        bAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveOn();
            }
        });

        mMessageListAdapter = new MessageListAdapter(mFirebaseRef.child("messages"), this, R.layout.listitem_message, "requestId", mKeyRequest);
        ((ListView) findViewById(R.id.listMessages)).setAdapter(mMessageListAdapter);

        mRequestListener = new onValueRequestEventListener();
        mRequestRef.addValueEventListener(mRequestListener);

        setToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopListeners();
    }

    /**
     * Shared by onDestroy and by open, which stops listening before it leaves for Rating.
     */
    private void stopListeners() {
        mRequestRef.removeEventListener(mRequestListener);
        mMessageListAdapter.cleanup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectTracker.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectTracker.onPause();
    }

    /**
     * Left empty so the back key does nothing; this screen closes only through the finish calls in
     * showRequest and open.
     */
    @Override
    public void onBackPressed() {
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        menuActionBar = (Button) toolbar.findViewById(R.id.appbar_menu);
        menuActionBar.setVisibility(View.GONE);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Assigned -> accepted (2) -> client aboard (3, startDate) -> finished (4, endDate); the dates
     * are the server's time.
     */
    private void moveOn() {
        HashMap<String, Object> update = new HashMap<>();
        // showRequest reads a missing status as 1, so a fresh request is accepted first. From
        // status 4 up no branch matches and the map stays empty, but the button is hidden by then.
        if (mStatus < 2) {
            update.put("status", 2);
        } else if (mStatus == 2) {
            update.put("status", 3);
            update.put("startDate", ServerValue.TIMESTAMP);
        } else if (mStatus == 3) {
            update.put("status", 4);
            update.put("endDate", ServerValue.TIMESTAMP);
        }
        // Disabled before the write so quick repeated presses don't send the same update again;
        // showRequest enables it once the new snapshot arrives.
        bAction.setEnabled(false);
        mRequestRef.updateChildren(update);
    }

    private void showRequest(DataSnapshot request) {
        // getValue gives null when status is absent, and that case is read as 1, the assigned
        // state.
        Integer status = request.child("status").getValue(Integer.class);
        mStatus = status != null ? status : 1;
        mClientName = request.child("clientName").getValue(String.class);
        tName.setText(mClientName);
        tStreet.setText(request.child("origin").child("text").getValue(String.class));

        // Below 4 the label follows the status: under 2 it is accept, 2 is start and 3 is finish.
        // For example, status 2 shows maps_button_start, and a press then writes 3 with startDate.
        if (mStatus < 4) {
            bAction.setText(mStatus < 2 ? R.string.maps_button_accept : mStatus == 2 ? R.string.maps_button_start : R.string.maps_button_finish);
            bAction.setEnabled(true);
            return;
        }
        bAction.setVisibility(View.GONE);
        // Payment comes first until paymentTotal exists, then Rating until clientRating exists;
        // once both exist the trip is done and the screen closes.
        if (!request.hasChild("paymentTotal")) {
            open(Payment.class);
        } else if (!request.hasChild("clientRating")) {
            open(Rating.class);
        } else {
            finish();
        }
    }

    private void open(Class<?> screen) {
        // Every snapshot at status 4 or above reaches here again, so a screen already opened is
        // skipped. Payment and Rating are different classes, so each still opens once.
        if (screen == mOpenedScreen) return;
        mOpenedScreen = screen;
        Intent intent = new Intent(Maps.this, screen);
        intent.putExtra("keyRequest", mKeyRequest);
        // Going to Rating also ends this screen and removes its listeners, so no later snapshot
        // reopens anything. Payment keeps this screen alive so it can see paymentTotal arrive.
        if (screen == Rating.class) {
            intent.putExtra("clientName", mClientName);
            stopListeners();
            finish();
        }
        startActivity(intent);
    }

    private class onValueRequestEventListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A snapshot with no children, as for a request that does not exist, is ignored and
            // the screen keeps what it shows.
            if (dataSnapshot.getChildrenCount() != 0) {
                showRequest(dataSnapshot);
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // A cancelled listener only logs; the screen stays as it was last shown.
            Log.i(TAG, firebaseError.getMessage());
        }
    }
}
