package nl.bribezo.goov_new.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.bribezo.goov_new.R;

/**
 * A dialog inflated from custom_alert_dialog with an optional title, message, extra content view
 * and up to two buttons.
 */
public class CustomDialog extends Dialog {
	
	protected View content;
	protected View cancelButton;
	protected View okButton;
	
	/**
	 * Creates a custom dialog without title, with message and onClickListeners for each button
	 * @param context
	 * @param message
	 * @param positiveListener OnClickListener for positive button
	 * @param negativeListener OnClickListener for negative button, or null if the dialog should just be cancelled
	 */
	public CustomDialog(	Context context, String message, 
											boolean addPositiveButton, boolean addNegativeButton, 
											View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		// A null title hides the title view.
		this( context, null, message, addPositiveButton, addNegativeButton, positiveListener, negativeListener );
	}
	
	/**
	 * Creates a custom dialog with given title, message and onClickListeners for each button
	 * @param context
	 * @param title
	 * @param message
	 * @param positiveListener OnClickListener for positive button
	 * @param negativeListener OnClickListener for negative button, or null if the dialog should just be cancelled
	 */
	public CustomDialog(	Context context, String title, String message, 
											boolean addPositiveButton, boolean addNegativeButton, 
											View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		super( context, R.style.AlertDialogTheme );
		// No title icon, no extra content and default button labels.
		setCustomDialog( context, 0, title, message, null, addPositiveButton, addNegativeButton, 
											0, 0, 
											positiveListener, negativeListener );
	}
	
	/**
	 * Creates a custom dialog with given title, message, button labels and onClickListeners for each button
	 * @param context
	 * @param title
	 * @param message
	 * @param onPositiveButtonClickLabel Text resource for positive button. If 0, the default label is used
	 * @param onNegativeButtonClickLabel Text resource for negative button. If 0, the default label is used
	 * @param positiveListener OnClickListener for positive button
	 * @param negativeListener OnClickListener for negative button, or null if the dialog should just be cancelled
	 */
	public CustomDialog(	Context context, String title, String message, 
											boolean addPositiveButton, boolean addNegativeButton, 
											int onPositiveButtonClickLabel, int onNegativeButtonClickLabel,
											View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		super( context, R.style.AlertDialogTheme );
		setCustomDialog( context, 0, title, message, null, addPositiveButton, addNegativeButton, 
											onPositiveButtonClickLabel, onNegativeButtonClickLabel, 
											positiveListener, negativeListener );
	}
	
	/**
	 * Sets up the dialog with given title icon, title, message, extra content, button labels and onClickListeners for each button
	 * @param context
	 * @param addTitle drawable resource shown beside the title, or 0
	 * @param title
	 * @param message
	 * @param addContent view placed in the content area, or null
	 * @param onPositiveButtonClickLabel Text resource for positive button. If 0, the default label is used
	 * @param onNegativeButtonClickLabel Text resource for negative button. If 0, the default label is used
	 * @param positiveListener OnClickListener for positive button
	 * @param negativeListener OnClickListener for negative button, or null if the dialog should just be cancelled
	 */
	@SuppressLint("InflateParams")
	public void setCustomDialog(	Context context, int addTitle, String title, String message, 
									View addContent, boolean addPositiveButton, boolean addNegativeButton, 
									int onPositiveButtonClickLabel, int onNegativeButtonClickLabel,
									View.OnClickListener positiveListener, View.OnClickListener negativeListener) {

		LayoutInflater li = LayoutInflater.from( context );
		
		content = li.inflate( R.layout.custom_alert_dialog, null );
		
		// Weight 1 makes the buttons share the button row equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1 );

		LinearLayout buttonLayout = content.findViewById( R.id.customButtons );
		LinearLayout emptyLayout = content.findViewById( R.id.customEmpty );

//		overwrite with new given layout
		buttonLayout.removeAllViews();
		// Clearing both containers lets a second call replace earlier buttons and content instead
		// of adding to them.
		emptyLayout.removeAllViews();
		if( addContent != null && emptyLayout.getChildCount() == 0 ) {
			emptyLayout.addView( addContent );
		}

        TextView titleView = content.findViewById( R.id.customTitle );
        TextView messageView = content.findViewById( R.id.customMessage );
        
	        // With a title icon, only the icon is applied and the title string is ignored. Text is
	        // shown only when addTitle is 0 and title is non-null.
	        if( addTitle == 0 && title==null ) {
	        	titleView.setVisibility( View.GONE );
	        	
	        } else if( addTitle != 0 ) {
	        	titleView.setCompoundDrawablesWithIntrinsicBounds( addTitle, 0, 0, 0 );
	        	titleView.setVisibility(View.VISIBLE);
	        	
	        } else
	        	titleView.setText( title );
    		
	        if( message != null )
	        	messageView.setText( message );
	        else
	        	messageView.setVisibility(View.GONE);
	        
	        // Reads the customAlertButton styleable from the theme. The fallbacks are cyan text and
	        // background 0, which means no background.
	        TypedArray array = content.getContext().obtainStyledAttributes( null, R.styleable.customAlertButton);

	        int textColor = array.getColor( R.styleable.customAlertButton_alertButtonTextColor, Color.CYAN );
	        int background = array.getResourceId( R.styleable.customAlertButton_alertButtonBackground, 0);
	        	        	
	        // The values were copied into locals, so the array can be recycled before the buttons
	        // are built.
	        array.recycle();
	        
		// The negative button is added first, so it comes before the positive button in the row.
		if( addNegativeButton ) {
	        Button cancel = new Button( context );
	        cancel.setTextColor(textColor);
	        cancel.setText(R.string.custom_dialog_cancel_button);
	        if (onNegativeButtonClickLabel != 0)
	        	cancel.setText(context.getText(onNegativeButtonClickLabel));
	        cancel.setBackgroundResource(background);
	        // Without a listener, the button cancels the dialog, so cancel listeners run.
	        if( negativeListener != null ) {
	        	cancel.setOnClickListener( negativeListener );
	        } else {
		        cancel.setOnClickListener( new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						CustomDialog.this.cancel();
					}
				});
	        }
	        buttonLayout.addView(cancel, params);
	        cancelButton = cancel;
		}


		if( addPositiveButton ) {
			Button ok = new Button( context );
			ok.setBackgroundResource(background);
	        ok.setTextColor(textColor);
	        ok.setText( R.string.custom_dialog_ok_button );
	        if (onPositiveButtonClickLabel != 0)
	        	ok.setText(context.getText(onPositiveButtonClickLabel));
	        // A null positiveListener leaves the button without an action. setDefaultPositive
	        // makes it dismiss instead.
	        ok.setOnClickListener( positiveListener );
	        buttonLayout.addView(ok, params);
	        okButton = ok;
		}
        
        
        // The width is 90% of the window's visible display frame at the time this method runs.
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( (int) (displayRectangle.width() * 0.9f), RelativeLayout.LayoutParams.WRAP_CONTENT);
	    
        setContentView( content, params2 );
	} 
	
	/**
	 * Only valid if the positive button was added. Otherwise okButton is null and this throws.
	 */
	public void setPositiveListener( View.OnClickListener listener ){
		okButton.setOnClickListener( listener );
	}
	
	public void setDefaultPositive(){
        okButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Requires the negative button to have been added.
	 */
	public void setNegativeListener( View.OnClickListener listener ){
		cancelButton.setOnClickListener( listener );
	}
	
	public void setText( int resId ) {
        TextView messageView = content.findViewById( R.id.customMessage );
        messageView.setText( resId );
	}
}
