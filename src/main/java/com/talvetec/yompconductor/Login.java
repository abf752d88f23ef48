/*
 * Runs the driver sign-in screen. The screen validates the email, password and vehicle code, signs
 * in with Firebase email/password auth, and merges a user record under users/<uid>. It then looks
 * up the vehicle by its code. A free vehicle is claimed at once by writing driversStatus/<uid> and
 * marking the vehicle busy. For a busy vehicle, a live driversStatus listener decides who may take
 * it: the only matching status, or the one with the newest lastSession. After a claim, a
 * one-second timer detaches the listeners and opens Request. A connectivity receiver shows a
 * banner and disables sign-in while offline, and a second form sends password-reset emails.
 */
package com.talvetec.yompconductor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.talvetec.yompconductor.model.DriversStatus;
import com.talvetec.yompconductor.model.Located;
import com.talvetec.yompconductor.model.Vehicle;
import com.talvetec.yompconductor.util.GCMClientManager;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Login extends AppCompatActivity {

    private final static String TAG = Login.class.getSimpleName();
    /**
     * Set true once the offline alert has been shown, so repeated disconnect broadcasts raise only
     * one dialog. Any connected broadcast clears it so the next drop alerts again.
     */
    private boolean isAlertConnected = false;
    /**
     * Starts true so sign-in works before the first broadcast arrives. Only the receiver changes
     * it, and showMessageNoConnected reads it.
     */
    private boolean isConnected = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font paths configured in onCreate
        // to views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // UI references
    android.support.v7.app.ActionBar actionBar;
    Toolbar toolbar;
    Button menuActionBar;

    ProgressDialog mAuthProgressDialog;
    View fLogin;
    View fForgotPassword;
    EditText tEmailLogin;
    EditText tPasswordLogin;
    EditText tYompNumberLogin;
    Button bSignIn;
    TextView bForgotPassword;
    EditText tEmailForgot;
    Button bSendEmailPassword;
    TextView tNoConnect;

    /**
     * These network fields are refreshed on every connectivity broadcast and are not read anywhere
     * else.
     */
    private ConnectivityManager connectivityManager;
    private IntentFilter mNetworkStateChangedFilter;
    private BroadcastReceiver mNetworkStateIntentReceiver;
    private NetworkInfo wifiNetInfo;
    private NetworkInfo mobNetInfo;

    GCMClientManager pushClientManager;

    // Firebase references
    Firebase mFirebaseRef;
    /**
     * Holds the last AuthData handled by setAuthenticatedUser; null means signed out. attemptLogin
     * uses it to skip re-authentication, and the driversStatus listener ignores snapshots while it
     * is null.
     */
    AuthData mAuthData;
    Firebase.AuthStateListener mAuthStateListener;
    /**
     * Points at the whole driversStatus node, not one driver's entry, so every driver's status
     * arrives in each snapshot.
     */
    Firebase mDriverStatusRef;
    /**
     * Stays null until verifyVehicle runs for the first time.
     */
    Query mVehiclesRef;
    ValueEventListener mDriverStatusListener;
    ValueEventListener mValueEventListener;
    /**
     * Rebuilt from scratch on each driversStatus snapshot and holds only the statuses whose
     * vehicleCode matches mVehicle.
     */
    HashMap<String, DriversStatus> lDriverStatus;
    // Model references
    String mKeyVehicle;
    /**
     * Key of the newest status, used only when two or more drivers hold the same vehicle code.
     */
    String mKeyDriversStatus;
    Vehicle mVehicle;
    DriversStatus mDriversStatus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before setupActionBar, which looks up the toolbar in it.
        setContentView(R.layout.activity_login);

        setupActionBar();

        // Set default fonts UI for all textViews, buttons, actionBar's title....
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Paired with the ConnectTracker onResume/onPause calls in the lifecycle methods below.
        ConnectTracker.init(this);

        mNetworkStateChangedFilter = new IntentFilter();
        mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // On each connectivity change, the device counts as online if either the mobile or the
        // Wi-Fi network reports CONNECTED. Otherwise it shows the offline alert at most once.
        mNetworkStateIntentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // Mobile is checked first, and Wi-Fi only when mobile is not connected. Both
                    // branches clear the alert flag and let showMessageNoConnected hide the
                    // banner.
                    if (mobNetInfo != null && mobNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        isConnected = true;
                        isAlertConnected = false;
                        showMessageNoConnected();
                    } else if (wifiNetInfo != null && wifiNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        isConnected = true;
                        isAlertConnected = false;
                        showMessageNoConnected();
                    } else {
                        if (!isAlertConnected){
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);
                            alertDialog.setTitle("Perdida de conexión");
                            alertDialog.setMessage(getString(R.string.no_internet_login));
                            alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            // isConnected must be false before showMessageNoConnected runs, or
                            // that method would not show the banner and disable sign-in.
                            isConnected = false;
                            showMessageNoConnected();
                            isAlertConnected = true;
                        }
                    }
                }
            }
        };

        // Registers for push messages with the project number from resources. setAuthenticatedUser
        // later reads a registration_id from the package-named preferences to store as
        // deviceToken.
        pushClientManager = new GCMClientManager(this, getString(R.string.project_number));
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                Log.d("Registration id", registrationId);
            }

            @Override
            public void onFailure(String ex) {
                super.onFailure(ex);
            }
        });

        // Setup Firebase Database
        Firebase.setAndroidContext(this);

        // Setup Firebase UI
        mFirebaseRef = new Firebase(this.getResources().getString(R.string.firebase_url));
        // Clearing any saved session means each launch of this screen has to sign in through the
        // form.
        mFirebaseRef.unauth();
        mDriverStatusRef = mFirebaseRef.child("driversStatus");
        // Each listener is built once and reused, because removeEventListener only detaches the
        // same instance that was added.
        mDriverStatusListener = new onValueDriverStatusEventListener();
        mValueEventListener = new onValueEventListener();
        lDriverStatus = new HashMap<>();
        // The dialog cannot be cancelled by the user; it is only shown and hidden through
        // showAuthProgressDialog.
        mAuthProgressDialog = new ProgressDialog(this);
        mAuthProgressDialog.setTitle("Cargando");
        mAuthProgressDialog.setMessage("Validando con el Servidor...");
        mAuthProgressDialog.setCancelable(false);
        // Fires on every auth change, including the sign-in that AuthResultHandler also reports.
        // setAuthenticatedUser ignores the repeated data.
        mAuthStateListener = new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData authData) {
                showAuthProgressDialog(false);
                setAuthenticatedUser(authData);
            }
        };
        mFirebaseRef.addAuthStateListener(mAuthStateListener);

        // Assign fields and buttons
        fLogin = findViewById(R.id.form_login);
        fForgotPassword = findViewById(R.id.form_forgot_password);
        tEmailLogin = (EditText) findViewById(R.id.email);
        tPasswordLogin = (EditText) findViewById(R.id.password);
        tYompNumberLogin = (EditText) findViewById(R.id.yompnumber);

        bSignIn = (Button) findViewById(R.id.sign_in_button);
        tNoConnect = (TextView)findViewById(R.id.tNoConnect);
        bSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        tEmailForgot = (EditText) findViewById(R.id.forgot_password_email);
        bForgotPassword = (TextView) findViewById(R.id.forgot_password_link);
        bSendEmailPassword = (Button) findViewById(R.id.forgot_password_button);

        // Swaps in the reset form and shows the toolbar button as a way back. The back action
        // restores the login form and hides the button again.
        bForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fLogin.setVisibility(View.GONE);
                fForgotPassword.setVisibility(View.VISIBLE);
                menuActionBar.setVisibility(View.VISIBLE);
                menuActionBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fLogin.setVisibility(View.VISIBLE);
                        fForgotPassword.setVisibility(View.GONE);
                        menuActionBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        bSendEmailPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Applies the same email rules as the login form: the field must be non-empty and
                // contain "@".
                String email = tEmailForgot.getText().toString();
                boolean cancel = false;
                View focusView = null;

                // Check for a valid email address
                if (TextUtils.isEmpty(email)) {
                    tEmailForgot.setError(getString(R.string.loginerror_field_required));
                    focusView = tEmailForgot;
                    cancel = true;
                } else if (!isEmailValid(email)) {
                    tEmailForgot.setError(getString(R.string.loginerror_invalid_email));
                    focusView = tEmailForgot;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error, don't send the reset email and focus the
                    // form field with an error
                    focusView.requestFocus();
                } else {
                    showAuthProgressDialog(true);
                    // On success, ResetResultHandler hides the dialog and after one second calls
                    // setAuthenticatedUser(null), which shows the login form again.
                    mFirebaseRef.resetPassword(email, new ResetResultHandler("reset password"));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches every Firebase listener so no callback reaches the destroyed activity.
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
        mDriverStatusRef.removeEventListener(mDriverStatusListener);
        // The vehicles query only exists once a vehicle has been verified
        if (mVehiclesRef != null) {
            mVehiclesRef.removeEventListener(mValueEventListener);
        }
    }

    /**
     * Called only from the timer in setVehicleData. By then verifyVehicle has run, so mVehiclesRef
     * is non-null here.
     */
    private void stopListeners(){
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
        mDriverStatusRef.removeEventListener(mDriverStatusListener);
        mVehiclesRef.removeEventListener(mValueEventListener);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        ConnectTracker.onResume();
        // The net effect of these three calls is one active registration. onPause unregisters it,
        // and unregistering a receiver that is not registered throws, so the two methods must stay
        // paired.
        registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
        unregisterReceiver(mNetworkStateIntentReceiver);
        registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        ConnectTracker.onPause();
        unregisterReceiver(mNetworkStateIntentReceiver);
    }
    //=========================================== ACTION BAR ============================================//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * The empty body swallows the back button, so the user cannot leave this screen with it.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * When online, the views change only if the banner is currently visible. Sign-in is therefore
     * re-enabled only after an earlier offline state.
     */
    private void showMessageNoConnected() {
        if (!isConnected) {
            tNoConnect.setVisibility(View.VISIBLE);
            bSignIn.setEnabled(false);
        } else if (tNoConnect.getVisibility() == View.VISIBLE) {
            tNoConnect.setVisibility(View.GONE);
            bSignIn.setEnabled(true);
        }
    }

    private void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar button starts hidden and appears only while the reset form is open.
        menuActionBar = (Button) toolbar.findViewById(R.id.appbar_menu);
        menuActionBar.setVisibility(View.GONE);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false); // Disable return (arrow) in home
            actionBar.setDisplayShowTitleEnabled(false); //Disable Title ActionBar
        }
    }

    /**
     * Queries vehicles whose code child equals the entered code, for example code "A12" matches
     * vehicles/<key>/code = "A12". The single-value event hands the result to onValueEventListener
     * once.
     */
    private void verifyVehicle() {

        String yompNumber = tYompNumberLogin.getText().toString();
        mVehiclesRef = mFirebaseRef.child("vehicles").orderByChild("code").equalTo(yompNumber);
        mVehiclesRef.addListenerForSingleValueEvent(mValueEventListener);
    }

    /**
     * Each field is checked separately so every error shows at once. Focus ends on the last
     * failing field in the order email, password, code; with an empty email and an empty code,
     * focus goes to the code field.
     */
    private boolean validFields() {

        // Reset errors.
        tEmailLogin.setError(null);
        tPasswordLogin.setError(null);

        String email = tEmailLogin.getText().toString();
        String password = tPasswordLogin.getText().toString();
        String yompNumber = tYompNumberLogin.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (email.isEmpty()) {
            tEmailLogin.setError(getString(R.string.loginerror_field_required));
            focusView = tEmailLogin;
            cancel = true;
        } else if (!isEmailValid(email)) {
            tEmailLogin.setError(getString(R.string.loginerror_invalid_email));
            focusView = tEmailLogin;
            cancel = true;
        }

        if(password.isEmpty()){
            tPasswordLogin.setError(getString(R.string.loginerror_field_required));
            focusView = tPasswordLogin;
            cancel = true;
        }

        if (yompNumber.isEmpty()) {
            tYompNumberLogin.setError(getString(R.string.loginerror_field_required));
            focusView = tYompNumberLogin;
            cancel = true;
        }

        if (cancel) {
            // There was an error, don't attempt login and focus the last
            // form field with an error
            focusView.requestFocus();
            return false;
        }

        return true;
    }

    private boolean isEmailValid(String email) {
        // Only the presence of "@" is checked, so "a@" passes.
        return email.contains("@");
    }

    private void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Verify the vehicle if already authenticated, otherwise authenticate with the form data.
    private void attemptLogin() {

        // Once authenticated, for example after a lookup found no such code, a new attempt only
        // repeats the vehicle lookup. Rejected attempts clear mAuthData through
        // setAuthenticatedUser(null), so those attempts authenticate again.
        if (mAuthData != null) {
            verifyVehicle();
        } else {

            String email = tEmailLogin.getText().toString();
            String password = tPasswordLogin.getText().toString();

            // Check for a valid password and email address
            if (validFields()) {
                showAuthProgressDialog(true);
                // The "password" label only appears in log lines.
                mFirebaseRef.authWithPassword(email, password, new AuthResultHandler("password"));
            }
        }
    }

    private void setAuthenticatedUser(AuthData login) {
        // A sign-in reaches here from both the auth listener and the result handler, with the same
        // data: only the first is acted on.
        if (login != null && login.equals(mAuthData)) return;
        // Only the "password" provider writes the user record and goes on to the vehicle lookup.
        // Any other provider is logged, and its data is still stored in mAuthData.
        if (login != null) {
            String userId = null;
            if (login.getProvider().equals("password")) {
                userId = login.getUid();
            } else {
                Log.e(TAG, "Invalid provider: " + login.getProvider());
            }

            if (userId != null) {

                String gcmToken = null;

                try {
                    // Reads the token from the preferences file named after the package.
                    SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    gcmToken = pref.getString("registration_id", null);
                } catch (Exception e) {
                    // If reading the preferences fails, gcmToken stays null and deviceToken is
                    // left out of the record.
                    Log.e(TAG, e.getMessage());
                }

                Map<String, Object> user = new HashMap<>();
                user.put("provider", login.getProvider());
                user.put("email", login.getProviderData().get("email").toString());
                user.put("role", "Driver");
                user.put("devicePlatform", "android");
                user.put("activeSession", 1);
                if(gcmToken != null) {
                    user.put("deviceToken", gcmToken);
                }
                // updateChildren merges these keys into users/<uid> and leaves other children of
                // that user untouched.
                mFirebaseRef.child("users").child(userId).updateChildren(user);

                verifyVehicle();
            }

        } else {
            // The signed-out state always returns to the login form, including after a password
            // reset or a rejected vehicle claim.
            fLogin.setVisibility(View.VISIBLE);
            fForgotPassword.setVisibility(View.GONE);
        }
        // Stored last, so the equality check at the top compares against the previous sign-in.
        mAuthData = login;
    }

    private String getDriverName(AuthData authData) {
        // Returns the text before the first "@" of the provider email, for example "abc@def" gives
        // "abc".
        return authData.getProviderData().get("email").toString().split("@")[0];
    }

    /**
     * Claims the vehicle for the signed-in driver. It needs mVehicle, mKeyVehicle, mAuthData and
     * mVehiclesRef to be set, which verifyVehicle and the vehicle listener ensure before any call.
     */
    private void setVehicleData() {

        final CountDownTimer timer;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Cargando sesión...");
        progressDialog.show();

        DriversStatus driversStatus = new DriversStatus();
        driversStatus.status = 1;
        driversStatus.vehicleId = mKeyVehicle;
        driversStatus.licensePlateNumber = mVehicle.licensePlateNumber;
        driversStatus.vehicleModel = mVehicle.model;
        driversStatus.vehicleCode = mVehicle.code;
        driversStatus.requestTypeId = "1:taxi";
        // Epoch milliseconds. The driversStatus listener ranks competing claims by this value, and
        // the newest wins.
        driversStatus.lastSession = System.currentTimeMillis();

        // Written under the driver's uid, so the driversStatus listener can match the claim to
        // mAuthData.getUid().
        mFirebaseRef.child("driversStatus").child(mAuthData.getUid()).setValue(driversStatus);
        mVehiclesRef.removeEventListener(mValueEventListener);
        // Detached before the write comes back, which would claim the vehicle again.
        mDriverStatusRef.removeEventListener(mDriverStatusListener);
        // Setting available to 0 marks the vehicle busy, so the next driver's lookup takes the
        // driversStatus route instead of claiming it directly.
        mVehicle.available = 0; //Vehicle is busy
        Map<String, Object> vehicle = new HashMap<>();
        vehicle.put("available", mVehicle.available);
        vehicle.put("code", mVehicle.code);
        vehicle.put("licensePlateNumber", mVehicle.licensePlateNumber);
        vehicle.put("model", mVehicle.model);

        // The other vehicle fields are rewritten with the values just read, alongside available.
        mFirebaseRef.child("vehicles").child(driversStatus.vehicleId).updateChildren(vehicle);

        // With a one-second duration and interval, onFinish runs once after about a second and
        // onTick does nothing. The delay gives the two writes above time before the listeners are
        // removed and Request opens.
        timer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                stopListeners();
                progressDialog.dismiss();
                Intent intent = new Intent(Login.this, Request.class);
                startActivity(intent);
            }
        };
        timer.start();
    }

    private void showAuthProgressDialog(boolean isShow) {
        // The isShowing checks make repeated calls no-ops. hide() keeps the same dialog for reuse.
        if (isShow && !mAuthProgressDialog.isShowing()) {
            mAuthProgressDialog.show();
        } else if (!isShow && mAuthProgressDialog.isShowing()) {
            mAuthProgressDialog.hide();
        }
    }

    /**
     * Receives the outcome of authWithPassword. Its provider string is only used in log messages.
     */
    private class AuthResultHandler implements Firebase.AuthResultHandler {

        private final String provider;

        public AuthResultHandler(String provider) {
            this.provider = provider;
        }

        @Override
        public void onAuthenticated(AuthData authData) {
            showAuthProgressDialog(false);
            Log.i(TAG, provider + " auth successful");
            // Runs alongside the auth state listener for the same sign-in; whichever call comes
            // second is ignored by setAuthenticatedUser.
            setAuthenticatedUser(authData);
        }

        @Override
        public void onAuthenticationError(FirebaseError firebaseError) {
            showAuthProgressDialog(false);
            Log.i(TAG, firebaseError.toString());

            // Only an unknown user and a wrong password put a message on a field. Any other error
            // is only logged, with the dialog hidden.
            switch (firebaseError.getCode()) {
                case FirebaseError.USER_DOES_NOT_EXIST:
                    // handle a non existing user
                    tEmailLogin.setError(getString(R.string.loginerror_noexists_email));
                    break;
                case FirebaseError.INVALID_PASSWORD:
                    // handle an invalid password
                    tPasswordLogin.setError(getString(R.string.loginerror_incorrect_password));
                    break;
                default:
                    break;
            }
        }
    }

    private class ResetResultHandler implements Firebase.ResultHandler {

        private final String provider;

        public ResetResultHandler(String provider) {
            this.provider = provider;
        }

        @Override
        public void onSuccess() {
            showAuthProgressDialog(false);
            Log.i(TAG, provider + " send email successful");
            showToastMessage(getString(R.string.forgotmessage_sendemail_success));

            // The one-second delay lets the success toast show before the screen returns to the
            // login form.
            final CountDownTimer timer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {}

                @Override
                public void onFinish() {
                    setAuthenticatedUser(null);
                }
            };
            timer.start();
        }

        @Override
        public void onError(FirebaseError firebaseError) {
            showAuthProgressDialog(false);
            Log.i(TAG, provider +" - Error - "+ firebaseError.toString());

            switch (firebaseError.getCode()) {
                case FirebaseError.USER_DOES_NOT_EXIST:
                    // handle a non existing user
                    tEmailForgot.setError(getString(R.string.loginerror_noexists_email));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the vehicle lookup from verifyVehicle and either claims the vehicle or hands the
     * decision to the driversStatus listener.
     */
    private class onValueEventListener implements ValueEventListener {

        /**
         * Converts a vehicle snapshot into a Vehicle by reflection, matching child keys to field
         * names.
         */
        private Model<Vehicle> vehicleModel = new Model<>(Vehicle.class);

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // Check if the vehicle exists
            if (dataSnapshot.getChildrenCount() != 0) {
                // If several vehicles share the code, only the first child returned is used.
                DataSnapshot dVehicle = dataSnapshot.getChildren().iterator().next();
                mVehicle = vehicleModel.getModel(dVehicle);
                mKeyVehicle = dVehicle.getKey();

                // An available value equal to 1 means the vehicle is free, so it is claimed
                // straight away.
                if (mVehicle.available.equals(1)) {
                    setVehicleData();
                } else {
                    // The vehicle is busy, so who may take it is decided from driversStatus. This
                    // listener stays attached until the vehicle is taken, onDestroy or stopListeners;
                    // one left by an earlier attempt is taken off first.
                    mDriverStatusRef.removeEventListener(mDriverStatusListener);
                    mDriverStatusRef.addValueEventListener(mDriverStatusListener);
                }
            }else {
                showAuthProgressDialog(false);
                // No vehicle has this code, so the error goes on the code field. The user stays
                // signed in, so the next attempt only repeats the lookup.
                tYompNumberLogin.setError(getString(R.string.loginerror_noexists_yomp));
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Log.i(TAG, firebaseError.getMessage());
        }
    }

    /**
     * Runs on every change under driversStatus while attached and decides whether this driver may
     * take the busy vehicle.
     */
    private class onValueDriverStatusEventListener implements ValueEventListener{

        private DriversStatus driversStatus;
        private String key;
        private Model<DriversStatus> driversStatusModel = new Model<>(DriversStatus.class);

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Snapshots are skipped while signed out, including those arriving after a rejection
            // has cleared mAuthData.
            if (dataSnapshot.getChildrenCount() != 0 && mAuthData != null) {

                // The map holds this snapshot's statuses for this vehicle code only.
                lDriverStatus.clear();
                for (DataSnapshot children : dataSnapshot.getChildren()) {
                    driversStatus = driversStatusModel.getModel(children);
                    key = children.getKey();

                    // A status counts only if its vehicleCode matches the looked-up vehicle;
                    // statuses for other vehicles are ignored.
                    if (driversStatus.vehicleCode.equals(mVehicle.code)){
                        lDriverStatus.put(key, driversStatus);
                    }
                }

                // Zero matching statuses means nobody holds the vehicle, yet it is not free, so
                // the driver is refused and signed out. With one status, the claim goes through
                // only if it is this driver's own. With two or more, the newest lastSession
                // decides.
                switch (lDriverStatus.size()) {
                    case 0:
                        setAuthenticatedUser(null);
                        mFirebaseRef.unauth();
                        showAuthProgressDialog(false);
                        showToastMessage(getString(R.string.loginerror_noavailable_yomp));
                        break;
                    case 1:
                        if(lDriverStatus.containsKey(mAuthData.getUid())) {
                            setVehicleData();
                        }else {
                            setAuthenticatedUser(null);
                            mFirebaseRef.unauth();
                            showAuthProgressDialog(false);
                            showToastMessage(getString(R.string.loginerror_noavailable_yomp));
                        }
                        break;
                    default:
                        if (lDriverStatus.size() >= 2) {

                            try {
                                List mapKeys = new ArrayList(lDriverStatus.keySet());
                                List mapValues = new ArrayList(lDriverStatus.values());
                                // Sorts newest first by negating compareTo. With lastSession
                                // values 100 and 200, compare returns 1, so 200 comes first.
                                Collections.sort(mapValues, new Comparator<DriversStatus>() {
                                    @Override
                                    public int compare(DriversStatus o1, DriversStatus o2) {
                                        return o1.lastSession.compareTo(o2.lastSession) * -1;
                                    }
                                });
                                // Sorting the keys fixes the order in which they are searched for
                                // the winning status.
                                Collections.sort(mapKeys);
                                mDriversStatus = (DriversStatus)mapValues.iterator().next();

                                Iterator itKey = mapKeys.iterator();
                                while(itKey.hasNext()) {
                                    Object key = itKey.next();
                                    DriversStatus comp2 = lDriverStatus.get(key);
                                    // The winner is one of the map's own values, so the search
                                    // stops at a key mapped to that status.
                                    if (mDriversStatus.equals(comp2)) {
                                        mKeyDriversStatus = (String)key;
                                        break;
                                    }
                                }

                                // Example: A has lastSession 100 and B has 200. B wins, so only
                                // the driver whose uid is B gets the vehicle; anyone else is
                                // signed out and told the vehicle is unavailable.
                                if (mKeyDriversStatus.equals(mAuthData.getUid())){
                                    setVehicleData();
                                }else {
                                    setAuthenticatedUser(null);
                                    mFirebaseRef.unauth();
                                    showAuthProgressDialog(false);
                                    showToastMessage(getString(R.string.loginerror_noavailable_yomp));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Log.i(TAG, firebaseError.getMessage());
        }
    }

    /**
     * Builds a model object from a snapshot by reflection. It creates an instance with the no-arg
     * constructor, then fills each declared field from the child whose key matches the field name,
     * converting by the field's type.
     */
    private class Model<T> {

        private final static String LOG_TAG = "Login - Model";
        private Class<T> mModelClass;

        public Model(Class<T> modelClass) {
            this.mModelClass = modelClass;
        }

        public T getModel(DataSnapshot dataSnapshot) {
            T mModel = null;

            try {
                // If the instance cannot be created, mModel stays null and each later set fails
                // inside the per-field catch, so null is returned.
                mModel = mModelClass.newInstance();
            } catch (Exception e) {
                Log.e(LOG_TAG, "getModel: " + e.getMessage());
            }

            // Every declared field is checked against every child, so the work grows with fields
            // times children.
            for (Field field : mModelClass.getDeclaredFields()) {

                for (DataSnapshot dS : dataSnapshot.getChildren()) {
                    String dataKey = dS.getKey();
                    Object dataValue = dS.getValue();

                    if (field.getName().equals(dataKey)) {

                        try {
                            // getField finds only public fields. A declared field that is not
                            // public throws here, is logged, and keeps its default value.
                            Field myField = mModelClass.getField(field.getName());
                            myField.setAccessible(true);
                            Class classType = myField.getType();

                            // A field typed String, or a supertype of String, gets the text form
                            // of the value; a numeric child 123 becomes "123".
                            if (classType.isAssignableFrom(String.class)) {
                                myField.set(mModel, dataValue.toString());
                            } else if (classType.isAssignableFrom(Long.class)) {
                                // Numbers are parsed from their text form. A Long field given
                                // "12.5" throws NumberFormatException, which is logged, and the
                                // field keeps its default.
                                myField.set(mModel, Long.valueOf(dataValue.toString()));
                            } else if (classType.isAssignableFrom(Integer.class)) {
                                myField.set(mModel, Integer.valueOf(dataValue.toString()));
                            } else if (classType.isAssignableFrom(Double.class)) {
                                myField.set(mModel, Double.valueOf(dataValue.toString()));
                            } else if (classType.isAssignableFrom(Boolean.class)) {
                                myField.set(mModel, Boolean.valueOf(dataValue.toString()));
                            } else if (classType.isAssignableFrom(Timestamp.class)) {
                                // A Timestamp field is built from the value as epoch milliseconds.
                                myField.set(mModel, new Timestamp(Long.valueOf(dataValue.toString())));
                            } else {
                                // Any other field type is filled only when the value is a HashMap,
                                // which is wrapped in a Located.
                                if (dataValue instanceof HashMap) {
                                    myField.set(mModel, new Located((HashMap<String, Object>) dataValue));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getModel: " + e.getMessage());
                        }
                        // Stops at the first child whose key matches; child keys within one
                        // snapshot are unique.
                        break;
                    }
                }
            }

            return mModel;
        }
    }
}
