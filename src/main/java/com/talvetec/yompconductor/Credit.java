/*
 * Lets a signed-in driver buy credit and shows the resulting payment reference and barcode.
 * Firebase auth changes attach a value listener on the driver's node under "users". Each non-empty
 * snapshot is mapped by reflection into a User, its key kept, and the toolbar filled with the
 * credit. An amount tap posts amount, name, email and key as JSON from a worker thread to a
 * servlet URL kept in resources. On the UI thread it then shows the returned reference and
 * downloads the barcode image, and the per-charge progress dialog closes after that download or on
 * failure.
 */
package com.talvetec.yompconductor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.talvetec.yompconductor.model.Located;
import com.talvetec.yompconductor.model.User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Credit extends AppCompatActivity {

    /**
     * Raw body of the last charge response; written by the worker thread and read only in the
     * Runnable it posts to the UI thread after reading ends.
     */
    String response;
    Integer yompCredit;
    /**
     * Key of the driver's snapshot, sent to the servlet as userId.
     */
    String mKeyDriver;

    Firebase.AuthStateListener mAuthStateListener;
    AuthData mAuthData;
    Firebase mDriverRef;
    Firebase mFirebaseRef;
    ValueEventListener mDriverListener;
    /**
     * Null until the first non-empty driver snapshot arrives; the amount buttons check it before
     * charging.
     */
    User mDriver;

    Button bCredit100;
    Button bCredit200;
    TextView tReference;
    ImageView iCodebar;
    TextView mCredit;

    ProgressDialog progressDialog;

    LinearLayout lbCredit;
    LinearLayout lPaynet;

    Button menuActionBar;
    Toolbar toolbar;
    ActionBar actionBar;

    private static final String TAG = Credit.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);
        // Sets the default font and the attribute Calligraphy reads for per-view fonts.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        ConnectTracker.init(this);

        Firebase.setAndroidContext(this);
        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));
        mDriverRef = mFirebaseRef.child("users");
        // One listener instance is kept so onDestroy can remove the same object it added.
        mDriverListener = new onValueDriverEventListener();
        mAuthStateListener = new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData authData) {
                setAuthenticatedUser(authData);
            }
        };
        // Auth changes drive loading: a non-null AuthData attaches the driver listener in
        // setAuthenticatedUser.
        mFirebaseRef.addAuthStateListener(mAuthStateListener);

        iCodebar = (ImageView)findViewById(R.id.iCodebar);
        tReference = (TextView)findViewById(R.id.tReference);
        lbCredit = (LinearLayout)  findViewById(R.id.lButtonsCredit);
        lPaynet = (LinearLayout)  findViewById(R.id.lPaynet);
        bCredit100= (Button) findViewById(R.id.bCredit100);
        bCredit200= (Button) findViewById(R.id.bCredit200);
        bCredit100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A charge needs the driver's data, and menuActionBar is assigned only in
                // setToolbar, which runs once that data arrives: until then a tap does nothing.
                if (mDriver == null) return;
                lbCredit.setVisibility(View.GONE);
                lPaynet.setVisibility(View.VISIBLE);
                chargeOnClick(100.0);
                // After a charge the toolbar button shows different text; it still opens Request.
                menuActionBar.setText(getString(R.string.appbar_text_begin));
            }
        });
        bCredit200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDriver == null) return;
                lbCredit.setVisibility(View.GONE);
                lPaynet.setVisibility(View.VISIBLE);
                chargeOnClick(200.0);
                menuActionBar.setText(getString(R.string.appbar_text_begin));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFirebaseRef.removeAuthStateListener(mAuthStateListener);
        // The driver listener was attached at users/<uid>, so it can only be removed when the uid
        // is known.
        if (mAuthData != null) mDriverRef.child(mAuthData.getUid()).removeEventListener(mDriverListener);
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
     * Back presses are ignored; leaving goes through the toolbar button, which starts Request.
     */
    @Override
    public void onBackPressed(){        return;    }

    private void chargeOnClick(final Double amount)
    {
        // A new dialog is made for each charge. DownloadTask dismisses it after the barcode
        // download; a failed charge dismisses it too.
        progressDialog= new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Generando código...");
        progressDialog.show();

        // The network calls run off the main thread, where Android forbids them; views are touched
        // only inside runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Double.toString gives the amount as text, e.g. 100.0 becomes "100.0".
                    String monto = amount.toString();
                    // mDriver and mKeyDriver are read here on the worker thread, after the click
                    // handler has checked that mDriver is non-null.
                    String nombre = mDriver.displayName;
                    String correo = mDriver.email;
                    String userId = mKeyDriver;

                    JSONObject jsonParams = new JSONObject();

                    jsonParams.put("amount", monto);
                    jsonParams.put("name", nombre);
                    jsonParams.put("email", correo);
                    jsonParams.put("userId", userId);

                    URL _url = new URL(getString(R.string.openpay_servlet));

                    URLConnection connection = _url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Sends the JSON as the request body; DataOutputStream.writeBytes keeps only
                    // the low byte of each char.
                    DataOutputStream printout = new DataOutputStream(connection.getOutputStream ());
                    printout.writeBytes(jsonParams.toString());
                    printout.flush ();
                    printout.close ();

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    response = "";
                    String returnString = "";
                    // Lines are joined with no separator, which leaves a JSON body intact.
                    while ((returnString = in.readLine()) != null)
                    {
                        response+= returnString;
                        Log.d(TAG, returnString);
                    }
                    in.close();

                    // Parsing and view updates are posted to the UI thread; the worker ends once
                    // the body is read.
                    runOnUiThread(new Runnable(){
                        public void run() {
                            try
                            {
                                JSONObject paymentMethodResponse = new JSONObject(response);
                                // Expects an object like
                                // {"payment_method":{"reference":..,"barcode_url":..}}; a missing
                                // key throws JSONException, which closes the dialog while the
                                // payment panel stays shown.
                                JSONObject payment_method  = paymentMethodResponse.getJSONObject("payment_method");
                                String reference = payment_method.getString("reference");
                                String codebarUrl = payment_method.getString("barcode_url");

                                tReference.setText(reference);
                                // The image view and URL go through the constructor, so execute is
                                // called with no arguments.
                                DownloadTask downloadTask = new DownloadTask(iCodebar, codebarUrl);
                                downloadTask.execute();

                            }
                            catch (JSONException e)
                            {
                                Log.e(TAG, e.getMessage());
                                progressDialog.dismiss();
                            }
                        }
                    });

                }
                catch (Exception e) {
                    Log.e("Exception", e.toString());
                    // No charge was made: the amounts are offered again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            lbCredit.setVisibility(View.VISIBLE);
                            lPaynet.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on every non-empty driver snapshot, so the credit text refreshes and the menu button's
     * listener is set again each time.
     */
    private void setToolbar(){

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mCredit = (TextView) toolbar.findViewById(R.id.tCredit);
        // Shows driverCredit in its string form after a dollar sign.
        mCredit.setText("$" + mDriver.driverCredit);
        menuActionBar = (Button) toolbar.findViewById(R.id.appbar_menu);
        menuActionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Credit.this,Request.class);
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
        // A null AuthData, as after sign-out, is stored as null and attaches nothing.
        mAuthData = authData;
        if (authData != null) {
            mDriverRef.child(authData.getUid()).addValueEventListener(mDriverListener);
        }
    }

    private class onValueDriverEventListener implements ValueEventListener{

        private Model<User> driverModel = new Model<>(User.class);

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A snapshot with no children, such as a missing node, is ignored, so mDriver keeps
            // its last value.
            if(dataSnapshot.getChildrenCount() != 0) {
                mDriver = driverModel.getModel(dataSnapshot);
                mKeyDriver = dataSnapshot.getKey();
                setToolbar();
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Log.i(TAG, firebaseError.getMessage());
        }
    }

    /**
     * Builds a T from a snapshot by matching each declared field name of T to a child key and
     * converting the child's value to that field's type.
     */
    private  class Model<T> {

        private static final String LOG_TAG = "Credit - Model";
        private Class<T> mModelClass;

        public Model(Class<T> modelClass) {
            mModelClass = modelClass;
        }

        public T getModel(DataSnapshot dataSnapshot) {
            T model = null;

            try {
                // Needs an accessible no-argument constructor; if it fails, model stays null,
                // every field set then throws and is logged, and null is returned.
                model = mModelClass.newInstance();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "getModel: " + ex.getMessage());
            }

            // For each declared field the children are scanned and the scan stops at the first key
            // equal to the field name; children matching no field are skipped.
            for(Field field : mModelClass.getDeclaredFields()) {
                for(DataSnapshot ds : dataSnapshot.getChildren()) {
                    String key = ds.getKey();
                    Object value = ds.getValue();

                    if(field.getName().equals(key)) {
                        try {
                            // getField finds only public fields, so a declared field that is not
                            // public throws here, is logged and keeps its constructed value.
                            Field mField = mModelClass.getField(field.getName());
                            mField.setAccessible(true);

                            Class<?> mClass = mField.getType();
                            // Each conversion goes through toString: a child value 42 in an
                            // Integer field becomes Integer.valueOf("42"), while 1.5 in a Long
                            // field throws NumberFormatException, which is logged and leaves the
                            // field unset. A field typed Object matches this String test first. In
                            // these typed branches a null child value throws in toString and is
                            // logged the same way.
                            if(mClass.isAssignableFrom(String.class)) {
                                mField.set(model, value.toString());
                            } else if(mClass.isAssignableFrom(Long.class)) {
                                mField.set(model, Long.valueOf(value.toString()));
                            } else if(mClass.isAssignableFrom(Integer.class)) {
                                mField.set(model, Integer.valueOf(value.toString()));
                            } else if(mClass.isAssignableFrom(Double.class)) {
                                mField.set(model, Double.valueOf(value.toString()));
                            } else if(mClass.isAssignableFrom(Boolean.class)) {
                                mField.set(model, Boolean.valueOf(value.toString()));
                            } else if(mClass.isAssignableFrom(Timestamp.class)) {
                                // A Timestamp field takes the value as epoch milliseconds.
                                mField.set(model, new Timestamp(Long.valueOf(value.toString())));
                            } else if(value instanceof HashMap) {
                                mField.set(model, new Located((HashMap)value));
                            }

                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "getModel: " + ex.getMessage());
                        }
                        break;
                    }
                }
            }
            return model;
        }
    }

    /**
     * Downloads the barcode image in the background, shows it in the given view, then closes the
     * charge dialog.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        ImageView imageView;
        String url;
        Bitmap imagen;
        public DownloadTask(ImageView _imageView, String _url)
        {
            imageView = _imageView;
            url = _url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Hi", "Download Commencing");
        }
        @Override
        protected String doInBackground(String... params)
        {
            try {
                // Stays null when the URL is null, the request fails or the stream cannot be
                // decoded, and the view is then cleared with a null bitmap.
                imagen = null;
                if (url != null)
                {

                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    BitmapFactory.Options options      = new BitmapFactory.Options();
                    // The empty Rect is passed as the padding output of decodeStream.
                    imagen = BitmapFactory.decodeStream(conn.getInputStream(),new Rect(0,0,0,0), options);
                }

            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            // The result string carries no data; onPostExecute reads the bitmap field instead.
            return "Executed!";
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            imageView.setImageBitmap(imagen);

            // Closes the dialog opened in chargeOnClick.
            if (progressDialog.isShowing() )
            {
                progressDialog.dismiss();
            }
        }
    }
}
