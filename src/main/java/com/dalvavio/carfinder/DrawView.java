package com.dalvavio.carfinder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Draws two bitmaps in array order: elements[0] is the base and elements[1] is the pin the user
 * drags. Dropping the pin on the base parks it. Dropping it elsewhere either returns it to rest or
 * asks to delete what was saved.
 */
public class DrawView extends View {
	public Pin elements[] = new Pin[2]; 
	/**
	 * Set to 0 on every ACTION_DOWN, and set to the pin's ID only when the touch hits it. MOVE and
	 * UP act only while it is 2, which maps to elements[1].
	 */
	public int pinID = 0;
	/* depending on where a person presses and release (the two pins), some action takes place */
	private int screenWidth, screenHeight;
	protected boolean couldBeTablet = false;
	protected int PIN_X_REST, PIN_Y_REST, PIN_X_PARKED, PIN_Y_PARKED;
	protected int baseDrawable;

	public DrawView(Context context) {
		super(context);
		this.setFocusable(true);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager windowManager =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
	    screenWidth = displaymetrics.widthPixels;
	    screenHeight = displaymetrics.heightPixels;
	    
	    Display display = windowManager.getDefaultDisplay(); 
	    int orientation = display.getOrientation();	    
	    // Any non-zero rotation swaps the two sizes, so the fractions below are taken as if in
	    // portrait. A 1280x800 reading becomes width 800 and height 1280.
	    if(orientation != Surface.ROTATION_0) {
	    	// Case for Android Tablets
	    	couldBeTablet = true;
			int temp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = temp;
	    }
	     
	    // find the location of the pin when it is resting on screen
	    PIN_X_REST = (int)(screenWidth * 0.23);// distance from left of the screen to the pin
	    PIN_Y_REST = screenHeight / 36; // top part of pin
	    
	    // Narrow screens pull the rest position left. At 480 wide, X is 100 instead of 110.
	    if(screenWidth <= 500) {
		    PIN_X_REST = (int)(screenWidth * 0.21);
	    }
	    // find the centre of base image
		Point center = new Point();
		
		center.x = PIN_X_REST;
		center.y = (int)(screenHeight * 0.58);
	    if(screenHeight <= 800) {
	    	center.y = (int)(screenHeight * 0.56);
	    }
	    
	    if(couldBeTablet) {
	    	// On tablets the base centre comes from the swapped width. A width of 800 gives Y 560.
	    	center.y = (int)(screenWidth * 0.70);
	    }
	    
	    // distance the pin sits above the base when it is parked
		int pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.33);
		// Height bands are 0.39 up to 800, 0.35 from 1100, and 0.33 in between. For example, 800
		// gives 312. parkThePin repeats these bands, so keep both in step.
		if(screenHeight <= 800) {
			pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.39);
		} else if(screenHeight >= 1100) {
			pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.35);
		}
		
		if(couldBeTablet) {
			// Tablets
			pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.25);
		}
		PIN_X_PARKED = PIN_X_REST;
		PIN_Y_PARKED = center.y - pinLengthOfTheBaseTruncated;
		
		Point center2 = new Point();
		// Requires the hosting context to be a PinitAndNavigateActivity, or the cast throws. The
		// pin starts parked if either a location or an image is saved.
		if(((PinitAndNavigateActivity)getContext()).parkedLocation.equalsIgnoreCase("") && ((PinitAndNavigateActivity)getContext()).myCarParkImageStr.equalsIgnoreCase("")) {
			// no location and no image saved: pin at rest
	    	center2.x = PIN_X_REST;
	    	center2.y = PIN_Y_REST;
	    	baseDrawable = R.drawable.base;
	    } else {
	    	center2.x = PIN_X_PARKED;
	    	center2.y = PIN_Y_PARKED;
	    	baseDrawable = R.drawable.baseparked;
	    }
		
		// Index order is also draw order, so the pin at index 1 is painted over the base.
		elements[0] = new Pin(context, baseDrawable, center);
		elements[1] = new Pin(context, R.drawable.pin, center2);
	}
	
	public DrawView(Context context, AttributeSet attrs) { 
		super(context, attrs);
	}
	
	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		for (Pin pin : elements) {
			canvas.drawBitmap(pin.getBitmap(), pin.getX(), pin.getY(), null);
		}
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		
		System.out.println("tester.. ontouchevent");
		int eventaction = event.getAction();
		int X = (int) event.getX(); // where touch event occurred
		int Y = (int) event.getY();
		int height =  0;
		int width = 0;
		int centreX = 0;
		int centreY = 0;
		// These locals are rebuilt on every event. ACTION_DOWN then replaces width and height with
		// the bitmap size, but MOVE and UP keep screenHeight/3. At a height of 1280 the hit centre
		// sits 213 px right of and below the pin's top-left corner.
		width = screenHeight/3;
		height = screenHeight/3;
		centreX = elements[1].getX() + width/2;
		centreY = elements[1].getY() + height/2;
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN: /* pressed the mouse down... /finger down */
			{
				pinID = 0;
						
				Pin pin = elements[1];
		
				width = pin.getBitmap().getWidth();
				height = pin.getBitmap().getHeight();				
				// A touch counts as a hit when it lies within half the pin bitmap's larger side of
				// that centre.
				int adjusted_diameter = width>height?width:height;

				double radCircle = Math
						.sqrt(((centreX - X) * (centreX - X)) + (centreY - Y)
								* (centreY - Y));
				
				if (radCircle < (adjusted_diameter/2)) {
					//pinID tells us which pin we are interested in. 'pin' points to that.
					pinID = pin.getID();
				}
			
				break;
		}
		case MotionEvent.ACTION_MOVE: /* moving the mouse / or finger ?*/

			if (pinID == 2) {
				elements[pinID - 1].setX(X - (width/2));
				elements[pinID - 1].setY(Y - (height/2));
			}
			break;

		case MotionEvent.ACTION_UP: /* released mouse/finger */
			if (pinID == 2) {
				
				int otherCentreX = centreX; // other image's x and y
				// Takes the pin's top plus screenHeight/3 as its lower end. Parking needs that
				// lower end below 45% of the screen height and the centre strictly inside the
				// base's horizontal span.
				int otherCentreY = elements[1].getY() + height;
				int myrightX = elements[0].getX() + elements[0].getBitmap().getWidth(); // right end point of my image along x
				int myleftX = elements[0].getX(); // left end point of my image along x
				int overlap = (int) (screenHeight * 0.45);
				/* check if the otherImage X,Y overlaps with right and left end poins of my image along x*/
				if ((otherCentreY > overlap)  && (otherCentreX > myleftX && otherCentreX < myrightX)) {
					// Call the parkThePin method to park the pin
					parkThePin();
					// The manual save runs only when nothing is stored yet. Otherwise the pin just
					// snaps back to parked.
					if(((PinitAndNavigateActivity)getContext()).parkedLocation.equalsIgnoreCase("") && ((PinitAndNavigateActivity)getContext()).myCarParkImageStr.equalsIgnoreCase("")) {						
						// call the park manually
						((PinitAndNavigateActivity)getContext()).parkManually();
						this.invalidate();						
					}
				} else {					
					// Nothing saved: send the pin back to rest
					if(((PinitAndNavigateActivity)getContext()).parkedLocation.equalsIgnoreCase("") && ((PinitAndNavigateActivity)getContext()).myCarParkImageStr.equalsIgnoreCase("")) {						
						resetThePin();
					} else {
						// show dialog to delete saved parked location and move the location to rest position
						showDeleteParkedLocationDialog();
					}
				}
			}
			break;
		}
		// Redraws after every event. Returning true keeps MOVE and UP events coming after DOWN.
		invalidate();
		return true;
	}
	
	protected void resetThePin() {
		elements[1].setX(PIN_X_REST);
		elements[1].setY(PIN_Y_REST);
	}
	
	// alert box
	private void showDeleteParkedLocationDialog() {
		Context mContext = getContext();
		LayoutInflater inflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog,
		                               (ViewGroup) findViewById(R.id.layout_root));

		// Hooking up the image into the custom dialog
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.deletepin);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		// Inflate the custom dialog created in the xml using the object layout
		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		
		Resources res = getResources();
		// A saved location decides the title ahead of an image. This dialog is reached only when
		// at least one of them is non-empty.
		if(!((PinitAndNavigateActivity)getContext()).parkedLocation.equalsIgnoreCase("")) {
		    alertDialog.setTitle(res.getString(R.string.delete_location));
		} else if(!((PinitAndNavigateActivity)getContext()).myCarParkImageStr.equalsIgnoreCase("")) {
		    alertDialog.setTitle(res.getString(R.string.delete_image));
		}

        // Setting positive "Delete" button
		alertDialog.setButton(res.getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Moves the pin to rest before the saved parking is removed, then redraws.
            	elements[1].setX(PIN_X_REST);
            	elements[1].setY(PIN_Y_REST);
            	((PinitAndNavigateActivity)getContext()).removeParking();
            	DrawView.this.invalidate();
            }
        });
		alertDialog.setButton2(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Cancel puts the pin back on the base.
            	parkThePin();
            }
        });
		alertDialog.show();

	}
	
	protected void parkThePin() {
		elements[1].setX(PIN_X_PARKED);
		int pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.33);
		if(screenHeight <= 800) {
			pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.39);
		} else if(screenHeight >= 1100) {
			pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.35);
		}
		if(couldBeTablet) {
			pinLengthOfTheBaseTruncated = (int)(screenHeight * 0.25);
		}
		// Measures from the base's current Y rather than from the constructor's centre.
		elements[1].setY(elements[0].getY() - pinLengthOfTheBaseTruncated);
		invalidate();
	}
}
