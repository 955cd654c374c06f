/*
 * Fills a RelativeLayout with a square-style button: a white label pinned to the bottom and an
 * image filling the space above it. The container then gets its background and, on Lollipop and
 * later, elevation. The title flag switches the label between a large bold look and a compact one.
 * updateImage and updateLabel later change the content in place by finding the first ImageView or
 * TextView among the container's direct children.
 */
package nl.bribezo.goov_new.ui.new_layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.bribezo.goov_new.R;

public class ButtonSquareBuilder {

    public static void setValues(Context context, RelativeLayout container, int backgroundResource, int string, int imageResource, boolean title) {

        // Padding is in pixels and text size in sp. A title gets 50 px padding and 22 sp bold
        // text, other buttons 10 px and 14 sp.
        int labelPadding = (title) ? 50 : 10;
        int textSize = (title) ? 22 : 14;

        TextView buttonText = new TextView(context);
        // The id lets the image's ABOVE rule point at this label, so the label gets it and is
        // added before the image's rules are built.
        buttonText.setId(R.id.button_library);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonText.setLayoutParams(params2);
        buttonText.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
        buttonText.setBackgroundResource(R.drawable.shape_square_button_label);
        buttonText.setMinimumHeight(100);
        buttonText.setText(string);
        if (title) {
            buttonText.setTypeface(null, Typeface.BOLD);
        }
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        buttonText.setTextColor(Color.WHITE);
        buttonText.setGravity(Gravity.CENTER);
        container.addView(buttonText);

        ImageView buttonImage = new ImageView(context);
        buttonImage.setId(R.id.square_button_picture);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params3.addRule(RelativeLayout.ABOVE, buttonText.getId());
        // Margins of 50 px on every side keep the image inset within the space above the label.
        params3.setMargins(50, 50, 50, 50);
        buttonImage.setLayoutParams(params3);
        buttonImage.setImageResource(imageResource);
        container.addView(buttonImage);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setElevation(10);
        }
        container.setBackgroundResource(backgroundResource);
    }

    public static void updateImage(RelativeLayout container, Drawable image) {
        // Stops at the first ImageView child. If the container held another ImageView before
        // setValues ran, that one is changed instead.
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(image);
                break;
            }
        }
    }

    public static void updateLabel(RelativeLayout container, String text) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // setValues adds only one TextView, so this finds the label unless the container
            // already held a TextView ahead of it.
            if (v instanceof TextView) {
                ((TextView) v).setText(text);
                break;
            }
        }
    }
}
