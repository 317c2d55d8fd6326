/*
 * Checks how AspectRatioImageView measures itself against a 200x100 image, so every expected size
 * keeps a 2:1 ratio. Each case builds a fresh view from XML attributes, measures it with the given
 * specs and compares the measured width and height.
 */
package com.lanrovo.latifa.one;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Builds the view from its XML attributes, showing a 200x100 image. */
	private static AspectRatioImageView view(String flags, String parent, String widthRatio, String heightRatio) {
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioFlags, flags) ;
		// The three cap attributes always go together, and passing null for parent leaves all
		// three out.
		if (parent != null) {
			attributes.addAttribute(R.attr.maxSizeParent, parent)
					.addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.heightRatio, heightRatio) ;
		}
		AttributeSet set = attributes.build() ;
		AspectRatioImageView view = new AspectRatioImageView(AppHost.app(), set) ;
		// A ShapeDrawable supplies the intrinsic 200x100 size without any bitmap.
		ShapeDrawable image = new ShapeDrawable() ;
		image.setIntrinsicWidth(200) ;
		image.setIntrinsicHeight(100) ;
		view.setImageDrawable(image) ;
		return view ;
	}

	private static void assertMeasured(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
		view.measure(widthSpec, heightSpec) ;
		assertEquals(width, view.getMeasuredWidth()) ;
		assertEquals(height, view.getMeasuredHeight()) ;
	}

	@Test
	public void sizesItselfFromItsAttributes() {
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY) ;
		int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST) ;
		// 1: the height follows the width, 2: the width follows the height
		assertMeasured(view("1", null, null, null), exactly300, atMost1000, 300, 150) ;
		// With the height fixed at 300, the width is 300 * 200 / 100 = 600.
		assertMeasured(view("2", null, null, null), atMost1000, exactly300, 600, 300) ;
		// 3: fits inside 400x300
		assertMeasured(view("3", null, null, null), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), exactly300, 400, 200) ;

		// capped at a half and a quarter of the 400x300 ancestor with the given id: inside 200x75
		AspectRatioImageView capped = view("3", "@android:id/content", "0.5", "0.25") ;
		FrameLayout ancestor = new FrameLayout(AppHost.app()) ;
		ancestor.setId(android.R.id.content) ;
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300)) ;
		FrameLayout parent = new FrameLayout(AppHost.app()) ;
		// The view sits two levels below the ancestor, so the id must be found among ancestors,
		// not only in the direct parent.
		ancestor.addView(parent) ;
		parent.addView(capped) ;
		int exactly1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY) ;
		// The specs offer 1000x1000, but a 2:1 box inside 200x75 is limited by its height: 75 * 2
		// = 150.
		assertMeasured(capped, exactly1000, exactly1000, 150, 75) ;
	}

}
