/*
 * List fragment that hands the data item of each clicked row to its activity, when that activity
 * implements ListEventListener.
 */
package com.selrato.gm.mobiletool;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class AbstractListFragment extends ListFragment {

    public interface ListEventListener {
        void onListItemClicked(Object info);
    }

    ListEventListener listEventListener;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked once the activity exists; if it does not implement the interface, the field
        // stays null and clicks are ignored.
        if(getActivity() instanceof ListEventListener)
            this.listEventListener = (ListEventListener)getActivity();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Passes the adapter's item rather than the position, so the listener receives whatever
        // object the adapter holds.
        notifyListEvent(l.getItemAtPosition(position));
    }

    protected void notifyListEvent(Object info) {
        if(listEventListener != null) {
            listEventListener.onListItemClicked(info);
        }
    }

}
