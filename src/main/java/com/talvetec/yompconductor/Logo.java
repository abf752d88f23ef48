/*
 * Startup screen that decides where the driver goes next. Every Firebase auth state change runs
 * setAuthenticatedUser. That method first compares the stored required version with the installed
 * versionCode: a mismatch prompts an update, and a signed-out state opens Login. For a signed-in
 * driver, it reads and updates their users record, then either signs out a closed session or reads
 * driversStatus to choose Request or Login. Each navigation waits on a CountDownTimer and removes
 * the auth listener first. Push registration runs alongside and writes the device token only if
 * auth data is already known.
 */
package com.talvetec.yompconductor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.talvetec.yompconductor.model.DriversStatus;
import com.talvetec.yompconductor.model.Located;
import com.talvetec.yompconductor.model.User;
import com.talvetec.yompconductor.util.GCMClientManager;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.HashMap;

public class Logo extends AppCompatActivity {

    private final static String TAG = Logo.class.getSimpleName();
    /**
     * Mapped users record of the signed-in driver. It is set only inside the user read in
     * setAuthenticatedUser.
     */
    User mDriver;
    String mKeyDriver;

    /**
     * Push registration helper, created with the project number from resources.
     */
    GCMClientManager pushClientManager;

    //Firebase
    Firebase mFirebaseRef;
    /**
     * Auth data last reported by the auth listener, or null when signed out. The push callback and
     * the version check both test it.
     */
    AuthData mAuthData;
    Firebase.AuthStateListener mAuthStateListener;

    //Version
    String currentVersion = null, currentVersionName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        //Initialize connect sdk tracker
        ConnectTracker.init(this);

        //Register GCM
        pushClientManager = new GCMClientManager(this, getString(R.string.project_number));
        // Registration may finish before or after the first auth callback. If mAuthData is still
        // null, the token is not written here; the later user update writes deviceToken from the
        // "registration_id" preference, if it is stored.
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                Log.d("Registration id", registrationId);

