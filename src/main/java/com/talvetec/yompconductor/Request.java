/*
 * Runs the driver's main screen against a Firebase database. Each sign-in event goes through
 * setAuthenticatedUser, which first compares the installed version code with a required one, then
 * loads the per-trip charge, the driver record, the driver's status and vehicle, and watches the
 * driver's requests and assigned-request list. The online toggle writes status 1 or 0 under
 * driversStatus and starts or stops GPS tracking and the assigned list together, while a driver
 * below the charge is written as status 2 and locked offline. Connectivity broadcasts flip
 * isConnected, which shows an offline block and reattaches the request listener when a network
 * returns. Leaving for a trip, history or credit screen calls stopListeners, and onRestart undoes
 * it through the auth listener. A reflective Model copies snapshot children onto same-named public
 * fields of the model classes.
 */
package com.talvetec.yompconductor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinex.connectsdk.ConnectPushNotification;
import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.talvetec.yompconductor.adapters.AssignedRequestListAdapter;
import com.talvetec.yompconductor.model.AssignedRequests;
import com.talvetec.yompconductor.model.DriversStatus;
import com.talvetec.yompconductor.model.Located;
import com.talvetec.yompconductor.model.Requests;
import com.talvetec.yompconductor.model.User;
import com.talvetec.yompconductor.model.Vehicle;
import com.talvetec.yompconductor.util.GPSTracker;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The fields below are shared state read and written by Firebase callbacks, the connectivity
 * receiver, timers and click handlers, so a flag set in one place changes what the others do.
 */
public class Request extends AppCompatActivity {

    private static final String TAG = Request.class.getSimpleName();
    /**
     * Root reference; the five references below are its direct children, built in onCreate.
     */
    Firebase mFirebaseRef;
    Firebase mRequestRef;
    Firebase mAssignedRequestRef;
    Firebase mDriverRef;
    Firebase mDriverStatusRef;
    Firebase mVehicleRef;

    View lConnect, lNoConnected, lNoCredit;
    /**
     * Set after the first successful setup so the GPS tracker and assigned-request list are built
     * once, however often the auth listener fires.
     */
    boolean isLoadRequests = false;
    /**
     * The vehicle is read once per activity, although the status listener runs again after every
     * onRestart.
     */
    boolean isVehicleListenerApply = false;

    /**
     * Five-second timer that closes the loading dialog; created in setAuthenticatedUser before the
     * request listener is attached, and restarted by every added request.
     */
    CountDownTimer progressCount;
    TextView bConnect;
    TextView bOnline;
    /**
     * True while the driver is online; the toggle flips it and writes it as 1 or 0, and the
     * offline and no-credit paths force it to false.
     */
    Boolean status = true;

    ValueEventListener mDriverListener;
    ValueEventListener mDriverStatusListener;
    ValueEventListener mVehicleListener;

    ChildEventListener mRequestListener;
    ValueEventListener mConnectedListener;
    ValueEventListener mConnectionStatusListener;
    Firebase.AuthStateListener mAuthStateListener;

    /**
     * Keys taken from snapshots: mKeyDriver is needed to detach the driver listener, mKeyVehicle
     * is where logout marks the vehicle available.
     */
    String mKeyVehicle, mKeyDriversStatus, mKeyDriver;
    String mHelpUrl, mHome, mHistory, mChangeVehicule, mChangePassword, mLogout, mHelp, mYompCredit;
    /**
     * Charge read from valuesDriver/charge; a driver whose credit is below it is put into the
     * no-credit state.
     */
    Double mCharge;
    Vehicle mVehicle;
    DriversStatus mDriversStatus;
    User mDriver;
    AuthData mAuthData;

    AssignedRequests mAssignedRequest;
    AssignedRequestListAdapter mAssignedRequestListAdapter;

    //Navigation and UI
    TextView tEmailNav, tUsernameNav, tCredit;
    ImageView iProfileNav;
    DrawerLayout drawerLayout;
    ActionBar actionBar;
    TextView mCredit;
    Button menuActionBar;
    Toolbar toolbar;
    GPSTracker mGPSTracker;

    ProgressDialog progressDialog;
    /**
     * isSearching is true only while onChildAdded runs, so the timer won't close the dialog
     * mid-check; isClosed true lets an unfinished trip open Maps automatically, and a tap on a
     * list item sets it false.
     */
    boolean isSearching = false , isClosed = true , isNoCredit = false ;
    // Set by stopListeners: what it stopped starts again when the driver comes back (onRestart).
    boolean isStopped = false;

    private BroadcastReceiver mNetworkStateIntentReceiver;
    private IntentFilter mNetworkStateChangedFilter;
    private ConnectivityManager connectivityManager = null;
    private NetworkInfo mobNetInfo, wifiNetInfo;
    /**
     * Keeps the settings dialog to one per outage; cleared when a network connects.
     */
    private boolean isAlertConnected = false;
    /**
     * Starts true so a first broadcast reporting a network doesn't reattach a listener that was
     * never detached.
     */
    private boolean isConnected = true;

    NotificationManager mNotificationManager;

