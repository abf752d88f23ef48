/*
 * Shows the detail of one finished trip passed in the launch intent under "request": the client's
 * name, the trip length in minutes, the total paid, the client rating and a route image fetched in
 * the background. onCreate starts a Firebase value listener on users/<clientId>. Each non-empty
 * record is mapped into a User by the inner Model reflection mapper and kept in mClient. That User
 * is then used to register a CallInterceptor with the client's number. The contact button dials
 * mClient's telephone. onDestroy, and the toolbar button before it opens History, both remove the
 * listener and unregister the receiver.
 */
package com.talvetec.yompconductor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.talvetec.yompconductor.model.Located;
import com.talvetec.yompconductor.model.Requests;
import com.talvetec.yompconductor.model.User;
import com.talvetec.yompconductor.util.CallInterceptor;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HistoryDetail extends AppCompatActivity {

    private final static String TAG = HistoryDetail.class.getSimpleName();

    /**
     * The trip this screen shows. The launch intent must carry it as a Serializable extra under
     * "request", because onCreate dereferences it at once for the client id, name, dates, payment
     * and route URL.
     */
    Requests mRequest;
    /**
     * Replaced on every non-empty change of the client record, so it holds the latest mapped copy
     * once the first snapshot has arrived.
     */
    User mClient;
    String mKeyClient;
    /**
     * Registered by the client listener and unregistered in onPause, onDestroy and stopListeners.
     * Each unregister sits in a try/catch because the receiver may be null or already
     * unregistered, and unregisterReceiver throws in both cases.
     */
    CallInterceptor callInterceptor;

    //Firebase
    Firebase mFirebaseRef;
    Firebase mUsersRef;
    /**
     * The same instance is passed to add and to remove, which is how Firebase matches the listener
     * to take off.
     */
    ValueEventListener mClientListener;

    /**
     * Loading overlay. DownloadTask hides it once the image attempt ends, whether or not a bitmap
     * was decoded.
     */
    RelativeLayout pLoading;

    //Columns
    ImageView iRouteMap;
    TextView tClientName;
    TextView tDuration;
    TextView tPayment;
    RatingBar rRating;
    Button bContact;

    //ToolBar
    Toolbar toolbar;
    ActionBar actionBar;
    Button menuActionBar;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);

        // Sets the process-wide default font. Through setFontAttrId, a view's fontPath attribute
        // can override it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        //Initialize connect sdk tracker
        ConnectTracker.init(this);

        mRequest = (Requests) getIntent().getSerializableExtra("request");

        //Firebase
        Firebase.setAndroidContext(this);
        // Firebase.setAndroidContext has to run before this first reference is built.
        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));
        mUsersRef = mFirebaseRef.child("users");
        mClientListener = new onValueClientEventListener();

        // Fires once with the current record and again on every change, until it is removed with
        // the same path and listener.
        mUsersRef.child(mRequest.clientId).addValueEventListener(mClientListener);

        iRouteMap = (ImageView) findViewById(R.id.mapping);
        tClientName = (TextView) findViewById(R.id.name);
        tDuration = (TextView) findViewById(R.id.duration);
        tPayment = (TextView) findViewById(R.id.payment);
        bContact = (Button) findViewById(R.id.contact_button);
        rRating = (RatingBar) findViewById(R.id.rating);
        pLoading = (RelativeLayout) findViewById(R.id.loading);

        // The download runs off the main thread. onPostExecute then sets the bitmap and hides
        // pLoading on the main thread.
        DownloadTask dowloadTask = new DownloadTask(iRouteMap, mRequest);
        dowloadTask.execute();

        String firstString = "Viajaste con ";
        String secondString = mRequest.clientName;
        ForegroundColorSpan colorBlack = new ForegroundColorSpan(getResources().getColor(R.color.black));
        ForegroundColorSpan colorRed = new ForegroundColorSpan(getResources().getColor(R.color.red));

        // "Viajaste con " is 13 characters. The black span covers 0 to 13 and the red span runs on
        // from 13, so a 10-character client name is red over 13 to 23.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(firstString + secondString);
        stringBuilder.setSpan(colorBlack, 0, firstString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        stringBuilder.setSpan(colorRed, firstString.length(), firstString.length() + secondString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tClientName.setText(stringBuilder);

        if (mRequest.clientRating != null) {
            rRating.setRating(mRequest.clientRating.floatValue());
        } else {
            rRating.setRating(0);
        }

        // Whole minutes, truncated. For example, 150 000 ms gives 2 and 45 000 ms gives 0.
        Long duration = TimeUnit.MILLISECONDS.toMinutes(mRequest.endDate.getTime() - mRequest.startDate.getTime());
        // A trip under one minute (0 after truncation) is shown as one minute rather than zero.
        tDuration.setText(duration == 0 ? "1 Minuto" : duration.toString() + " Minutos");
        // The stored value is shown as it is, with no rounding or currency formatting.
        tPayment.setText("$" + mRequest.paymentTotal.toString());

        // Only the text before the first space of the client name is used, so a one-word name is
        // shown whole.
        bContact.setText("Contacta a " + mRequest.clientName.split(" ")[0]);
        bContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Nothing to call until the client's record has arrived.
                    if (mClient == null) return;
                    // ACTION_CALL places the call directly instead of opening the dialer. Without
                    // the call permission, startActivity throws SecurityException, which is only
                    // logged below.
                    String uri = "tel:" + mClient.telephone;
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);

                } catch (SecurityException ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });

        setToolbar();
    }


    /*
    Stop listeners
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Takes off the listener added in onCreate. The child path and listener instance must
        // match the ones used there.
        mUsersRef.child(mRequest.clientId).removeEventListener(mClientListener);
        try {
            unregisterReceiver(callInterceptor);
        } catch (Exception ex) {

        }
    }

    /**
     * Same cleanup as onDestroy, for leaving through the toolbar button while the activity is
     * still alive.
     */
    private void stopListeners() {
        mUsersRef.child(mRequest.clientId).removeEventListener(mClientListener);
        try {
            unregisterReceiver(callInterceptor);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Connect Tracker
        ConnectTracker.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        ConnectTracker.onPause();
        try {
            // onResume does not register the receiver again, so after a pause it stays off until
            // the client record next changes.
            unregisterReceiver(callInterceptor);
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back key does not close this screen.
        return;
    }

    private void setToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Button inside the custom toolbar layout. It drops the listeners and starts the History
        // screen.
        menuActionBar = (Button) toolbar.findViewById(R.id.appbar_menu);
        menuActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners go first. This activity is not finished here, so onDestroy may
                // later repeat the same removal.
                stopListeners();
                Intent intent = new Intent(HistoryDetail.this, History.class);
                startActivity(intent);
            }
        });

        // The support action bar exists only after setSupportActionBar, which is why the null
        // check follows it.
        actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /*
    Load
     */

    private class DownloadTask extends AsyncTask<String, Void, String> {
        Requests requests;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask orders those two calls,
         * so no locking is used.
         */
        Bitmap imagen;
        ImageView imageView;

        public DownloadTask(ImageView _imageView, Requests _requests) {
            this.imageView = _imageView;
            this.requests = _requests;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Starts as null, so a missing URL or any failure leaves the ImageView cleared
                // rather than holding an old image.
                imagen = null;
                if (requests.routeLargeURL != null) {
                    URL imageUrl = new URL(requests.routeLargeURL);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes every second pixel in each direction. A 1200x800 image becomes
                    // 600x400, a quarter of the memory.
                    options.inSampleSize = 2;
                    // decodeStream returns null when the stream is not a decodable image. The Rect
                    // only receives padding values.
                    imagen = BitmapFactory.decodeStream(conn.getInputStream(), new Rect(0, 0, 0, 0), options);
                }
            } catch (Exception e) {
                // Every failure, network or decoding, is only logged, and the task still reaches
                // onPostExecute.
                Log.d(TAG, e.toString());
            }
            // onPostExecute does not use the result string apart from passing it to super.
            return "Done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            imageView.setImageBitmap(imagen);
            pLoading.setVisibility(View.GONE);
        }
    }

    /*
    Model
     */

    private class Model<T> {

        private final static String LOG_TAG = "HistoryDetail - Model";
        /**
         * Class whose no-arg constructor builds each result and whose fields drive the mapping.
         */
        private Class<T> mModelClass;

        public Model(Class<T> _model) {
            mModelClass = _model;
        }

        /**
         * Builds a T from a snapshot's direct children, matching each child key to a field of the
         * same name. Each value is converted from its string form to the field's type.
         */
        public T getModel(DataSnapshot dataSnapshot) {

            T resultModel = null;
            try {
                resultModel = mModelClass.newInstance();
            } catch (Exception e) {
                Log.e(LOG_TAG, "getModel: " + e.getMessage());
            }

            // Declared fields outer, children inner, so the cost is fields times children. A field
            // with no matching child keeps its default value.
            for (Field field : mModelClass.getDeclaredFields()) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                    String fieldName = snapshot.getKey();
                    Object fieldValue = snapshot.getValue();

                    if (field.getName().equals(fieldName)) {

                        try {

                            // getField sees only public fields, so a non-public declared field
                            // throws here. The exception is logged and the field keeps its
                            // default.
                            Field result = mModelClass.getField(field.getName());
                            result.setAccessible(true);
                            Class type = result.getType();

                            // The checks run in order, and isAssignableFrom also matches
                            // supertypes. A field declared as Object would therefore take this
                            // first branch and get the string form.
                            if (type.isAssignableFrom(String.class)) {

                                result.set(resultModel, fieldValue.toString());

                            } else if (type.isAssignableFrom(Long.class)) {

                                // A value goes through toString and back. A stored number 3
                                // becomes Long 3, while 4.5 fails Long.valueOf and is logged.
                                result.set(resultModel, Long.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Integer.class)) {

                                result.set(resultModel, Integer.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Double.class)) {

                                result.set(resultModel, Double.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Boolean.class)) {

                                result.set(resultModel, Boolean.valueOf(fieldValue.toString()));

                            } else if (type.isAssignableFrom(Timestamp.class)) {

                                // The value is read as epoch milliseconds, so 1000 gives one
                                // second after the epoch.
                                result.set(resultModel, new Timestamp(Long.valueOf(fieldValue.toString())));

                            } else if (fieldValue instanceof HashMap) {

                                // Any remaining field whose snapshot value is a map gets a Located
                                // built from that map. Other field types are left unset.
                                result.set(resultModel, new Located((HashMap<String, Object>) fieldValue));

                            }

                        } catch (Exception ex) {
                            // A null child value makes toString throw. The field keeps its default
                            // and the scan moves on to the next field.
                            Log.e(LOG_TAG, "getModel: " + ex.getMessage());
                        }
                        // Stops at the first child whose key matches, so a duplicate key can never
                        // overwrite an earlier one.
                        break;
                    } else {

                        continue;

                    }

                }

            }

            // Null if instantiation failed. In that case every set above throws and is logged.
            return resultModel;

        }

    }

    /*
    Custom Listener
     */

    private class onValueClientEventListener implements ValueEventListener {

        /**
         * One mapper per listener, reused for every snapshot it receives.
         */
        private Model<User> clientModel = new Model<>(User.class);

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // An empty or missing record leaves mClient, mKeyClient and the receiver as they were.
            if(dataSnapshot.getChildrenCount() != 0) {

                mClient = clientModel.getModel(dataSnapshot);
                // The snapshot key, which is the clientId child name read in onCreate.
                mKeyClient = dataSnapshot.getKey();

                // The receiver watches phone state for the client's number; a new one is created
                // on every change to the client record, in place of the one before.
                try {
                    unregisterReceiver(callInterceptor);
                } catch (Exception ex) {

                }
                callInterceptor = new CallInterceptor(mClient.telephone);
                IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
                registerReceiver(callInterceptor, intentFilter);
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // The error is only logged. The screen keeps whatever it has already shown.
            Log.i(TAG, firebaseError.getMessage());
        }
    }
}
