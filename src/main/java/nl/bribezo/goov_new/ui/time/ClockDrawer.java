/*
 * Contract for clock renderers: init prepares paints, draw renders a ClockView.
 */
package nl.bribezo.goov_new.ui.time;

import android.graphics.Canvas;

public abstract class ClockDrawer {

	public abstract void init( int textColor );
	
	public abstract void draw(ClockView view, Canvas g, int textColor);
}