    /**
     * Music-stream volume saved before the alert sound is played and put back when it completes.
     */
    int userVolume ;
    AudioManager mAudioManager;
    MediaPlayer mMediaPlayer;

    /**
     * True between onPause and onResume, so sendNotification only posts while the screen is not in
     * front.
     */
    boolean activeNotification = false ;

    /////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls further down.
        setContentView(R.layout.activity_request);

        // Sets the default font path and the attribute used to override it per view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // ConnectTracker is initialised before the notification is configured and push
        // registration starts.
        ConnectTracker.init(this);

        //Connect Push Notifications
        ConnectPushNotification push = new ConnectPushNotification(Request.this);
        push.setSmallIcon(R.drawable.yomp_logo);
        push.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        ConnectTracker.setNotification(push);
        String sender_id = "YOUR_GCM_SENDER_ID";
        ConnectTracker.initPushNotifications(sender_id);

        // Used by sendNotification.
        mNotificationManager = (NotificationManager) getSystemService(Request.NOTIFICATION_SERVICE);

        //Check Networks Status
        mNetworkStateChangedFilter = new IntentFilter();
        // The receiver only hears connectivity changes.
        mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mNetworkStateIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Mobile data is checked before Wi-Fi. When either is connected after an outage,
                // the request listener is attached anew (the one still attached is taken off), so
                // its first events bring the requests the driver may have missed while offline.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    mobNetInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    wifiNetInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if (mobNetInfo != null
                            && mobNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

                        if (!isConnected) {
                            if (mAuthData != null) {
                                mRequestRef.removeEventListener(mRequestListener);
                                // Query limited to requests whose driverId equals the signed-in
                                // uid; attaching it replays every match through onChildAdded.
                                mRequestRef.orderByChild("driverId").equalTo(mAuthData.getUid()).addChildEventListener(mRequestListener);
                            }
                        }

