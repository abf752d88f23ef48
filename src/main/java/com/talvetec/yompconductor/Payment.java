/*
 * Lets the driver enter the fare for a request, take the client's credit off it if there is any,
 * and write the payment amounts to the request in Firebase. onCreate listens to the request named
 * by the "keyRequest" extra. Each non-empty request snapshot moves a second listener onto that
 * request's client record, and that listener keeps mClient current. When the client has non-zero
 * credit, the continue button takes two taps: the first splits the fare into credit and cash,
 * shows the split and locks the field, and the second writes the amounts. Without credit, one tap
 * writes the amounts, removes both listeners and finishes. The inner Model class fills a model
 * object from the snapshot's children by matching field names.
 */
package com.talvetec.yompconductor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.talvetec.yompconductor.model.Located;
import com.talvetec.yompconductor.model.Requests;
import com.talvetec.yompconductor.model.User;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Payment extends AppCompatActivity {

    private static final String TAG = Payment.class.getSimpleName();

    //Firebase
    Firebase mFirebaseRef;
    /**
     * Points at the "requests" node; the children under it are keyed by request key.
     */
    Firebase mRequestRef;
    Firebase mUsersRef;

    //Listeners
    ValueEventListener mRequestListener;
    ValueEventListener mClientListener;

    //Models
    User mClient;
    /**
     * Holds the last non-empty request snapshot, parsed, and stays null until one arrives; its
     * clientId picks the user node that mClientListener is attached to and later removed from.
     */
    Requests mRequest;

    String mKeyRequest;
    String mKeyClient;
    Button mContinue;

    ProgressDialog pdLoading;
    CountDownTimer cLoading;
    EditText tCost;
    TextView tCredit;
    TextView tCreditText;
    /**
     * Set by the first tap that applies credit; after that the credit branch is skipped and the
     * write branch reuses the stored amounts instead of reading the field again, because the field
     * then shows only the cash part.
     */
    Boolean isDiscount = false;

    /**
     * pCredit stays 0 when no credit is applied, so paymentYompCredit is then written as 0.
     */
    Double pTotal = Double.valueOf(0);
    Double pCash = Double.valueOf(0);
    Double pCredit = Double.valueOf(0);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        ConnectTracker.init(Payment.this);

        // The launching intent must carry a "keyRequest" extra, because toString is called on it
        // directly.
        mKeyRequest = getIntent().getSerializableExtra("keyRequest").toString();

        Firebase.setAndroidContext(this);
        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));
        mRequestRef = mFirebaseRef.child("requests");
        mUsersRef = mFirebaseRef.child("users");
        mRequestListener = new onValueRequestEventListener();
        mClientListener = new onValueClientEventListener();
        // Only the request listener is attached here; the client listener is attached from inside
        // its callback once the clientId is known.
        mRequestRef.child(mKeyRequest).addValueEventListener(mRequestListener);

        //Obtenemos los componentes
        pdLoading = new ProgressDialog(this);
        pdLoading.setCanceledOnTouchOutside(false);
        pdLoading.setMessage("Cargando...");
        // The total time is 500 ms, shorter than the 1000 ms interval, so this timer does nothing
        // but close the loading dialog about half a second after each start().
        cLoading = new CountDownTimer(500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (pdLoading.isShowing()) {
                    pdLoading.dismiss();
                }
            }
        };
        tCredit = (TextView) findViewById(R.id.yompCredit);
        tCreditText = (TextView) findViewById(R.id.subtitle);
        tCost = (EditText) findViewById(R.id.cost);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tCost, InputMethodManager.SHOW_IMPLICIT);
        mContinue = (Button) findViewById(R.id.btn_continue);

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pdLoading.isShowing()) {
                    pdLoading.show();
                }
                cLoading.start();

                // Empty text gives a toast; non-empty text must be a number for the parseDouble
                // calls below.
                if (!tCost.getText().toString().isEmpty()) {
                    // Until the client's record has arrived, the tap only shows the loading dialog.
                    if (mClient == null) return;
                    // Credit applies only once per screen, and only when the client has credit.
                    // With a fare of 10 and credit of 15, pCredit is capped to 10 and pCash is 0.
                    // With credit of 4, pCredit is 4 and pCash is 6.
                    if (mClient.userCredit != null && mClient.userCredit != 0 && !isDiscount) {

                        tCreditText.setText(getString(R.string.payment_creditYomp));

                        pTotal = Double.parseDouble(tCost.getText().toString());
                        pCredit = mClient.userCredit;
                        if (mClient.userCredit > pTotal) {
                            pCredit = pTotal;
                        }
                        pCash = pTotal - pCredit;

                        //Cambiamos texto
                        String firstString = "$" + pTotal + " - ";
                        String secondString = "$" + pCredit;

                        ForegroundColorSpan fcsBlack = new ForegroundColorSpan(getResources().getColor(R.color.black));
                        ForegroundColorSpan fcsRed = new ForegroundColorSpan(getResources().getColor(R.color.red));

                        SpannableStringBuilder spanText = new SpannableStringBuilder(firstString + secondString);
                        // The two spans meet at firstString.length(), so together they cover the
                        // whole text without overlapping.
                        spanText.setSpan(fcsBlack, 0, firstString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        spanText.setSpan(fcsRed, firstString.length(), firstString.length() + secondString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


                        tCredit.setText(spanText);
                        tCredit.setVisibility(View.VISIBLE);
                        // The field now shows the remaining cash, for example "6.0", and is
                        // locked, so the next tap goes to the else branch with isDiscount true.
                        tCost.setText(pCash.toString());
                        tCost.setEnabled(false);
                        isDiscount = true;
                    } else {

                        // Without credit, the whole fare read from the field counts as cash and
                        // pCredit keeps its 0.
                        if (!isDiscount) {
                            pTotal = Double.parseDouble(tCost.getText().toString());
                            pCash = pTotal;
                        }

                        HashMap<String, Object> pRequest = new HashMap<>();
                        pRequest.put("paymentTotal", pTotal);
                        pRequest.put("paymentCash", pCash);
                        pRequest.put("paymentYompCredit", pCredit);
                        // The server time of the driver's payment is stored only on the credit
                        // path.
                        if(isDiscount){
                            pRequest.put("event_paymentDriver", ServerValue.TIMESTAMP);
                        }

                        // updateChildren merges only these keys into the request node and leaves
                        // its other children as they are.
                        mRequestRef.child(mKeyRequest).updateChildren(pRequest);

                        // Both listeners come off before finish so that no snapshot callbacks
                        // update this activity after the payment is written.
                        stopListeners();

                        finish();
                    }


                } else {

                    showToastMessage("Ingrese el total a cobrar.");

                }


            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is taken off the location it was added on.
        if (mRequest != null) mUsersRef.child(mRequest.clientId).removeEventListener(mClientListener);
        mRequestRef.child(mKeyRequest).removeEventListener(mRequestListener);
        // The timer is cancelled and the dialog dismissed so that neither outlives the activity's
        // window.
        cLoading.cancel();
        pdLoading.dismiss();
    }

    /**
     * Removes the client listener using the current mRequest.clientId, so the listener must still
     * be attached to that same client when this runs.
     */
    private void stopListeners() {
        if (mRequest != null) mUsersRef.child(mRequest.clientId).removeEventListener(mClientListener);
        mRequestRef.child(mKeyRequest).removeEventListener(mRequestListener);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty, so Back does nothing and the driver leaves this screen only through a completed
     * payment.
     */
    @Override
    public void onBackPressed() {
    }

    private void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private class onValueRequestEventListener implements ValueEventListener {

        private Model<Requests> requestsModel = new Model<>(Requests.class);

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // An empty snapshot, such as a request with no children, is ignored, and the previous
            // mRequest and client listener stay in place.
            if (dataSnapshot.getChildrenCount() != 0) {
                // The client listener of the previous snapshot goes before the new one is added.
                if (mRequest != null) mUsersRef.child(mRequest.clientId).removeEventListener(mClientListener);
                mRequest = requestsModel.getModel(dataSnapshot);
                mKeyRequest = dataSnapshot.getKey();
                // addValueEventListener delivers the current client data and then each later
                // change, so mClient holds the latest credit at the time of a tap.
                mUsersRef.child(mRequest.clientId).addValueEventListener(mClientListener);


            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    }

    private class onValueClientEventListener implements ValueEventListener {

        private Model<User> clientModel = new Model<>(User.class);

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot.getChildrenCount() != 0) {
                mClient = clientModel.getModel(dataSnapshot);
                mKeyClient = dataSnapshot.getKey();

            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Log.i(TAG, firebaseError.getMessage());
        }
    }

    private class Model<T> {
        private static final String LOG_TAG = "Payment - Model";
        private Class<T> mModelClass;

        public Model(Class<T> mModelClass) {
            this.mModelClass = mModelClass;
        }

        /**
         * For each field declared by the model class, finds the snapshot child with the same key
         * and converts its value to the field's type through its string form; for example, a child
         * "userCredit" holding 12 on a Double field becomes Double.valueOf("12"), which is 12.0.
         * Fields with no matching child keep their defaults, and children with no matching field
         * are ignored.
         */
        public T getModel(DataSnapshot dataSnapshot) {
            T model = null;

            try {
                // Needs an accessible no-argument constructor; if creating the instance fails, the
                // error is logged, each set below fails and is logged, and null is returned.
                model = mModelClass.newInstance();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "getModel: " + ex.getMessage());
            }

            for (Field field : mModelClass.getDeclaredFields()) {

                for (DataSnapshot objSnapshot : dataSnapshot.getChildren()) {
                    String key = objSnapshot.getKey();
                    Object value = objSnapshot.getValue();

                    if (field.getName().equals(key)) {
                        try {
                            // getField finds only public fields, so a declared field that is not
                            // public throws here; the error is caught and logged, and that field
                            // is left unset.
                            Field myField = mModelClass.getField(field.getName());
                            myField.setAccessible(true);
                            Class<?> myType = myField.getType();

                            // isAssignableFrom checks whether the field's type can hold the given
                            // class, so a field typed Object takes the String form of the value,
                            // because that check comes first.
                            if (myType.isAssignableFrom(String.class)) {
                                myField.set(model, value.toString());
                            } else if (myType.isAssignableFrom(Long.class)) {
                                myField.set(model, Long.valueOf(value.toString()));
                            } else if (myType.isAssignableFrom(Integer.class)) {
                                myField.set(model, Integer.valueOf(value.toString()));
                            } else if (myType.isAssignableFrom(Double.class)) {
                                myField.set(model, Double.valueOf(value.toString()));
                            } else if (myType.isAssignableFrom(Boolean.class)) {
                                myField.set(model, Boolean.valueOf(value.toString()));
                            } else if (myType.isAssignableFrom(Timestamp.class)) {
                                myField.set(model, new Timestamp(Long.valueOf(value.toString())));
                            } else if (value instanceof HashMap) {
                                myField.set(model, new Located((HashMap) value));
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getModel: " + e.getMessage());
                        }
                        // Stops scanning children once the field has found its key, whether or not
                        // the set succeeded.
                        break;
                    }
                }
            }
            return model;
        }
    }
}
