package com.talvetec.yompconductor.firebase;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.talvetec.yompconductor.model.Located;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * mModels and mKeys are parallel lists: the same index means the same child. Every insert, remove
 * or move must change both.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {

    // The Firebase location
    private Query mRef;
    // Listener on the Firebase location; this is how we get notified of changes
    private ChildEventListener mListener;
    // The underlying list of models
    private List<T> mModels;
    // The model keys
    private List<String> mKeys;
    // The Class of the model
    private Class<T> mModelClass;
    private Class<T> mModel;
    // The layout used for each list item
    private int mLayout;
    // An instance of a layout inflater to use when constructing list items
    private LayoutInflater mInflater;
    // Logging
    private static final String LOG_TAG = "FirebaseListAdapter";

    /**
     * @param ref           The Firebase location to watch for data changes.
     * @param modelClass    The class each child of the location is mapped into
     * @param layout        This is the layout used to represent a single list item. You will be responsible for
     *                      populating an instance of the corresponding view with the data from an instance of modelClass.
     * @param activity      The activity containing the ListView
     * @param fieldFilter   Child field to filter on; ignored unless both filters are non-empty
     * @param valueFilter   Value the filter field must equal
     */
    public FirebaseListAdapter(Query ref, Class<T> modelClass, int layout, Activity activity, String fieldFilter, String valueFilter) {
        // Neither filter may be null. If either one is empty, the whole location is listed
        // unfiltered.
        if (!fieldFilter.isEmpty() && !valueFilter.isEmpty()) {
            this.mRef = ref.orderByChild(fieldFilter).equalTo(valueFilter);
        } else {
            this.mRef = ref;
        }
        this.mModelClass = modelClass;
        this.mModel = modelClass;
        this.mLayout = layout;
        mInflater = activity.getLayoutInflater();
        mModels = new ArrayList<T>();
        mKeys = new ArrayList<String>();

        // Look for all child events. We will then map them to our own internal ArrayList, which backs ListView
        mListener = this.mRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                Log.d(LOG_TAG, "onChildAdded - key:" + dataSnapshot.getKey());

                T model = getModel(dataSnapshot);
                String key = dataSnapshot.getKey();
                dataSnapshot.getRef().getParent().getPath().wireFormat();

                Boolean existField = true;
                Boolean valid = false;
                // Models with a "status" field are only listed when the status is 4
                try {
                    Field fieldStatus = model.getClass().getField("status");
                    if (fieldStatus!=null) {
                        Integer status = (Integer) fieldStatus.get(model);
                        if (status.equals(4)) valid=true;
                    }
                }catch ( NoSuchFieldException e) {
                    e.printStackTrace();
                    existField = false;
                }catch ( IllegalAccessException e) {
                    e.printStackTrace();
                }

                // Children with no status field are always listed. An IllegalAccessException
                // leaves valid false, so the child is dropped.
                if (valid || !existField) {
                    // Insert into the correct location, based on previousChildName
                    if (previousChildName == null) {
                        mModels.add(0, model);
                        mKeys.add(0, key);
                    } else {
                        // previousChildName is the key of the preceding sibling in query order. If
                        // that sibling was filtered out, indexOf gives -1, so nextIndex is 0 and
                        // the child goes first. For example, with keys [a,b] and previous "b",
                        // nextIndex is 2, which equals the size, so the child is appended.
                        int previousIndex = mKeys.indexOf(previousChildName);
                        int nextIndex = previousIndex + 1;
                        if (nextIndex == mModels.size()) {
                            mModels.add(model);
                            mKeys.add(key);
                        } else {
                            mModels.add(nextIndex, model);
                            mKeys.add(nextIndex, key);
                        }
                    }

                    notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                Log.d(LOG_TAG, "onChildChanged - key:" + dataSnapshot.getKey());
                try {
                    // Taken out and added again, so the status filter applies to the new value: a
                    // child whose status leaves 4 goes, and one whose status becomes 4 comes.
                    onChildRemoved(dataSnapshot);
                    onChildAdded(dataSnapshot, previousChildName);
                }catch (Exception e){
                    Log.e(LOG_TAG, e.getMessage());
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(LOG_TAG, "onChildRemoved - key:" + dataSnapshot.getKey());
                String key = dataSnapshot.getKey();
                int index = mKeys.indexOf(key);
                // Children filtered out on add are not in the list
                if (index == -1) return;
                mKeys.remove(index);

                mModels.remove(index);

                notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                Log.d(LOG_TAG, "onChildMoved - key:" + dataSnapshot.getKey());
                String key = dataSnapshot.getKey();
                // The moved child is reinserted without the status check.
                T newModel = getModel(dataSnapshot);
                int index = mKeys.indexOf(key);
                // Children filtered out on add are not in the list
                if (index == -1) return;

                // The entry is removed before the predecessor is looked up, so indexes refer to
                // the list without it. For example, with [a,b,c] and a moved after c: [b,c], then
                // c is at 1, nextIndex is 2, and the result is [b,c,a].
                mModels.remove(index);
                mKeys.remove(index);

                if (previousChildName == null) {
                    mModels.add(0, newModel);
                    mKeys.add(0, key);
                } else {
                    int previousIndex = mKeys.indexOf(previousChildName);
                    int nextIndex = previousIndex + 1;
                    if (nextIndex == mModels.size()) {
                        mModels.add(newModel);
                        mKeys.add(key);
                    } else {
                        mModels.add(nextIndex, newModel);
                        mKeys.add(nextIndex, key);
                    }
                }

                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(LOG_TAG, "FirebaseListAdapter: " + "Listen was cancelled, no more updates will occur");
            }
        });
    }

    /**
     * Needs a public no-argument constructor. If creating the instance fails, null is returned
     * once the field copies fail, and getView skips null models.
     */
    private T getModel(DataSnapshot dataSnapshot) {
        T instance = null;
        try {
            instance = mModel.newInstance();
        }catch (Exception e){
            Log.e(LOG_TAG, "getModel: " + e.getMessage() );
        }

        // Copy each child value into the public field of the same name
        for (Field field: mModelClass.getDeclaredFields()) {
            for (DataSnapshot snap: dataSnapshot.getChildren()) {
                String key = snap.getKey();
                Object value = snap.getValue();

                if (field.getName().equals(key)) {
                    try {
                        Field myField = mModel.getField(field.getName());
                        myField.setAccessible(true);
                        Class<?> myType = myField.getType();

                        if (myType.isAssignableFrom(String.class)){
                            myField.set(instance, value.toString());
                        } else if (myType.isAssignableFrom(Long.class)){
                            myField.set(instance, Long.valueOf(value.toString()));
                        } else if (myType.isAssignableFrom(Integer.class)){
                            myField.set(instance, Integer.valueOf(value.toString()));
                        } else if (myType.isAssignableFrom(Double.class)){
                            myField.set(instance, Double.valueOf(value.toString()));
                        } else if (myType.isAssignableFrom(Boolean.class)){
                            myField.set(instance, Boolean.valueOf(value.toString()));
                        } else if (myType.isAssignableFrom(Timestamp.class)) {
                            myField.set(instance, new Timestamp(Long.valueOf(value.toString())));
                        } else if (value instanceof HashMap) {
                            myField.set(instance, new Located((HashMap) value));
                        }
                    }catch (Exception e){
                        Log.e(LOG_TAG, "getModel: " + e.getMessage() );
                    }
                    // Each field takes at most one matching child key.
                    break;
                }
            }
        }

        return  instance;
    }

    /**
     * Call this when the owner is destroyed. Afterwards the list is empty and receives no further
     * updates.
     */
    public void cleanup() {
        // We're being destroyed, let go of our mListener and forget about all of the mModels
        mRef.removeEventListener(mListener);
        mModels.clear();
        mKeys.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mModels.size();
    }

    @Override
    public Object getItem(int i) {
        return mModels.get(i);
    }

    public String getKey(int i) {
        return mKeys.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift when children are inserted or moved.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Row views are recycled, so populateView must set everything it shows or old row data
        // remains.
        if (view == null) {
            view = mInflater.inflate(mLayout, viewGroup, false);
        }

        T model = mModels.get(i);
        // Call out to subclass to marshall this model into the provided view
        if (model != null) {
            populateView(view, model);
        }
        return view;
    }

    /**
     * Called for each non-null item that needs to be displayed, with the view inflated from the layout
     * given to the constructor.
     * <p/>
     * Your implementation should populate the view using the data contained in the model.
     *
     * @param v     The view to populate
     * @param model The object containing the data used to populate the view
     */
    protected abstract void populateView(View v, T model);
}
