/*
 * Builds a wide button inside a RelativeLayout. On the left is a holder that keeps its width equal
 * to its height and holds the centered image. To its right is a vertically centered 20 sp white
 * label. The container then gets its background and, on Lollipop and later, elevation.
 */
package nl.bribezo.goov_new.ui.new_layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.bribezo.goov_new.R;

public class ButtonStandardImageBuilder {

    public static void setValues(Context context, RelativeLayout container, int backgroundResource, int string, int imageResource) {

        SquareRelativeLayout buttonImageHolder = new SquareRelativeLayout(context);
        // KEEP_HEIGHT sets the holder's width to the height it gets from MATCH_PARENT, so the
        // image area is a square as tall as the button, with 60 px margins on both sides.
        buttonImageHolder.setKeep(SquareRelativeLayout.KEEP_HEIGHT);
        buttonImageHolder.setId(R.id.square_button_picture);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params3.setMargins(60, 0, 60, 0);
        buttonImageHolder.setLayoutParams(params3);
        container.addView(buttonImageHolder);

        ImageView buttonImage = new ImageView(context);
        buttonImage.setImageResource(imageResource);
        buttonImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The image is nested in the holder, not added to the container, so a scan of the
        // container's direct children for an ImageView will not reach it.
        buttonImageHolder.addView(buttonImage);

        TextView buttonText = new TextView(context);
        buttonText.setId(R.id.button_library);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.RIGHT_OF, buttonImageHolder.getId());
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.setMargins(0, 0, 10, 0);
        buttonText.setLayoutParams(params2);
        buttonText.setText(string);
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        buttonText.setTextColor(Color.WHITE);
        buttonText.setGravity(Gravity.START);
        container.addView(buttonText);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setElevation(10);
        }
        container.setBackgroundResource(backgroundResource);
    }
}
