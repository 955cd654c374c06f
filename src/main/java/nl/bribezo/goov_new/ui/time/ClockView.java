package nl.bribezo.goov_new.ui.time;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Clock face that shows the time left until the departure time, drawn by an AnalogClockDrawer.
 */
public class ClockView extends View {

	private final ClockDrawer drawer = new AnalogClockDrawer();
	private final int textColor;
	private long depTime;

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The theme's primary text colour, so the face stands out from the background.
		TypedArray a = context.obtainStyledAttributes(new int[]{ android.R.attr.textColorPrimary });
		textColor = a.getColor(0, Color.BLACK);
		a.recycle();
		drawer.init(textColor);
	}

	public void setDepTime(long depTime) {
		this.depTime = depTime;
		invalidate();
	}

	public long getDepTime() {
		return depTime;
	}

	public int getEndHour(long time) {
		return field(time, Calendar.HOUR_OF_DAY);
	}

	public int getEndMinute(long time) {
		return field(time, Calendar.MINUTE);
	}

	private static int field(long time, int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(field);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getWidth() == 0 || getHeight() == 0) return;
		// The drawer fits the face to the canvas it is handed: give it one of this view's size,
		// as a software-drawn window hands onDraw a canvas of the whole window.
		Bitmap face = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		drawer.draw(this, new Canvas(face), textColor);
		canvas.drawBitmap(face, 0, 0, null);
	}
}
