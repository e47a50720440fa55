// Stand-in for AndroidX ConstraintLayout (not served by any reachable registry): a plain
// ViewGroup, here the framework LinearLayout, that stacks the control panel's views.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ConstraintLayout extends LinearLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
