package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvavex.base.R;

import java.util.Comparator;

/**
 * A list with a clickable header row above it. The header sorts the list's adapter and reports the
 * comparator it sorted by, so callers can sort again after reloading the adapter.
 */
public class SortedTable<T> extends LinearLayout
{
    /**
     * A header row of a SortedTable. getHeader returns the comparator of the current sort order,
     * or null when the list is unsorted.
     */
    public interface ISortedTable<T>
    {
        void setAdapter(Adapter adapter);

        Comparator<? super T> getHeader();
    }

    private ListView listView;
    private ArrayAdapter<T> adapter;
    private ISortedTable<T> header;

    public SortedTable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        listView = (ListView) findViewById(R.id.listView);
    }

    public ListView getListView()
    {
        return listView;
    }

    public void setAdapter(ArrayAdapter<T> adapter)
    {
        this.adapter = adapter;
        listView.setAdapter(adapter);

        if (header != null)
            header.setAdapter(adapter);
    }

    public void setHeader(ISortedTable<T> header)
    {
        this.header = header;

        if (adapter != null)
            header.setAdapter(adapter);
    }

    public Comparator<? super T> getComparator()
    {
        return header != null ? header.getHeader() : null;
    }
}
