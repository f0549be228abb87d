/*
 * Hosts a list screen on a support-library FragmentActivity. Each time content is set, it looks up
 * the ListView and optional empty view by the standard Android ids and routes item clicks to
 * onListItemClick. applyAdapter and obtainListView first call setContentView with a default layout
 * if no list view has been found yet, so either can be called before any layout is set.
 */
package com.zalvevik.gba.platform;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvevik.gbafree.R;

/**
 * Activity showing a list view, similar to ListActivity, built on the support library activity.
 */
public abstract class BaseListFragment extends android.support.v4.app.FragmentActivity {

    private Handler handler = new Handler();

    /**
     * Posted from onContentChanged instead of run inline, and removed again in onDestroy, so it
     * never runs after the activity is destroyed.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    protected ListView listView;

    protected ListAdapter adapter;

    private boolean contentInitialized = false;

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(focusRunnable);
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        final View emptyView = findViewById(android.R.id.empty);
        // The layout must contain a ListView with android.R.id.list, or the calls below fail on
        // null.
        listView = (ListView) findViewById(android.R.id.list);
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }
        listView.setOnItemClickListener(itemClickListener);
        // On the first pass no adapter has been set, so nothing is applied. On later layout
        // changes the stored adapter, even a null one, is re-attached to the newly found list
        // view.
        if (contentInitialized) {
            applyAdapter(adapter);
        }
        handler.post(focusRunnable);
        contentInitialized = true;
    }

    /**
     * Called when a list item is clicked. This does nothing by default; subclasses override it.
     */
    protected void onListItemClick(
            ListView list, View view, int position, long id) {
    }

    public void applyAdapter(ListAdapter adapter) {
        // Locks on the activity, so concurrent callers never interleave the field write with the
        // setAdapter call.
        synchronized (this) {
            ensureListView();
            this.adapter = adapter;
            listView.setAdapter(adapter);
        }
    }

    public ListView obtainListView() {
        ensureListView();
        return listView;
    }

    private void ensureListView() {
        if (listView != null) {
            return;
        }
        setContentView(R.layout.list_content_simple);
    }
}
