/*
 * A RelativeLayout that, after measuring normally, can reshape its size into a square. The mode is
 * chosen through setKeep, and KEEP_NONE, the default, leaves measuring unchanged.
 */
package nl.bribezo.goov_new.ui.new_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    private int keep = KEEP_NONE;

    public static final int KEEP_NONE = 0;
    public static final int KEEP_SQUARE = 1;
    public static final int KEEP_HEIGHT = 2;
    public static final int KEEP_WIDTH = 3;

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context) {
        this(context, null);
    }

    public int getKeep() {
        return this.keep;
    }

    public void setKeep(int keep) {
        this.keep = keep;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With a normal measure of 200 by 120, KEEP_SQUARE gives 200 by 200, and KEEP_HEIGHT and
        // KEEP_WIDTH both give 120 by 120. Any other nonzero value keeps 200 by 120 but still
        // re-measures the children at that exact size.
        if (keep != KEEP_NONE) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (keep == KEEP_SQUARE) {
                height = width;
            } else if (keep == KEEP_HEIGHT) {
                width = height;
            } else if (keep == KEEP_WIDTH) {
                width = height = Math.min(width, height);
            }

            // Re-measure children with the adjusted exact size
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
    }
}
