/*
 * A horizontal-styled ProgressBar built from XML attributes. setCurrentCount passes the count
 * straight to setProgress, which clamps it to the bar's range.
 */
package com.hzy.platinum.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

//水平进度条，进度 0 - 100
public class MyProgressBar extends ProgressBar {

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setCurrentCount(int currentCount) {
        setProgress(currentCount);
    }
}
