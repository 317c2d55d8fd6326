package com.lanrovo.latifa.one;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. It can optionally cap
 * that size at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {	
	
	private final boolean heightFromWidth ;
	private final boolean widthFromHeight ;
	private final int parentViewId ;
	private final double widthRatio ;
	private final double heightRatio ;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The flags are a bitmask. Bit 1 derives height from width, bit 2 derives width from
        // height, and 3 sets both, which fits the image inside the available box.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1) ; 
        widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2) ; 
        // A value of -1 means no ancestor cap. The cap is also skipped when both ratios are 1.0.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_maxSizeParent, -1) ;
        // Both ratios default to 1 and scale the ancestor's size, so 0.5 means half of it.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1) ;
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1) ;
        a.recycle();        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        double widthSize, heightSize ;
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight() ;
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom() ;
        // These sizes exclude padding so the ratio applies to the content area. Padding is added
        // back when the final specs are built.
        widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding ;
        heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding ;
        
        // check to see if we have a max size parent view
        // if so, set width and height to the max size
        // respecting any width/height ratio settings
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	double maxWidthSize, maxHeightSize ;            
        	ViewParent v = this.getParent() ;
        	// Walks up the ancestors and stops at the first one whose id matches, even if that
        	// ancestor has no layout params.
        	while (v != null) {
        		if (((View)v).getId() == parentViewId) {
		            ViewGroup.LayoutParams lp = ((View)v).getLayoutParams() ;
		            if (lp != null) {
		            
		            	// get the measured width of the parent view
		            	if (lp.width > 0) {
		            		maxWidthSize = lp.width ;
		            	} else {
		            		maxWidthSize = ((View)v).getMeasuredWidth() ;
		            	}            	
		            	
		            	// adjust the max width size based on the width ratio and horizontal padding
		            	maxWidthSize = maxWidthSize * widthRatio - horizontalPadding ;
		            	
		            	// now do the same for the max height size
		            	if (lp.height > 0) {
		            		maxHeightSize = lp.height ;
		            	} else {
		            		maxHeightSize = ((View)v).getMeasuredHeight() ;
		            	}
		            	
		            	// adjust the max height size based on the height ratio and vertical padding
		            	maxHeightSize = maxHeightSize * heightRatio - verticalPadding ;
		            	
		            	// use the new max height and width as our image max size 
		            	widthSize = maxWidthSize > 0 && widthSize > maxWidthSize ? maxWidthSize : widthSize ;
		            	heightSize = maxHeightSize > 0 && heightSize > maxHeightSize ? maxHeightSize : heightSize ;
		            	
		            }
		            break ;
        		}
        		// try again with the next parent view
        		v = v.getParent() ;
        	}        
        }        
        
        // get the image drawable (if there is one)
        Drawable d = this.getDrawable() ;

        if (d != null)
        {
            // Fits inside both limits using the smaller scale. For example, a 400x300 box and a
            // 200x100 image give min(2, 3) = 2, so the content is 400x200. The + 0.5 rounds to
            // nearest.
            if(heightFromWidth && widthFromHeight) {
            	// Drawables without a natural size report -1 here, which the check below rejects.
            	double iw = d.getIntrinsicWidth() ;
            	double ih = d.getIntrinsicHeight() ;
            	
            	// if our drawable has an intrinsic size...
            	if (iw > 0 && ih > 0) {
            		// constrain to shorter of calculated width and height
            		double ratio = Math.min(Math.abs(widthSize / iw), Math.abs(heightSize / ih)) ;
            		// set our newly calculated dimensions
            		super.onMeasure(
            			MeasureSpec.makeMeasureSpec((int)(iw * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
            			MeasureSpec.makeMeasureSpec((int)(ih * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
            		) ;
            	} else {
            		// don't know image size - leave at default
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
	        }
            else if(heightFromWidth) {
                // Height = width * ih / iw. For example, width 300 and a 200x100 image give 150,
                // plus vertical padding. The width spec passes through unchanged, so an ancestor
                // cap only affects the derived height.
                double iw = d.getIntrinsicWidth() ;
                
            	// if our drawable has an intrinsic width...
                if(iw > 0) {	                	
                	// set height based on current width
                    super.onMeasure( // set our newly calculated dimensions
                		widthMeasureSpec,
                		MeasureSpec.makeMeasureSpec((int)(widthSize * d.getIntrinsicHeight() / iw + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
                	) ;
                } else {
            		// don't know image width - leave at default
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);                	
                }
            }
            else if(widthFromHeight) {
                // Mirror of the branch above: width = height * iw / ih, and the height spec passes
                // through unchanged.
                double ih = d.getIntrinsicHeight() ;
                
            	// if our drawable has an intrinsic height...
                if(ih > 0) {
                	// set width based on current height
                    super.onMeasure( // set our newly calculated dimensions
                		MeasureSpec.makeMeasureSpec((int)(heightSize * d.getIntrinsicWidth() / ih + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                		heightMeasureSpec
                	) ;
                } else {
            		// don't know image height - leave at default
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
        		// just use the width/height specs when no image dimension specs to change
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec) ;
            }
        }
        else {
        	// no image content - just use the width/height specs when no image dimension specs to change
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec) ;
        }
    }
}
