/*
 * Lets the driver rate the client of a request with stars and, for low ratings, choose a
 * complaint, then writes the result to the request in Firebase. The intent must carry "keyRequest"
 * and "clientName" extras. The submit button starts disabled, and the rating bar, the four radio
 * buttons and the complaint text listeners together decide when it is enabled. A rating above 2
 * always allows submitting and clears the complaints. A rating of 2 or less needs clean,
 * disturbance or late, or other with some text. Submitting writes the rating, the complaint flags
 * and a server timestamp, then opens Request after one second.
 */
package com.talvetec.yompconductor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brarinex.connectsdk.ConnectTracker;
import com.firebase.client.Firebase;
import com.firebase.client.ServerValue;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Rating extends AppCompatActivity {

    private static final String TAG = Rating.class.getSimpleName();

    //Firebase
    Firebase mFirebaseRef;
    Firebase mRequestRef;

    String mClientName;
    String mKeyRequest;

    RatingBar mRating;
    Button mSubmit;
    TextView tName;
    RadioButton rClean;
    RadioButton rDisturbance;
    RadioButton rLate;
    RadioButton rOther;
    TextView tComplainsText;
    LinearLayout lRadioGroup;

    ProgressDialog pdLoading;
    CountDownTimer cLoading;

    /**
     * One listener shared by all four radio buttons; it tells them apart by view id.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/ITCAvantGardePro-Md.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        ConnectTracker.init(Rating.this);

        mKeyRequest = getIntent().getSerializableExtra("keyRequest").toString();
        mClientName = getIntent().getSerializableExtra("clientName").toString();

        Firebase.setAndroidContext(this);
        mFirebaseRef = new Firebase(getResources().getString(R.string.firebase_url));
        mRequestRef = mFirebaseRef.child("requests");

        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only while the complaint group is visible. It only enables submit, except
                // that choosing "other" with no text disables it.
                if (lRadioGroup.getVisibility() == View.VISIBLE) {
                    if (buttonView.getId() == R.id.rClean && rClean.isChecked()) {
                        mSubmit.setEnabled(true);
                    }
                    if (buttonView.getId() == R.id.rDisturbance && rDisturbance.isChecked()) {
                        mSubmit.setEnabled(true);
                    }
                    if (buttonView.getId() == R.id.rLate && rLate.isChecked()) {
                        mSubmit.setEnabled(true);
                    }
                    if (buttonView.getId() == R.id.rOther && rOther.isChecked()) {
                        mSubmit.setEnabled(tComplainsText.getText().length() > 0);
                    }
                }

            }
        };


        //Obtenemos los componentes
        pdLoading = new ProgressDialog(this);
        pdLoading.setCanceledOnTouchOutside(false);
        pdLoading.setMessage("Cargando...");
        // The 500 ms total is shorter than the 1000 ms interval, so this timer only closes the
        // loading dialog about half a second after start().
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
        mRating = (RatingBar) findViewById(R.id.ratingBar);
        mSubmit = (Button) findViewById(R.id.btn_continue);
        // Stays disabled until a rating change, a radio choice or complaint text enables it.
        mSubmit.setEnabled(false);
        tName = (TextView) findViewById(R.id.name_rating);
        lRadioGroup = (LinearLayout) findViewById(R.id.lradioGroup);
        rClean = (RadioButton) findViewById(R.id.rClean);
        rDisturbance = (RadioButton) findViewById(R.id.rDisturbance);
        rLate = (RadioButton) findViewById(R.id.rLate);
        rOther = (RadioButton) findViewById(R.id.rOther);
        tComplainsText = (TextView) findViewById(R.id.tComplainsText);

        rClean.setOnCheckedChangeListener(onCheckedChangeListener);
        rDisturbance.setOnCheckedChangeListener(onCheckedChangeListener);
        rLate.setOnCheckedChangeListener(onCheckedChangeListener);
        rOther.setOnCheckedChangeListener(onCheckedChangeListener);

        tName.setText(getString(R.string.rating_name_text) + " " + mClientName);
        tComplainsText.setHint(getString(R.string.rating_complainsText_hint) + " " + mClientName);

        mRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The rating is a float, so 2.0 or 0 shows the complaints while 2.5 hides them.
                if (rating <= 2) {
                    lRadioGroup.setVisibility(View.VISIBLE);
                    if (rOther.isChecked()) {
                        mSubmit.setEnabled(!tComplainsText.getText().toString().isEmpty());
                    } else {
                        if (rLate.isChecked() || rDisturbance.isChecked() || rClean.isChecked()) {
                            mSubmit.setEnabled(true);
                        } else {
                            mSubmit.setEnabled(false);
                        }
                    }

                } else {
                    mSubmit.setEnabled(true);
                    // The group is hidden before the buttons are unchecked and the text cleared,
                    // so the check and text listeners triggered by those calls see it gone and
                    // leave submit enabled.
                    lRadioGroup.setVisibility(View.GONE);
                    rLate.setChecked(false);
                    rClean.setChecked(false);
                    rDisturbance.setChecked(false);
                    rOther.setChecked(false);
                    tComplainsText.setText("");

                }
            }
        });

        tComplainsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing counts only while complaints are shown; clearing the text while "other"
                // is checked disables submit unless another reason is also checked.
                if (lRadioGroup.getVisibility() == View.VISIBLE) {
                    // s is the whole text after the change.
                    if (s.length() > 0 && rOther.isChecked()) {
                        mSubmit.setEnabled(true);
                    } else {
                        if (rLate.isChecked() || rDisturbance.isChecked() || rClean.isChecked()) {
                            mSubmit.setEnabled(true);
                        } else {
                            mSubmit.setEnabled(false);
                        }
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One rating per trip: a second tap would write it again and open Request twice.
                mSubmit.setEnabled(false);
                if (!pdLoading.isShowing()) {
                    pdLoading.show();
                }
                cLoading.start();
                // The float rating is widened to a Double, so 3.5f is written as 3.5.
                Double pRating = Double.valueOf(mRating.getRating());

                // All four flags and the text are always written; after a rating above 2 they are
                // false and "".
                HashMap<String, Object> complainsDriver = new HashMap<>();
                complainsDriver.put("clean",rClean.isChecked());
                complainsDriver.put("disturbance",rDisturbance.isChecked());
                complainsDriver.put("late",rLate.isChecked());
                complainsDriver.put("other",rOther.isChecked());
                complainsDriver.put("otherText",tComplainsText.getText().toString());

                HashMap<String, Object> rating = new HashMap<>();
                rating.put("clientRating", pRating);
                rating.put("event_rateClient",ServerValue.TIMESTAMP);
                rating.put("complainsDriver", complainsDriver);
                try {
                    // updateChildren merges these keys into the request, writing complainsDriver
                    // as one nested object.
                    mRequestRef.child(mKeyRequest).updateChildren(rating);
                }catch (Exception e){
                    Log.e(TAG,e.getMessage());
                }

                // Request starts one second after the tap, and Rating is not finished here.
                new CountDownTimer(1000,1000){

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        Intent intent = new Intent(Rating.this, Request.class);
                        startActivity(intent);
                    }
                }.start();

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true but adds no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty, so Back does nothing and the only way forward is submitting a rating.
     */
    @Override
    public void onBackPressed() {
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
}