                if (mAuthData != null) {
                    if (registrationId != null)
                        mFirebaseRef.child("users").child(mAuthData.getUid()).child("deviceToken").setValue(registrationId);
                }
            }

            @Override
            public void onFailure(String ex) {
                // Failure handling is left to the handler's default.
                super.onFailure(ex);
            }
        });


        // The Android context must be set before the default config is touched or any Firebase
        // reference is built.
        Firebase.setAndroidContext(this);
        // Persistence has to be enabled before the first Firebase instance of the process is
        // created on the next line; a screen made again in the same process finds it set.
        if (!Firebase.getDefaultConfig().isFrozen())
            Firebase.getDefaultConfig().setPersistenceEnabled(true);

        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));
        // Keeps the whole tree from the root synced into the persisted local cache while the app
        // runs.
        mFirebaseRef.keepSynced(true);

        mAuthStateListener = new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData authData) {
                setAuthenticatedUser(authData);
            }
        };

        // From here on, each auth state change, including a sign-out with null data, runs
        // setAuthenticatedUser again.
        mFirebaseRef.addAuthStateListener(mAuthStateListener);

    }

    /*
    Stop listeners
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same listener instance is removed here and in stopListeners.
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
    }

    /**
     * Called before each navigation away, so later auth changes no longer restart the startup flow
     * from this screen.
     */
    private void stopListeners() {
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Connect Tracker
        ConnectTracker.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectTracker.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown on this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onBackPressed() {
    // The back key is ignored while the startup checks run.
    return;
    }

    /**
     * Opens the app's private preferences file named after the package. That is the same file read
     * for "registration_id" below.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * authData may be null. The version check runs first in every case, and only then is authData
     * looked at.
     */
    private void setAuthenticatedUser(AuthData authData) {
        mAuthData = authData;

        // Read once and not kept as a listener, so a later change to the required version is seen
        // only on the next auth change.
        mFirebaseRef.child("appVersions").child("driver-Android").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // String.valueOf turns a stored 12 into "12". A missing node gives the text
                // "null", which matches no versionCode, so the update prompt opens.
                final String newVersion = String.valueOf(dataSnapshot.getValue());
                currentVersion = null;
                currentVersionName = null;

                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Compared as text with the stored value. A versionCode of 12 becomes "12".
                    currentVersion = String.valueOf(packageInfo.versionCode);
                    currentVersionName = String.valueOf(packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    // Rethrown unchecked, so the callback stops instead of going on without a
                    // version.
                    throw new RuntimeException("Could not get package name: " + e);
                }

                // Only an exact match continues. For example, a stored 13 against an installed 12
                // opens the update prompt.
                if (newVersion.equals(currentVersion)) {
                    if (mAuthData != null) {
                        mFirebaseRef.child("users").child(mAuthData.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                            // Mapper for this single read. It has the same behaviour as the one in
                            // HistoryDetail.
                            private Model<User> driverModel = new Model<>(User.class);

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // For an empty record nothing further runs and no screen is
                                // opened.
                                if(dataSnapshot.getChildrenCount() != 0) {

                                    mDriver = driverModel.getModel(dataSnapshot);
                                    mKeyDriver = dataSnapshot.getKey();

                                    // activeSession missing or 0 means the server closed the
                                    // session; the update below then leaves activeSession as it
                                    // is.
                                    boolean forceLogout = false;
                                    if (mDriver.activeSession == null) {
                                        forceLogout = true;
                                    } else {
                                        if (mDriver.activeSession == 0) {
                                            forceLogout = true;
                                        }
                                    }

                                    // For the password provider, email is set to the uid and only
                                    // gates the update below. Any other provider is logged and
                                    // skips the update and all navigation.
                                    String email = null;
                                    if (mAuthData.getProvider().equals("password"))
                                        email = mAuthData.getUid();
                                    else
                                        Log.e(TAG, "Invalid provider: " + mAuthData.getProvider());

                                    if (email != null) {

                                        String regId = null;
                                        try {
                                            // Any failure reading the preference leaves regId
                                            // null, so deviceToken is not included.
                                            regId = getSharedPreferences(
                                                    getPackageName(), Context.MODE_PRIVATE).getString("registration_id", null);
                                        } catch (Exception ex) {

                                        }

                                        // updateChildren changes only the keys put here and leaves
                                        // the rest of the users record as it is.
                                        HashMap<String, Object> userUpdates = new HashMap<String, Object>();
                                        userUpdates.put("provider", mAuthData.getProvider());
                                        userUpdates.put("email", mAuthData.getProviderData().get("email").toString());
                                        userUpdates.put("role", "Driver");
                                        userUpdates.put("devicePlatform", "android");
                                        userUpdates.put("versionName", currentVersionName);
                                        // activeSession is written as 1 only for a live session.
                                        // For a closed one, the key is absent from the update.
                                        if (!forceLogout)
                                            userUpdates.put("activeSession", 1);
                                        if (regId != null)
                                            userUpdates.put("deviceToken", regId);

                                        Firebase updateRef = mFirebaseRef.child("users").child(mAuthData.getUid());
                                        updateRef.updateChildren(userUpdates);

                                        if (forceLogout) {

                                            // Cannot be dismissed by touching outside, so the
                                            // message stays up until the timer ends.
                                            final ProgressDialog progressDialog = new ProgressDialog(Logo.this);
                                            progressDialog.setCanceledOnTouchOutside(false);
                                            progressDialog.setMessage("Sesión cerrada por servidor..." );
                                            progressDialog.show();

                                            // Waits 1.5 s. The ticks are unused, and onFinish does
                                            // all the work.
                                            new CountDownTimer(1500, 1000) {

                                                public void onTick(long l) {

                                                }

                                                public void onFinish() {

                                                    // The auth listener goes first, or the
                                                    // sign-out would schedule Login again.
                                                    stopListeners();
                                                    progressDialog.dismiss();
                                                    mFirebaseRef.unauth();
                                                    // activityLogin waits a further 3 s, so Login opens
                                                    // about 4.5 s after the message appears.
                                                    activityLogin();

                                                }

                                            }.start();

                                        } else {

                                            // One read of the driver's status record. Its listener
                                            // opens Request or Login.
                                            mFirebaseRef.child("driversStatus").child(mAuthData.getUid()).addListenerForSingleValueEvent(new onValueDriverStatusEventListener());

                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {
                                Log.i(TAG, firebaseError.getMessage());
                            }
                        });
                    } else {
                        // Signed out, or no auth yet: Login opens after the usual delay.
                        activityLogin();
                    }
                } else {
                    // Shown when the versions differ, whether or not anyone is signed in.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Logo.this);
                    alertDialog.setTitle("Actualización requerida");
                    alertDialog.setMessage("Esta versión de Yomp Conductor necesita actualizarse para continuar con su uso.");
                    alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final String appPackageName = getPackageName();
                            try {
                                // Tries the store app's market scheme first. If nothing handles
                                // it, the catch opens the store's web page instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            Logo.this.finish();
                            // Ends the whole process right after finishing, so the app does not
                            // stay open behind the store.
                            System.exit(0);
                        }
                    });
                    alertDialog.show();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.i(TAG, firebaseError.getMessage());
            }
        });

    }

    /**
     * Opens Login after 3 s, removing the auth listener first. This activity is not finished.
     */
    private void activityLogin() {
        new CountDownTimer(3000, 1000) {

            public void onTick(long l) {

            }

            public void onFinish() {
                stopListeners();
                Intent intent = new Intent(Logo.this, Login.class);
                startActivity(intent);
            }

        }.start();
    }

    /**
     * Returns the part of the provider's email before the first '@'.
     */
    private String getDriverName(AuthData authData) {
        return authData.getProviderData().get("email").toString().split("@")[0];

    }


    /*
    Model
     */

    private class Model<T> {

        private final static String LOG_TAG = "Request - Model";
        /**
         * Model class whose public fields are filled from matching child keys.
         */
        private Class<T> mModelClass;

        public Model(Class<T> _model) {
            mModelClass = _model;
        }

        /**
         * Same field-by-key mapping as the Model in HistoryDetail, including its type order and
         * its handling of null values and failures.
         */
        public T getModel(DataSnapshot dataSnapshot) {

            T resultModel = null;
            try {
                resultModel = mModelClass.newInstance();
            } catch (Exception e) {
                Log.e(LOG_TAG, "getModel: " + e.getMessage());
            }

            for (Field field : mModelClass.getDeclaredFields()) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                    String fieldName = snapshot.getKey();
                    Object fieldValue = snapshot.getValue();

                    if (field.getName().equals(fieldName)) {

                        try {

                            // Only public fields are found. A non-public one throws, is logged and
                            // keeps its default.
                            Field result = mModelClass.getField(field.getName());
                            result.setAccessible(true);
                            Class type = result.getType();

                            if (type.isAssignableFrom(String.class)) {

                                result.set(resultModel, fieldValue.toString());

                            } else if (type.isAssignableFrom(Long.class)) {

                                // A number goes through its string form, so a fractional value
                                // fails for a Long field and is logged.
                                result.set(resultModel, Long.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Integer.class)) {

                                result.set(resultModel, Integer.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Double.class)) {

                                result.set(resultModel, Double.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Boolean.class)) {

                                result.set(resultModel, Boolean.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Timestamp.class)) {

                                result.set(resultModel, new Timestamp(Long.valueOf(fieldValue.toString())));

                            } else if (fieldValue instanceof HashMap) {

                                // Fields that are none of the listed types get a Located only when
                                // their value is a map.
                                result.set(resultModel, new Located((HashMap<String, Object>) fieldValue));

                            }

                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "getModel: " + ex.getMessage());
                        }
                        break;
                    } else {

                        continue;

                    }

                }

            }

            // Null if the no-arg constructor failed, in which case every field set above has
            // thrown and been logged.
            return resultModel;

        }

    }

    /*
    Custom Listener
     */

    private class onValueDriverStatusEventListener implements ValueEventListener {

        /**
         * One mapper per listener instance. A new listener is built for each status read.
         */
        private Model<DriversStatus> driversStatusModel = new Model<>(DriversStatus.class);

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Without a driversStatus record the driver has no vehicle, and Login opens.
            if (dataSnapshot.getChildrenCount() != 0) {

                // The snapshot key of this record is read but not used by either branch.
                DriversStatus mDriversStatus = driversStatusModel.getModel(dataSnapshot);
                String key = dataSnapshot.getKey();

                // A non-null vehicleId means a vehicle is assigned, and Request opens after 3 s.
                // Without one, Login opens after the same delay.
                if(mDriversStatus.vehicleId != null){
                    new CountDownTimer(3000, 1000) {

                        public void onTick(long l) {

                        }

                        public void onFinish() {
                            stopListeners();
                            Intent intent = new Intent(Logo.this, Request.class);
                            startActivity(intent);
                        }

                    }.start();
                }else{
                    new CountDownTimer(3000, 1000) {

                        public void onTick(long l) {

                        }

                        public void onFinish() {
                            stopListeners();
                            Intent intent = new Intent(Logo.this, Login.class);
                            startActivity(intent);
                        }

                    }.start();
                }

            } else {
                // Same result as a record without a vehicle: Login after 3 s.
                activityLogin();
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // The error is only logged. No screen is opened, so the splash stays.
            Log.i(TAG, firebaseError.getMessage());
        }
    }

}
