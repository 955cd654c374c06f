/*
 * Shrinks the text of the TextView that is this FrameLayout's first child until it fits the
 * frame's height. Each measure pass first measures normally. If the child is as tall as or taller
 * than the room left after padding and margins, the text size steps down from a maximum taken from
 * the maxFontSize attribute, and the child is re-measured at each step.
 */
package nl.bribezo.goov_new.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.bribezo.goov_new.R;

public class ResizeView extends FrameLayout {
    protected float max_font_size;

    public ResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ResizeView,0,0);
        // Reads maxFontSize as a pixel dimension, or 30 px when it is not set. Shrinking starts
        // from this size.
        max_font_size = a.getDimension(R.styleable.ResizeView_maxFontSize,30);
        a.recycle();
    }

    public ResizeView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Requires a first child that is a TextView with FrameLayout.LayoutParams, otherwise these
        // casts fail.
        TextView mTextView = (TextView) getChildAt(0);
        FrameLayout.LayoutParams paramChild_TV = (FrameLayout.LayoutParams) mTextView.getLayoutParams();

        int width_o  = getPaddingLeft() + getPaddingRight()  + paramChild_TV.leftMargin + paramChild_TV.rightMargin;
        int height_o = getPaddingTop()  + getPaddingBottom() + paramChild_TV.topMargin + paramChild_TV.bottomMargin;

        int h = getMeasuredHeight() - height_o;

        int mH = mTextView.getMeasuredHeight();
        // When the text already fits, its current size is left alone, so a size reduced in an
        // earlier pass stays.
        if(mH >= h){
            int childWidthSize = MeasureSpec.getSize(widthMeasureSpec) - width_o;
            int childHeightSize = 0;

            // The width is fixed to the frame's width minus padding and margins, and the height is
            // unspecified, so the TextView reports its full wrapped height for comparison with h.
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize,MeasureSpec.UNSPECIFIED);

            // Shrink the text until it fits the available height
            float textSize;
            // The size drops 0.1 px per step. With a 30 px maximum and h of 100, the first size
            // whose wrapped height is 100 or less is kept. If none fits, the last size tried, just
            // above 1.05 px, stays.
            for(textSize = max_font_size;textSize>=1.05f;textSize-=.1f){
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
                mTextView.measure(childWidthMeasureSpec,childHeightMeasureSpec);
                if(mTextView.getMeasuredHeight()<=h)break;
            }
        }
    }

}