                        isConnected = true;
                        isAlertConnected = false;
                        // With isConnected now true this only restores the views if the offline
                        // block is showing.
                        showMessageNoConnected();
                    } else if (wifiNetInfo != null
                            && wifiNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        if (!isConnected) {
                            if (mAuthData != null) {
                                mRequestRef.removeEventListener(mRequestListener);
                                mRequestRef.orderByChild("driverId").equalTo(mAuthData.getUid()).addChildEventListener(mRequestListener);
                            }
                        }

                        isConnected = true;
                        isAlertConnected = false;
                        showMessageNoConnected();
                    } else if (!isAlertConnected) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Request.this);
                        alertDialog.setTitle("Ajustes de conexión");
                        alertDialog.setMessage("Conexión a internet no esta activado. ¿Ir al menu de ajustes para activarlo?");
                        alertDialog.setPositiveButton("Ajustes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                startActivity(intent);
                            }
                        });

                        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();

                        // isConnected must be false before showMessageNoConnected, which reads it
                        // to choose the offline branch.
                        isConnected = false;
                        showMessageNoConnected();
                        isAlertConnected = true;
                    }
                }
            }
        };

        // The Firebase client needs the Android context before any reference is created.
        Firebase.setAndroidContext(this);

        // Database URL comes from a string resource.
        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));

        mRequestRef = mFirebaseRef.child("requests");
        mAssignedRequestRef = mFirebaseRef.child("assignedRequests");
        mDriverRef = mFirebaseRef.child("users");
        mDriverStatusRef = mFirebaseRef.child("driversStatus");
        mVehicleRef = mFirebaseRef.child("vehicles");

        // Each listener object is made once and kept, because removeEventListener detaches by the
        // same instance that was added.
        mDriverListener = new onValueDriverEventListener();
        mDriverStatusListener = new onValueDriverStatusEventListener();
        mVehicleListener = new onValueVehicleEventListener();
        mRequestListener = new onChildRequestEventListener();

        // Called with the current auth state when attached and again on every change; authData is
        // null when signed out.
        mAuthStateListener = new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData authData) {
                setAuthenticatedUser(authData);
            }
        };

        // Adding the listener starts the whole setup through setAuthenticatedUser; onRestart
        // re-adds it to run the setup again.
        mFirebaseRef.addAuthStateListener(mAuthStateListener);

        mHome = getString(R.string.menu_home);
        mHistory = getString(R.string.menu_history);
        mChangeVehicule = getString(R.string.menu_changevehicle);
        mChangePassword = getString(R.string.menu_changepassword);
        mLogout = getString(R.string.menu_logout);
        mHelp = getString(R.string.menu_help);
        mYompCredit = getString(R.string.menu_credit);

        // Shown until sign-in loads and the search timer closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Cargando sesión...");
        progressDialog.show();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The drawer items only react if the navigation view exists in the layout.
        if (null != navigationView) {
            setupDrawerContent(navigationView);
        }

        lConnect = findViewById(R.id.layout_connect);
        lNoConnected = findViewById(R.id.layout_noConnected);
        lNoCredit =  findViewById(R.id.layout_noCredit);
        bConnect = (TextView) findViewById(R.id.bConnect);
        bOnline = (TextView) findViewById(R.id.buttonOnline);

        // When status is true the driver goes offline: grey button, connect prompt shown, GPS
        // stopped and the list cleaned; otherwise the reverse. status is flipped afterwards, so
        // going offline writes 0 and going online writes 1. Relies on sign-in having set mAuthData
        // and mGPSTracker.
        bOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (status) {
                    bOnline.setBackground(getResources().getDrawable(R.drawable.button_graysmall));
                    bOnline.setText(getResources().getText(R.string.request_buttondisconnected_text));
                    lConnect.setVisibility(View.VISIBLE);
                    mGPSTracker.stopUsingGPS();
                    onStopAssignedRequest();
                } else {
                    bOnline.setBackground(getResources().getDrawable(R.drawable.button_redsmall));
                    bOnline.setText(getResources().getText(R.string.request_buttonconnected_text));
                    lConnect.setVisibility(View.GONE);
                    mGPSTracker.Start();
                    onStartAssignedRequest();
                }
                status = !status;
                mDriverStatusRef.child(mAuthData.getUid()).child("status").setValue(status ? 1 : 0);
            }
        });

        // Same handler as bOnline; both flip the one status field, so the two controls can't
        // disagree.
        bConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (status) {
                    bOnline.setBackground(getResources().getDrawable(R.drawable.button_graysmall));
                    bOnline.setText(getResources().getText(R.string.request_buttondisconnected_text));
                    lConnect.setVisibility(View.VISIBLE);
                    mGPSTracker.stopUsingGPS();
                    onStopAssignedRequest();
                } else {
                    bOnline.setBackground(getResources().getDrawable(R.drawable.button_redsmall));
                    bOnline.setText(getResources().getText(R.string.request_buttonconnected_text));
                    lConnect.setVisibility(View.GONE);
                    mGPSTracker.Start();
                    onStartAssignedRequest();
                }
                status = !status;
                mDriverStatusRef.child(mAuthData.getUid()).child("status").setValue(status ? 1 : 0);
            }
        });

    }


    /////////////////////////////////////////////////////////////////////////////////

    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        ConnectTracker.onResume();
        registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
        unregisterReceiver(mNetworkStateIntentReceiver);
        registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
        // In front again, so new list changes don't post notifications.
        activeNotification = false ;
    }

    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        ConnectTracker.onPause();
        // The receiver is only registered while the activity is resumed.
        unregisterReceiver(mNetworkStateIntentReceiver);
        // From here on, assigned-list changes post a notification and play the alert sound.
        activeNotification = true ;
    }

    /**
     * Back from a screen opened after stopListeners (a trip): the auth listener sets the driver's
     * listeners up again, and an online driver's GPS and list start again.
     */
    protected void onRestart() {
        super.onRestart();
        // Only a return after stopListeners needs restoring; a plain restart leaves everything
        // attached.
        if (isStopped) {
            isStopped = false;
            // Lets the request listener open an unfinished trip again after a return.
            isClosed = true;
            // Re-adding runs setAuthenticatedUser, which reattaches the driver, status and request
            // listeners; isLoadRequests is already true there, so GPS and the list are restarted
            // here instead.
            mFirebaseRef.addAuthStateListener(mAuthStateListener);
            if (status) {
                mGPSTracker.Start();
                onStartAssignedRequest();
            }
        }
    }

    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Detaches the same listeners as stopListeners so no callback reaches a destroyed
        // activity.
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
        if (mKeyDriver != null) mDriverRef.child(mKeyDriver).removeEventListener(mDriverListener);
        mDriverStatusRef.removeEventListener(mDriverStatusListener);
        mRequestRef.removeEventListener(mRequestListener);
        if (mConnectionStatusListener != null) mFirebaseRef.child("/.info/connected").removeEventListener(mConnectionStatusListener);
        onStopAssignedRequest();
        // Dismisses whichever dialog the field currently holds.
        progressDialog.dismiss();
    }

    /**
     * Detaches the auth, driver, status, request and connection-status listeners and cleans the
     * list adapter, then marks isStopped for onRestart. GPS is not stopped here; callers stop it
     * themselves.
     */
    private void stopListeners() {
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
        // mKeyDriver stays null until the first driver snapshot arrives.
        if (mKeyDriver != null) mDriverRef.child(mKeyDriver).removeEventListener(mDriverListener);
        mDriverStatusRef.removeEventListener(mDriverStatusListener);
        mRequestRef.removeEventListener(mRequestListener);
        mFirebaseRef.child("/.info/connected").removeEventListener(mConnectionStatusListener);
        onStopAssignedRequest();
        isStopped = true;
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void sendNotification() {
        // Posts only while paused and only if the assigned list has at least one entry.
        if (activeNotification && mAssignedRequestListAdapter.getCount() > 0) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);

            // Singular or plural by count: 1 gives "1 carrera disponible.", 3 gives "3 carreras
            // disponibles.".
            mBuilder.setContentTitle("Yomp Conductor")
                    .setContentText((mAssignedRequestListAdapter.getCount() == 1 ? mAssignedRequestListAdapter.getCount() + " carrera disponible." : mAssignedRequestListAdapter.getCount() + " carreras disponibles."))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.yomp_logo))
                    .setSmallIcon(R.drawable.yomp_logo)
                    .setVibrate(new long[]{300, 300, 300, 300, 300})
                    .setLights(Color.WHITE, 1000, 300)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true);

        /* Creates an explicit intent for an Activity in your app */
            Intent resultIntent = new Intent(this, Request.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing Request back instead of stacking a new
            // one.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The back stack is built from the parent declared for Request in the manifest.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(Request.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

        /*Builds the notification and issues it*/
            mNotificationManager.notify(0, mBuilder.build());

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Saves the user's music volume, then sets it to 5 so the alert is heard.
            userVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, AudioManager.FLAG_PLAY_SOUND);
            mMediaPlayer = new MediaPlayer();
            // create returns a player already prepared for the raw resource, so start can follow
            // at once.
            mMediaPlayer = MediaPlayer.create(this, R.raw.jumpingball);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.start();

            // When the sound ends the saved volume is put back and the player released.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, AudioManager.FLAG_PLAY_SOUND);
                    mp.release();
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu resource is inflated in either branch; the drawer replaces the options menu.
        return drawerLayout.isDrawerOpen(GravityCompat.START) ? super.onCreateOptionsMenu(menu) : true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty so Back doesn't leave the main screen.
     */
    @Override
    public void onBackPressed() {
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void setNavigationView() {

        iProfileNav = (ImageView) findViewById(R.id.nav_circle_image);
        tUsernameNav = (TextView) findViewById(R.id.nav_username);
        tEmailNav = (TextView) findViewById(R.id.nav_email);
        tCredit = (TextView) findViewById(R.id.nav_credit);

        // The profile image is fetched off the main thread and set when done.
        DownloadTask downloadTask = new DownloadTask(iProfileNav, mDriver.profileImageURL);
        downloadTask.execute();

        // With no display name, the part of the sign-in email before the first "@" is shown.
        if (mDriver.displayName != null)
            tUsernameNav.setText(mDriver.displayName);
        else
            tUsernameNav.setText(getDriverName(mAuthData));

        tEmailNav.setText(mDriver.email);
        // Credit is written with a leading "$" and the localized label.
        tCredit.setText("$" + mDriver.driverCredit + " " + getResources().getString(R.string.navcredit_text));
    }

    private String getDriverName(AuthData authData) {
        // split("@")[0] keeps the text before the first "@"; a provider without an email entry
        // makes get return null.
        return authData.getProviderData().get("email").toString().split("@")[0];
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void setToolbar() {
        // Runs on every driver update, so the toolbar, credit text and menu button listener are
        // set each time.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mCredit =  (TextView) toolbar.findViewById(R.id.tCredit);
        // Toolbar credit mirrors the latest driver snapshot.
        mCredit.setText("$" + mDriver.driverCredit);

        menuActionBar = (Button) toolbar.findViewById(R.id.appbar_menu);

        menuActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer only when it is closed.
                if (!drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The custom menu button replaces the up arrow and title.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void setupDrawerContent(NavigationView navigationView) {

        // Items are matched by their title text against the strings loaded in onCreate, so menu
        // titles must equal those resources.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);

                        String id = menuItem.getTitle().toString();

                        if (id.equals(mHome)) {
                            drawerLayout.closeDrawers();
                        } else if (id.equals(mHistory)) {
                            // Leaving for history or credit stops listeners and GPS; onRestart
                            // sets them up again on return.
                            stopListeners();
                            mGPSTracker.stopUsingGPS();
                            Intent intent = new Intent(Request.this, History.class);
                            startActivity(intent);
                        }else if (id.equals(mYompCredit)) {
                            stopListeners();
                            mGPSTracker.stopUsingGPS();
                            Intent intent = new Intent(Request.this, Credit.class);
                            startActivity(intent);
                        } else if (id.equals(mChangeVehicule)) {
                            // Changing vehicle only shows a toast with the item title.
                            Toast.makeText(Request.this, mChangeVehicule, Toast.LENGTH_SHORT).show();
                        } else if (id.equals(mChangePassword)) {
                            // Password change is a titleless dialog with old, new and confirm
                            // fields; its toolbar button closes it.
                            final Dialog dialogPassword = new Dialog(Request.this);
                            dialogPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogPassword.setContentView(R.layout.dialog_restartpassword);
                            final Button toolbarButton;
                            final TextView oldPassword;
                            final TextView newPassword;
                            final TextView confirmPassword;
                            Button changePassword;
                            Toolbar toolbar = (Toolbar) dialogPassword.findViewById(R.id.toolbar);
                            toolbarButton = (Button) toolbar.findViewById(R.id.appbar_menu);
                            oldPassword = (TextView) dialogPassword.findViewById(R.id.oldPassword);
                            newPassword = (TextView) dialogPassword.findViewById(R.id.newPassword);
                            confirmPassword = (TextView) dialogPassword.findViewById(R.id.confirmPassword);
                            changePassword = (Button) dialogPassword.findViewById(R.id.bRestart);
                            toolbarButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogPassword.dismiss();
                                }
                            });
                            changePassword.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // New and confirm must match exactly before any server call; a
                                    // mismatch only marks the confirm field.
                                    if (newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                                        // The account email comes from the auth provider data, not
                                        // from the driver record.
                                        mFirebaseRef.changePassword(mAuthData.getProviderData().get("email").toString(),
                                                oldPassword.getText().toString(),
                                                newPassword.getText().toString(), new Firebase.ResultHandler() {
                                                    @Override
                                                    public void onSuccess() {
                                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Request.this);
                                                        alertDialog.setTitle("Contraseña");
                                                        alertDialog.setMessage("Cambio de contraseña exitoso.");
                                                        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                // Success closes both the alert and the password
                                                                // dialog.
                                                                dialogPassword.dismiss();
                                                            }
                                                        });
                                                        alertDialog.show();
                                                    }

                                                    @Override
                                                    public void onError(FirebaseError firebaseError) {
                                                        // A wrong old password is shown on its field.
                                                        // Every other error gets a retry dialog instead.
                                                        if (FirebaseError.INVALID_PASSWORD == firebaseError.getCode()) {
                                                            oldPassword.setError("Contraseña incorrecta");
                                                        } else {
                                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Request.this);
                                                            alertDialog.setTitle("Contraseña");
                                                            alertDialog.setMessage("Cambio de contraseña no exitoso. Intentar nuevamente.");
                                                            alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                            alertDialog.show();
                                                        }
                                                    }
                                                });
                                    } else {
                                        confirmPassword.setError("No coinciden");
                                    }
                                }
                            });
                            dialogPassword.show();
                        } else if (id.equals(mLogout)) {
                            logout();
                        } else if (id.equals(mHelp)) {
                            // If the help URL has not loaded or no app opens it, the exception is
                            // swallowed and nothing happens.
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHelpUrl));
                                startActivity(browserIntent);
                            } catch (Exception e) {
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Writes status 0 and marks the vehicle available before signing out, stops GPS, then after
     * one second detaches listeners and opens Login. Needs mKeyVehicle from the vehicle read.
     */
    private void logout() {
        mDriverStatusRef.child(mAuthData.getUid()).child("status").setValue(0);
        mVehicleRef.child(mKeyVehicle).child("available").setValue(1);

        mGPSTracker.stopUsingGPS();
        mFirebaseRef.unauth();
        // With null, setAuthenticatedUser only does the version check; the setup branch needs
        // non-null auth.
        setAuthenticatedUser(null);

        // A one-second timer with a single tick; the listeners come off and Login opens in
        // onFinish.
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                stopListeners();
                Intent intent = new Intent(Request.this, Login.class);
                startActivity(intent);
            }
        }.start();
    }

    /**
     * Shows the offline block when isConnected is false, otherwise restores the earlier view if
     * the offline block is up.
     */
    private void showMessageNoConnected() {
        if (!isConnected) {
            bOnline.setBackground(getResources().getDrawable(R.drawable.button_graysmall));
            bOnline.setText(getResources().getText(R.string.request_buttondisconnected_text));
            bOnline.setEnabled(false);
            // Offline until the driver connects again once the network is back.
            status = false;
            lNoConnected.setVisibility(View.VISIBLE);
            lConnect.setVisibility(View.GONE);
            lNoCredit.setVisibility(View.GONE);
            // Before sign-in has finished there is no tracker or list yet.
            if (mGPSTracker != null) mGPSTracker.stopUsingGPS();
            onStopAssignedRequest();
        } else {
            // Restores only after an outage; with no credit the credit block returns instead of
            // the connect prompt, and the button stays disabled.
            if (lNoConnected.getVisibility() == View.VISIBLE) {
                if (mGPSTracker != null) mGPSTracker.Start();
                if (!isNoCredit) {
                    lConnect.setVisibility(View.VISIBLE);
                    bOnline.setEnabled(true);
                }
                else {
                    lNoCredit.setVisibility(View.VISIBLE);
                }
                lNoConnected.setVisibility(View.GONE);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void setAuthenticatedUser(final AuthData authData) {

        // Stored before the reads below so click handlers and listeners use the new user, or null
        // after logout.
        mAuthData = authData;

        // One-time read of the required version, done even for a null user.
        mFirebaseRef.child("appVersions").child("driver-Android").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both sides are compared as decimal strings: a stored 12 and versionCode 12 both
                // give "12" and pass.
                String newVersion = String.valueOf(dataSnapshot.getValue());

                String currentVersion;
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    currentVersion = String.valueOf(packageInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException("Could not get package name: " + e);
                }

                // On a mismatch only the update dialog is shown and no driver data loads.
                if (newVersion.equals(currentVersion)) {
                    if (authData != null) {

                        mFirebaseRef.child("valuesDriver").child("charge").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mCharge = dataSnapshot.getValue(Double.class);
                                // The driver's credit is checked against the charge, so the
                                // driver is read once the charge is known.
                                mDriverRef.child(authData.getUid()).addValueEventListener(mDriverListener);
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {
                            }
                        });

                        // Signing in marks the driver online.
                        mDriverStatusRef.child(authData.getUid()).child("status").setValue(1);

                        progressDialog.setMessage("Buscando carreras pendientes...");

                        // Five seconds with one-second ticks; onChildAdded restarts it, so the
                        // dialog closes about five seconds after the last added request, unless
                        // one is being checked.
                        progressCount = new CountDownTimer(5000, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                if (progressDialog.isShowing() && !isSearching)
                                    progressDialog.dismiss();
                            }
                        }.start();

                        Firebase connectedRef = mFirebaseRef.child("/.info/connected");
                        mConnectionStatusListener = connectedRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // .info/connected is the client's own connection flag; true on
                                // each (re)connect.
                                boolean connected = snapshot.getValue(Boolean.class);
                                if (connected) {
                                    // onDisconnect handlers are registered again on every
                                    // reconnect, so the server writes status 0 whenever this
                                    // client drops.
                                    mDriverStatusRef.child(authData.getUid()).child("status").onDisconnect().removeValue();
                                    mDriverStatusRef.child(authData.getUid()).child("status").onDisconnect().setValue(0);
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError error) {
                                System.err.println("Listener was cancelled at .info/connected");
                            }
                        });

                        // Single read of the driver's status record, which supplies the vehicleId.
                        mDriverStatusRef.child(authData.getUid()).addListenerForSingleValueEvent(mDriverStatusListener);
                        // Existing matching requests arrive first through onChildAdded, which is
                        // how an unfinished trip is resumed after sign-in.
                        mRequestRef.orderByChild("driverId").equalTo(authData.getUid()).addChildEventListener(mRequestListener);

                        mFirebaseRef.child("helpUrl").child("driver-Android").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Kept as a string for the help item; read once per setup.
                                mHelpUrl = String.valueOf(dataSnapshot.getValue());
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });

                        // The GPS tracker and the assigned-request list are created only once per
                        // activity, however often the auth state fires; they start when the driver
                        // connects if the network was lost meanwhile.
                        if (!isLoadRequests) {
                            // Built once; it starts only if the driver is online, otherwise the
                            // toggle or restore path starts it.
                            mGPSTracker = new GPSTracker(Request.this, mFirebaseRef, authData.getUid(), "");
                            if (status) {
                                mGPSTracker.Start();
                                onStartAssignedRequest();
                            }
                            isLoadRequests = true;
                        }
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Request.this);
                    alertDialog.setTitle("Actualización requerida");
                    alertDialog.setMessage("Esta versión de Yomp Conductor necesita actualizarse para continuar con su uso.");
                    alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final String appPackageName = getPackageName();
                            try {
                                // Opens the store app for this package; without one, the web page
                                // opens in a browser.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
                    alertDialog.show();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Builds a fresh adapter over assignedRequests filtered by driverId, sets it on the list, then
     * gives list and adapter to the GPS tracker with its update timer on. Callers pair it with
     * onStopAssignedRequest.
     */
    private void onStartAssignedRequest() {

        final ListView listView = (ListView) findViewById(R.id.listRequests);
        Location myLocation = null;

        // Without a location the adapter gets null.
        if (mGPSTracker.canGetLocation()) {
            // The provider name is empty; only latitude and longitude are set.
            myLocation = new Location("");
            myLocation.setLatitude(mGPSTracker.getLatitude());
            myLocation.setLongitude(mGPSTracker.getLongitude());
        }

        mAssignedRequestListAdapter = new AssignedRequestListAdapter(mAssignedRequestRef, this, R.layout.listitem_request, "driverId", mAuthData.getUid(), myLocation);
        listView.setAdapter(mAssignedRequestListAdapter);

        // Every data change moves the selection and calls sendNotification, which only posts while
        // paused.
        mAssignedRequestListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(1);
                sendNotification();
            }
        });

        // The tracker keeps the list and adapter so its timer can refresh them as the position
        // changes.
        mGPSTracker.setLRequests(listView);
        mGPSTracker.setAssignedRequestListAdapter(mAssignedRequestListAdapter);
        mGPSTracker.setDoUpdateTimer(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a request by hand: GPS stops, isClosed goes false so the request
                // listener won't open another trip, listeners stop, and Maps gets the requestId.
                mAssignedRequest = (AssignedRequests) parent.getItemAtPosition(position);

                mGPSTracker.stopUsingGPS();
                isClosed = false;
                stopListeners();

                // Kept in the screen's field: dismissed on return by the search timer, or at onDestroy.
                progressDialog = new ProgressDialog(Request.this);
                progressDialog.setCancelable(true);
                progressDialog.setMessage("Cargando...");
                progressDialog.show();

                Intent intent = new Intent(Request.this, Maps.class);
                intent.putExtra("keyRequest", mAssignedRequest.requestId);
                startActivity(intent);
            }
        });

        mConnectedListener = mAssignedRequestRef.getRoot().child(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean connected = (Boolean) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Cleans up the adapter created by onStartAssignedRequest; before that has run there is none.
     */
    private void onStopAssignedRequest() {
        if (mAssignedRequestListAdapter == null) return;
        // Both the connection listener and the adapter's own listeners come off here.
        mAssignedRequestRef.getRoot().child(".info/connected").removeEventListener(mConnectedListener);
        mAssignedRequestListAdapter.cleanup();
    }

    /**
     * Reflective mapper: for each field declared on the model class it looks for a snapshot child
     * with the same key and converts the value by the public field's type. Fields with no matching
     * child keep their default.
     */
    private class Model<T> {

        private static final String LOG_TAG = "Request - Model";
        private Class<T> mModelClass;

        public Model(Class<T> modelClass) {
            mModelClass = modelClass;
        }

        public T getModel(DataSnapshot dataSnapshot) {
            T model = null;

            try {
                // Needs a public no-argument constructor on the model class; a failure is logged.
                model = mModelClass.newInstance();
            } catch (Exception e) {
                Log.e(LOG_TAG, "getModel: " + e.getMessage());
            }

            // Fields times children comparisons; the first child whose key matches a field wins.
            for (Field field : mModelClass.getDeclaredFields()) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    String property = child.getKey();
                    Object valor = child.getValue();

                    if (field.getName().equals(property)) {
                        try {

                            // getField sees only public fields, so a private declared field
                            // throws, is logged and skipped.
                            Field publicField = mModelClass.getField(field.getName());
                            publicField.setAccessible(true);
                            Class<?> type = publicField.getType();

                            // Values go through their string form: a child holding 1500 becomes
                            // Long 1500, Integer 1500 or Double 1500.0 by field type. A String or
                            // Object field takes the text, since either is assignable from String.
                            if (type.isAssignableFrom(String.class)) {
                                publicField.set(model, valor.toString());
                            } else if (type.isAssignableFrom(Long.class)) {
                                publicField.set(model, Long.valueOf(valor.toString()));
                            } else if (type.isAssignableFrom(Integer.class)) {
                                publicField.set(model, Integer.valueOf(valor.toString()));
                            } else if (type.isAssignableFrom(Double.class)) {
                                publicField.set(model, Double.valueOf(valor.toString()));
                            } else if (type.isAssignableFrom(Boolean.class)) {
                                publicField.set(model, Boolean.valueOf(valor.toString()));
                            } else if (type.isAssignableFrom(Timestamp.class)) {
                                // A Timestamp field expects milliseconds since the epoch.
                                publicField.set(model, new Timestamp(Long.valueOf(valor.toString())));
                            } else {
                                // Any other field type is set only for map values, which become a
                                // Located; otherwise it is left unset.
                                if (valor instanceof HashMap) {
                                    publicField.set(model, new Located((HashMap) valor));
                                }
                            }
                            // Stops at the first matching child, whether or not the field was set.
                            break;
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getModel: " + e.getMessage());
                            break;
                        }
                    }
                }
            }
            return model;
        }
    }

    /**
     * Fetches a bitmap in doInBackground and sets it on the view in onPostExecute on the main
     * thread; a null URL or failed download sets a null bitmap, clearing the view.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        ImageView imageView;
        String url;
        Bitmap imagen;

        public DownloadTask(ImageView _imageView, String _url) {
            imageView = _imageView;
            url = _url;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Hi", "Download Commencing");
        }

        protected String doInBackground(String... strings) {
            try {
                imagen = null;
                if (url != null) {
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // inSampleSize 2 halves each side: a 400 by 400 image decodes as 200 by 200.
                    bmOptions.inSampleSize = 2;
                    // The Rect receives the image's padding; its value is not used afterwards.
                    imagen = BitmapFactory.decodeStream(conn.getInputStream(), new Rect(0, 0, 0, 0), bmOptions);
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            return "Executed!";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            imageView.setImageBitmap(imagen);
            Log.d("Hi", "Done Downloading.");
        }
    }

    /**
     * Only onChildAdded acts; changes to a request already seen are ignored.
     */
    private class onChildRequestEventListener implements ChildEventListener {

        private Model<Requests> requestsModel = new Model<>(Requests.class);

        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            // Marks a check in progress and restarts the five-second timer so the loading dialog
            // stays up while it runs.
            isSearching = true;
            progressCount.start();

            Requests mRequest = requestsModel.getModel(snapshot);
            String mKeyRequest = snapshot.getKey();

            // Opens Maps for this driver's request when its status is 2 or 3, or 4 with
            // paymentTotal or clientRating still null, and only while isClosed. Example: status 4
            // with payment set but no rating opens Maps; with both set nothing happens.
            if (isConnected) {
                if (mRequest.status.equals(2) && mRequest.driverId.equals(mAuthData.getUid()) && isClosed)
                {
                    // Stopping first keeps further replayed requests from opening a second Maps
                    // screen, and sets isStopped for the return.
                    stopListeners();
                    Intent intent = new Intent(Request.this, Maps.class);
                    intent.putExtra("keyRequest", mKeyRequest);
                    startActivity(intent);
                }
                else if (mRequest.status.equals(3) && mRequest.driverId.equals(mAuthData.getUid()) && isClosed)
                {
                    stopListeners();
                    Intent intent = new Intent(Request.this, Maps.class);
                    intent.putExtra("keyRequest", mKeyRequest);
                    startActivity(intent);
                }
                else if (mRequest.status.equals(4) && mRequest.driverId.equals(mAuthData.getUid()) && mRequest.paymentTotal == null && isClosed)
                {
                    stopListeners();
                    Intent intent = new Intent(Request.this, Maps.class);
                    intent.putExtra("keyRequest", mKeyRequest);
                    startActivity(intent);
                }
                else if (mRequest.status.equals(4) && mRequest.driverId.equals(mAuthData.getUid()) && mRequest.clientRating == null && isClosed)
                {
                    stopListeners();
                    Intent intent = new Intent(Request.this, Maps.class);
                    intent.putExtra("keyRequest", mKeyRequest);
                    startActivity(intent);
                }

            }
            // From here the timer may close the dialog.
            isSearching = false;
        }

        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        }

        public void onChildRemoved(DataSnapshot snapshot) {
        }

        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        public void onCancelled(FirebaseError error) {
            Log.e(TAG, error.getMessage());
        }
    }

    /**
     * Stays attached, so each change to the driver record reruns the credit and session checks and
     * refreshes the drawer and toolbar.
     */
    private class onValueDriverEventListener implements ValueEventListener {

        private Model<User> driverModel = new Model<>(User.class);

        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getChildrenCount() != 0) {
                // mKeyDriver is needed later to detach this listener.
                mDriver = driverModel.getModel(dataSnapshot);
                mKeyDriver = dataSnapshot.getKey();
                // Credit below the charge means no credit: 3.0 against 5.0 is true, 5.0 against
                // 5.0 is false.
                isNoCredit = mDriver.driverCredit < mCharge;

                boolean forceLogout = false;

                // A missing or zero activeSession counts as closed by the server; after a
                // 1.5-second message the driver is logged out.
                if (mDriver.activeSession == null) {
                    forceLogout = true;
                } else {
                    if (mDriver.activeSession == 0) {
                        forceLogout = true;
                    }
                }

                if (forceLogout) {
                    // The new dialog replaces the one held in the field.
                    progressDialog = new ProgressDialog(Request.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage("Sessión cerrada por servidor...");
                    progressDialog.show();

                    new CountDownTimer(1500, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            logout();
                        }
                    }.start();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Credit restored while the no-credit block shows: GPS restarts, the
                            // connect prompt returns and the button is enabled, but status stays
                            // false until the driver taps.
                            if (lNoCredit.getVisibility() == View.VISIBLE && !isNoCredit) {
                                mGPSTracker.Start();
                                lConnect.setVisibility(View.VISIBLE);
                                lNoCredit.setVisibility(View.GONE);
                                bOnline.setEnabled(true);
                            }

                            // No credit: the driver is forced offline, written as status 2, GPS
                            // stops and the list is cleaned.
                            if (isNoCredit) {
                                bOnline.setBackground(getResources().getDrawable(R.drawable.button_graysmall));
                                bOnline.setText(getResources().getText(R.string.request_buttondisconnected_text));

                                bOnline.setEnabled(false);
                                status = false;
                                lNoCredit.setVisibility(View.VISIBLE);
                                lConnect.setVisibility(View.GONE);

                                mDriverStatusRef.child(mAuthData.getUid()).child("status").setValue(2);
                                mGPSTracker.stopUsingGPS();
                                onStopAssignedRequest();
                            }
                        }
                    });

                    // Redrawn on each update so the credit shown follows the server.
                    setNavigationView();
                    setToolbar();
                }
            }
        }

        public void onCancelled(FirebaseError error) {
            Log.i(TAG, error.getMessage());

        }
    }

    /**
     * Attached as a single read, so it runs once per setup; the vehicle read is started only on
     * the first run.
     */
    private class onValueDriverStatusEventListener implements ValueEventListener {

        private Model<DriversStatus> driversStatusModel = new Model<>(DriversStatus.class);

        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot.getChildrenCount() != 0) {
                // mDriversStatus.vehicleId picks the vehicle record to read.
                mDriversStatus = driversStatusModel.getModel(dataSnapshot);
                mKeyDriversStatus = dataSnapshot.getKey();

                if (!isVehicleListenerApply) {
                    mVehicleRef.child(mDriversStatus.vehicleId).addListenerForSingleValueEvent(mVehicleListener);
                    isVehicleListenerApply = true;
                }
            }
        }

        public void onCancelled(FirebaseError error) {
            Log.i(TAG, error.getMessage());
        }
    }

    /**
     * Single read that stores the vehicle and its key; logout writes availability under that key.
     */
    private class onValueVehicleEventListener implements ValueEventListener {

        private Model<Vehicle> vehicleModel = new Model<>(Vehicle.class);

        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot.getChildrenCount() != 0) {
                mVehicle = vehicleModel.getModel(dataSnapshot);
                mKeyVehicle = dataSnapshot.getKey();
            }
        }

        public void onCancelled(FirebaseError error) {
            Log.i(TAG, error.getMessage());
        }
    }

}
