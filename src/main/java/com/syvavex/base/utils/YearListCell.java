package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;

/**
 * One year in the year-of-birth picker. It must be inflated from year_list_cell, whose yearLabel
 * child shows the year.
 */
public class YearListCell extends LinearLayout {
    private TextView yearLabel;

    public YearListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        yearLabel = (TextView) findViewById(R.id.yearLabel);
    }

    public void setYear(Integer year) {
        yearLabel.setText(year == null ? "" : year.toString());
    }
}
