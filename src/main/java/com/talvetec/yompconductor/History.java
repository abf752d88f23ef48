/*
 * Shows the signed-in driver's past requests in a grid and opens a detail screen for a tapped one.
 * The first non-null auth state starts a 5-second timer that closes the loading dialog. It also
 * binds to the grid a HistoryListAdapter built on the "requests" node, the key "driverId" and the
 * user's uid. Each data change restarts that timer and selects grid position 1. The toolbar button
 * and item taps remove the auth listener before starting the next activity.
 */
package com.talvetec.yompconductor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.talvetec.yompconductor.adapters.HistoryListAdapter;
import com.talvetec.yompconductor.model.Requests;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class History extends AppCompatActivity {

    Firebase.AuthStateListener mAuthStateListener;
    AuthData mAuthData;
    Firebase mFirebaseRef;
    Firebase mRequestRef;
    HistoryListAdapter mHistoryListAdapter;

    /**
     * Set once the adapter is built, so later auth callbacks do not build it again.
     */
    boolean isLoadHistory = false;
    /**
     * True only while onChanged runs; the timer's onFinish skips dismissal while it is set.
     */
    boolean isSearching = false;

    Requests mRequest;

    Button menuActionBar;
    Toolbar toolbar;
    ActionBar actionBar;

    ProgressDialog progressDialog;
    CountDownTimer progressCount;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy applies its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        ConnectTracker.init(this);

        Firebase.setAndroidContext(this);
        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));
        mRequestRef = mFirebaseRef.child("requests");
        mAuthStateListener = new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData authData) {
                setAuthenticatedUser(authData);
            }
        };
        mFirebaseRef.addAuthStateListener(mAuthStateListener);

        // The dialog stays up until the timer ends or the activity is destroyed; touches outside
        // it do not close it.
        progressDialog= new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Cargando historial...");
        progressDialog.show();

        setToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
        // progressCount is null when auth never arrived; cancelling it stops onFinish from
        // touching the dialog later.
        if (progressCount != null) progressCount.cancel();
        progressDialog.dismiss();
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
     * Removes only the auth listener before leaving; the adapter is not touched.
     */
    private void stopListeners(){
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
    }

    /**
     * No items are added, so the options menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back presses are ignored; the toolbar button is the way to Request.
     */
    @Override
    public void onBackPressed(){
        return;
    }

    private void setToolbar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        menuActionBar = (Button) toolbar.findViewById(R.id.appbar_menu);
        menuActionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                stopListeners();
                Intent intent = new Intent(History.this,Request.class);
                startActivity(intent);
            }
        });
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void setAuthenticatedUser(AuthData authData) {
        mAuthData = authData;
        if (authData != null && !isLoadHistory) {

            // 5000 ms in total with 1000 ms ticks; onTick does nothing, so only onFinish matters.
            progressCount = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (progressDialog.isShowing() && !isSearching) {
                        progressDialog.dismiss();
                    }
                }
            };

            progressCount.start();

            // Runs with mAuthData already set, since the adapter is given its uid.
            onStartHistoryRequests();
            isLoadHistory = true;
        }
    }

    private void onStartHistoryRequests() {
        final GridView gridView = (GridView) findViewById(R.id.grid_history);

        mHistoryListAdapter = new HistoryListAdapter(mRequestRef, this, R.layout.listitem_history, "driverId", mAuthData.getUid());
        gridView.setAdapter(mHistoryListAdapter);
        mHistoryListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                isSearching = true;
                // Starting the timer again keeps the dialog up to 5 seconds after the latest
                // change.
                progressCount.start();
                // Selects the second item, position 1.
                gridView.setSelection(1);
                isSearching = false;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mRequest = (Requests) parent.getItemAtPosition(position);
                stopListeners();
                Intent destiny = new Intent(History.this, HistoryDetail.class);
                // Passes the tapped Requests as an extra, which requires it to be Serializable or
                // Parcelable.
                destiny.putExtra("request", mRequest);
                startActivity(destiny);
            }
        });
    }
}
