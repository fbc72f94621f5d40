package com.jalvarel.rdservice.ui.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A transparent surface laid over the face preview.
 */
public class CustomView extends SurfaceView {
    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
