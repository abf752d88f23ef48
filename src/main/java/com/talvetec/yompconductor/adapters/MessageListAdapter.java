/*
 * Shows each message as a list row holding only its text; the base adapter keeps the list in step
 * with the query and calls populateView for each row drawn.
 */
package com.talvetec.yompconductor.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Query;
import com.talvetec.yompconductor.R;
import com.talvetec.yompconductor.firebase.FirebaseListAdapter;
import com.talvetec.yompconductor.model.Messages;

public class MessageListAdapter extends FirebaseListAdapter<Messages> {

    private static final String TAG = MessageListAdapter.class.getSimpleName();
    private TextView message;

    // constructor
    public MessageListAdapter(Query ref, Activity activity, int layout, String fieldFilter, String valueFilter) {
        super(ref, Messages.class, layout, activity, fieldFilter, valueFilter);
    }

    @Override
    protected void populateView(View view, Messages messages) {
        message = (TextView) view.findViewById(R.id.message);

        // Layouts without a message view are left as they are.
        if (message!=null) message.setText(messages.text);

    }
}
