package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;

/**
 * One text entry (a country, a state) in a picker list. It must be inflated from string_list_cell,
 * whose itemLabel child shows the text.
 */
public class StringListCell extends LinearLayout {
    private TextView itemLabel;

    public StringListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        itemLabel = (TextView) findViewById(R.id.itemLabel);
    }

    public void setItem(String item) {
        itemLabel.setText(item);
    }
}
