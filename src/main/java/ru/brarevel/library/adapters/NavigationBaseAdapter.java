/*
 * Default navigation adapter whose methods each throw a NullPointerException (throw null), so each
 * one that NavigationAdapter calls must be overridden; view type methods keep BaseAdapter's
 * defaults.
 */
package ru.brarevel.library.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Base class for navigation list adapters. Descendant classes override all members.
 */
public class NavigationBaseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    @Override
    public int getCount() {
        throw null;
    }

    @Override
    public Object getItem(int i) {
        throw null;
    }

    @Override
    public long getItemId(int i) {
        throw null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        throw null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        throw null;
    }
}
