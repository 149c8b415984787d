/*
 * Keeps a DataObject alive when the host activity is recreated: setRetainInstance(true) in
 * onCreate makes the framework keep this fragment instance, and the field with it, across
 * configuration changes.
 */
package org.zaldatro.trackccforandroid;

import android.app.Fragment;
import android.os.Bundle;

import org.zaldatro.trackccforandroid.objects.DataObject;

public class RetainedFragment extends Fragment {

    private DataObject mDataObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    public DataObject getDataObject() {
        return mDataObject;
    }

    public void setDataObject(DataObject mDataObject) {
        this.mDataObject = mDataObject;
    }
}
