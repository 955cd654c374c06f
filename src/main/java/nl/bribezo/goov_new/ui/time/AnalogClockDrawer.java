/*
 * Draws an analog clock on a Canvas: a circle, twelve tick marks, hour and minute hands for the
 * current time, and a filled wedge from the minute hand covering the minutes left until the view's
 * end time. init builds the three Paints from the text color and draw uses them, so init has to
 * run first. Angles are measured clockwise from twelve o'clock, and OFFSET turns them into Canvas
 * angles, whose zero points right.
 */
package nl.bribezo.goov_new.ui.time;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Calendar;

public class AnalogClockDrawer extends ClockDrawer {

	/**
	 * Minus 90 degrees in radians, so angle 0 lands at the top: cos and sin of OFFSET give (0,
	 * -1), and y grows downward on a Canvas.
	 */
	private static final float OFFSET = (float) Math.toRadians(-90); 
	/**
	 * Stroke width in pixels, used for both outline paints, for the dash lengths and for insetting
	 * the radius.
	 */
	private int strokeWidth = 4; //TODO: dp?
	
	Paint linePaint, dashedPaint, fillPaint;
	
	@Override
	public void init(int textColor) {

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(textColor);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStyle( Paint.Style.STROKE );
		
		dashedPaint = new Paint();
		dashedPaint.setAntiAlias(true);
		dashedPaint.setColor(linePaint.getColor());
		dashedPaint.setStrokeWidth(strokeWidth);
		dashedPaint.setStyle( Paint.Style.STROKE );
		// Dash and gap are both strokeWidth long, so 4 px on and 4 px off.
		dashedPaint.setPathEffect( new DashPathEffect( new float[]{ strokeWidth, strokeWidth }, 0f) );
		
		// Copies dashedPaint, including its path effect, then switches to FILL with a fixed color
		// for the inside of the wedge.
		fillPaint = new Paint(dashedPaint);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor( 0xfffe1743 );
		fillPaint.setStyle( Paint.Style.FILL );
	}
    
    /**
     * Draws the clock face, hands and the arc up to the end time
     * @param view ClockView to define dep- and endtime
     * @param g graphics to draw on
     */
    @Override
    public void draw(ClockView view, Canvas g, int textColor){

    	Calendar c = Calendar.getInstance();
    	long depTime = view.getDepTime();
        // h and m feed both diff and the hand angles; the hour angle adds m/2 with integer
        // division, e.g. 3:45 gives 90 + 22 = 112 degrees.
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        // Minutes from now to the end time, e.g. now 14:50 and end 15:05 gives (15-14)*60 + (5-50)
        // = 15.
        int diff = ( view.getEndHour(depTime) - h )*60 + ( view.getEndMinute(depTime) - m );
        // An end time still ahead but past midnight, e.g. now 23:50 and end 00:10, gives 20 too.
        if( diff < 0 && depTime > c.getTimeInMillis() ) diff += 24*60;

        // angles of the hour hand, minute hand and the arc up to the end time
        double 	dH = Math.toRadians((h%12)*30 + m/2),
        		dM = Math.toRadians(m*6),
        		dE = Math.toRadians(diff*6);

    	int w = g.getWidth(),
    			h_ = g.getHeight();
    	
    	int center_x = w/2,
    			center_y = h_/2;
        
        // The radius leaves room for the stroke and then takes 80%: a 200x300 canvas gives
        // (100-4)*0.8 = 76.8, truncated to 76, so the minute hand is 60.8 and the hour hand 38.
        int radius = (int) ((Math.min(center_x, center_y) - strokeWidth) * 0.8f);
        
        float minRadius = radius * 0.8f,
        		hourRadius = radius * 0.5f;
    	
        // Square around the center whose half side is the minute-hand length, so the wedge reaches
        // exactly as far as the minute hand.
        RectF minuteRect = new RectF(center_x - minRadius, center_y - minRadius, center_x + minRadius, center_y + minRadius);
        
		g.drawCircle( center_x, center_y, radius, linePaint );

		
        for (int i = 0; i < 12; i++){
            drawHourLine( g, center_x, center_y, Math.toRadians(i*30), radius, linePaint );
        }
        
        if( diff > 0 && !view.isInEditMode() ){ // only draw the arc when diff>0 and not in the layout editor
			// Starts at the minute hand and sweeps clockwise 6 degrees per remaining minute, e.g.
			// 15 minutes gives 90 degrees. useCenter true makes a pie wedge, which is filled first
			// and then outlined dashed on top.
			g.drawArc(minuteRect, (float) Math.toDegrees( OFFSET+dM ), (float) Math.toDegrees( dE ), true, fillPaint );
			g.drawArc(minuteRect, (float) Math.toDegrees( OFFSET+dM ), (float) Math.toDegrees( dE ), true, dashedPaint );
        }
        
		// Hands are drawn last so they lie over the wedge.
		drawHand( g, center_x, center_y, dH, hourRadius, linePaint );
		drawHand( g, center_x, center_y, dM, minRadius, linePaint );
        
    }

    private void drawHand( Canvas g, int center_x, int center_y, double angle, double length, Paint paint ) {
        
        float x1 = center_x,
        		y1 = center_y,
        		x2 = (float)( center_x+Math.cos( OFFSET+angle )*length ),
        		y2 = (float)( center_y+Math.sin( OFFSET+angle )*length );
        g.drawLine( x1, y1, x2, y2, paint );
        
    }
    
    /**
     * Tick from 90% of length out to length: with radius 76 it runs from 68.4 to 76 pixels from
     * the center.
     */
    private void drawHourLine( Canvas g, int center_x, int center_y, double angle, double length, Paint paint ) {
        
        float x1 = (float)( center_x+(0.90*length)*Math.cos( OFFSET+angle ) ),
        		y1 = (float)( center_y+(0.90*length)*Math.sin( OFFSET+angle ) ),
        		x2 = (float)( center_x+length*Math.cos( OFFSET+angle ) ),
        		y2 = (float)( center_y+length*Math.sin( OFFSET+angle ) );
        g.drawLine( x1, y1, x2, y2, paint );
        
    }
    
}
