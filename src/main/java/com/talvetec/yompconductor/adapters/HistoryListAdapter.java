/*
 * Shows past requests as list rows with the client name, the client rating, the payment total and
 * a small route image fetched off the main thread. populateView fills each row and starts a
 * DownloadTask for its image view. The task downloads and decodes the image in the background,
 * then back on the UI thread sets it only if the view's tag still points to the same request. The
 * adapter's view fields are overwritten on every call, so they hold only the last row drawn.
 */
package com.talvetec.yompconductor.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.client.Query;
import com.talvetec.yompconductor.R;
import com.talvetec.yompconductor.firebase.FirebaseListAdapter;
import com.talvetec.yompconductor.model.Requests;

import java.net.HttpURLConnection;
import java.net.URL;

public class HistoryListAdapter extends FirebaseListAdapter<Requests> {
    private Requests requests;

    private static final String TAG = HistoryListAdapter.class.getSimpleName();

    TextView name;
    ImageView imageView;
    RatingBar avgRating;
    TextView price;
    RelativeLayout loading;

    // constructor
    public HistoryListAdapter(Query ref, Activity activity, int layout, String fieldFilter, String valueFilter) {
        super(ref, Requests.class, layout, activity, fieldFilter, valueFilter);
    }

    /**
     * Holds its own view and request, so later populateView calls that reassign the adapter's
     * fields do not change what this task fills.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        Bitmap imagen;
        ImageView imageView;
        Requests requests;

        public DownloadTask(ImageView imageView, Requests requests) {
            this.imageView = imageView;
            this.requests = requests;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {

                imagen = null;

                // With no URL or on any failure, imagen stays null, and a view whose tag still
                // matches then gets a null bitmap.
                if (requests.routeSmallURL!=null) {
                    URL imageUrl = new URL(requests.routeSmallURL);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at half width and height: a 640x480 image becomes 320x240.
                    options.inSampleSize = 2;
                    imagen = BitmapFactory.decodeStream(conn.getInputStream(), new Rect(0, 0, 0, 0), options);
                }
            } catch (Exception ex) {
                Log.d(TAG,ex.toString());
            }

            return "Done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A recycled row's view now shows another request: its own task sets it.
            if (imageView.getTag() == requests) imageView.setImageBitmap(imagen);
        }
    }

    @Override
    protected void populateView(View view, Requests _requests) {
        requests = _requests;

        name = (TextView) view.findViewById(R.id.name);
        imageView = (ImageView) view.findViewById(R.id.mapping);
        avgRating = (RatingBar) view.findViewById(R.id.ratingbar);
        price = (TextView) view.findViewById(R.id.price);

        if (name!=null) name.setText(requests.clientName);
        if (imageView!=null) {
            // The tag marks which request this view now shows; onPostExecute compares it by
            // identity.
            imageView.setTag(requests);
            DownloadTask task = new DownloadTask(imageView,requests);
            task.execute();
        }
        if (avgRating!=null) {
            // A missing rating shows as zero stars.
            if (requests.clientRating != null)
                avgRating.setRating(requests.clientRating.floatValue());
            else
                avgRating.setRating(0);
        }
        if (price!=null) price.setText("$" + requests.paymentTotal);
    }
}
