package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar; setProgress(int) takes the share done, 0 to 100.
 */
public class TBProgressBar extends ProgressBar {
    public TBProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
