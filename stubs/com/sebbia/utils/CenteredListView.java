// Stands in for com.sebbia.utils.CenteredListView (no registry serves it): a vertical list picker
// (the view with id yearPicker in centered_list_layout) that keeps one cell in its centre and
// reports the centred or tapped item. Only the members the project calls.
package com.sebbia.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CenteredListView extends ListView {

    public interface OnItemSelectedListener {
        void onItemSelected(CenteredListView view, int index);
    }

    private static final int VISIBLE_CELLS = 5;
    // An infinite list repeats the items this many times and starts in the middle lap.
    private static final int INFINITE_LAPS = 1001;

    private ListAdapter source;
    private int cellHeight;
    private int selectedIndex;
    private boolean infinite;
    private boolean snapping;
    private OnItemSelectedListener listener;
    private final Paint bandPaint = new Paint();

    private final DataSetObserver sourceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            ListAdapter cells = getAdapter();
            if (cells instanceof BaseAdapter) {
                ((BaseAdapter)cells).notifyDataSetChanged();
            }
        }

        @Override
        public void onInvalidated() {
            ListAdapter cells = getAdapter();
            if (cells instanceof BaseAdapter) {
                ((BaseAdapter)cells).notifyDataSetInvalidated();
            }
        }
    };

    public CenteredListView(Context context) {
        this(context, null);
    }

    public CenteredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDividerHeight(0);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        bandPaint.setColor(0x400080FF);

        setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    selectCentredCell();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the end of a scroll matters, see onScrollStateChanged.
            }
        });

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                centre(view);
                select(position);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (source != null) {
            source.unregisterDataSetObserver(sourceObserver);
        }
        source = adapter;
        if (source != null) {
            source.registerDataSetObserver(sourceObserver);
        }
        super.setAdapter(source != null ? new CellAdapter() : null);
        showSelectedIndex();
    }

    /**
     * The height of each cell in pixels. The picker shows VISIBLE_CELLS cells.
     */
    public void setCellHeight(int height) {
        cellHeight = height;
        ListAdapter cells = getAdapter();
        if (cells instanceof BaseAdapter) {
            ((BaseAdapter)cells).notifyDataSetChanged();
        }
        requestLayout();
        showSelectedIndex();
    }

    /**
     * Scrolls item index to the centre without reporting it.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        showSelectedIndex();
    }

    /**
     * An infinite picker wraps around from the last item to the first.
     */
    public void setInfinite(boolean infinite) {
        if (this.infinite != infinite) {
            this.infinite = infinite;
            if (source != null) {
                super.setAdapter(new CellAdapter());
            }
            showSelectedIndex();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (cellHeight > 0) {
            int height = resolveSize(cellHeight * VISIBLE_CELLS, heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The padding lets the first and the last cell reach the centre.
        int padding = Math.max(0, (h - cellHeight) / 2);
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
        post(new Runnable() {
            public void run() {
                showSelectedIndex();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (cellHeight > 0) {
            // Marks the centre cell, which is the selected one.
            int top = (getHeight() - cellHeight) / 2;
            canvas.drawRect(0, top, getWidth(), top + cellHeight, bandPaint);
        }
    }

    private void showSelectedIndex() {
        if (source == null || source.getCount() == 0) {
            return;
        }
        int count = source.getCount();
        int index = Math.max(0, Math.min(selectedIndex, count - 1));
        // With the padding set in onSizeChanged, the top of the list area is the centre cell.
        setSelection(infinite ? (INFINITE_LAPS / 2) * count + index : index);
    }

    /**
     * Reports the cell under the centre line and, after a user's scroll, snaps it into the centre.
     */
    private void selectCentredCell() {
        boolean snapped = snapping;
        snapping = false;
        int centreY = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTop() <= centreY && child.getBottom() > centreY) {
                if (!snapped) {
                    centre(child);
                }
                select(getFirstVisiblePosition() + i);
                return;
            }
        }
    }

    private void centre(View cell) {
        int delta = (cell.getTop() + cell.getBottom()) / 2 - getHeight() / 2;
        if (delta != 0) {
            snapping = true;
            smoothScrollBy(delta, 200);
        }
    }

    private void select(int position) {
        if (source == null || source.getCount() == 0) {
            return;
        }
        int index = position % source.getCount();
        if (index != selectedIndex) {
            selectedIndex = index;
            if (listener != null) {
                listener.onItemSelected(this, index);
            }
        }
    }

    /**
     * Shows the caller's adapter with cells of cellHeight, repeated when infinite.
     */
    private class CellAdapter extends BaseAdapter {

        public int getCount() {
            int count = source.getCount();
            return infinite ? count * INFINITE_LAPS : count;
        }

        public Object getItem(int position) {
            return source.getItem(position % source.getCount());
        }

        public long getItemId(int position) {
            return source.getItemId(position % source.getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return source.getItemViewType(position % source.getCount());
        }

        @Override
        public int getViewTypeCount() {
            return source.getViewTypeCount();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = source.getView(position % source.getCount(), convertView, parent);
            if (cellHeight > 0) {
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
            }
            return cell;
        }
    }
}
