/*
 * Shows assigned requests as list rows: the base adapter keeps the matching children of the query
 * and calls populateView with each row's view and model. Each row gets the client name and the
 * pickup street text. Its time view is handed to Directions together with the pickup point and the
 * current myLocation.
 */
package com.talvetec.yompconductor.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Query;
import com.talvetec.yompconductor.R;
import com.talvetec.yompconductor.firebase.FirebaseListAdapter;
import com.talvetec.yompconductor.model.AssignedRequests;
import com.talvetec.yompconductor.util.Directions;

public class AssignedRequestListAdapter extends FirebaseListAdapter<AssignedRequests> {

    Location myLocation;

    // constructor
    public AssignedRequestListAdapter(Query ref, Activity activity, int layout, String fieldFilter, String valueFilter, Location myLocation) {
        super(ref, AssignedRequests.class, layout, activity, fieldFilter, valueFilter);
        this.myLocation = myLocation;
    }

    /**
     * Only rows populated after this call use the new location; rows already on screen keep what
     * they got until the list draws them again.
     */
    public void setMyLocation(Location myLocation)
    {
        this.myLocation = myLocation;
    }

    @Override
    protected void populateView(View view, AssignedRequests assignedRequests) {
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView time = (TextView) view.findViewById(R.id.time);
        TextView street = (TextView) view.findViewById(R.id.street);

        if (name!=null) name.setText(assignedRequests.clientName);
        if (time!=null) {
            // '.' is what the row keeps showing when myLocation is null.
            time.setText(".");
            if (this.myLocation!=null) {
                Location origin = new Location("");
                origin.setLatitude(assignedRequests.origin.lat);
                origin.setLongitude(assignedRequests.origin.lon);
                Directions directions = new Directions(origin,myLocation,time);
                directions.Load();
            }
        }
        if (street!=null) street.setText(assignedRequests.origin.text);
    }
}
