/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads every
 * setting once from styled attributes into final fields. onMeasure subtracts padding from the
 * incoming spec sizes and may shrink them to a fraction of a chosen ancestor. Depending on the
 * width and height flags, it then computes an exact size from the drawable's intrinsic dimensions
 * and hands it to the ImageView measuring.
 */
package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Id of an ancestor that is searched for by walking up the parent chain; siblings and children
	 * are never matched.
	 */
	private final int referenceViewId;
	/**
	 * Fractions of the reference ancestor's size, defaulting to 1; when both are 1 the ancestor
	 * search is skipped even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	
	
	/**
	 * Inflation constructor; it passes a default style attribute of 0, so the settings come only
	 * from XML attributes and the theme.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioEnabled is a bit mask: bit 1 scales by width, bit 2 by height. A value of 3
        // enables both, and 0 leaves normal measuring.
        this.useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 1) == 1);
        this.useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 2) == 2);
        // NO_ID means no reference view, which skips the ancestor size limit below.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must not be read after recycle, so every value is copied into a field
        // first.
        a.recycle();
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Only the size part of each spec is used, whatever its mode; padding larger than the spec
		// makes these values negative.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Limit the available size to a ratio of the referenced ancestor's size
		if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent parent = getParent();
			View view;
			// Stops at the first ancestor whose id matches, or when the parent is no longer a
			// View, such as the view root.
			while (true) {
				view = parent instanceof View ? (View) parent : null;
				if (view == null) {
					break;
				} else if (view.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null) {
						double maxHeight;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured width is used instead.
						// Example: fixed width 400, widthRatio 0.5 and 20 padding give maxWidth
						// 180.
						double maxWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
						maxWidth = (maxWidth * this.widthRatio) - horizontalPadding;
						if (layoutParams.height > 0) {
							maxHeight = (layoutParams.height * this.heightRatio) - verticalPadding;
						} else {
							maxHeight = ((view.getMeasuredHeight() * this.heightRatio) - verticalPadding);
						}
						// Caps only ever shrink the available size, and a non-positive limit, such
						// as one from a measured size of 0, is ignored.
						if (maxWidth > 0.0d && availableWidth > maxWidth) {
							availableWidth = maxWidth;
						}
						if (maxHeight > 0.0d && availableHeight > maxHeight) {
							availableHeight = maxHeight;
						}
					}
					// The walk ends at the first match even when it has no layout params, so no
					// higher ancestor with the same id is tried.
					break;
				} else {
					parent = view.getParent();
				}
			}
		}

		Drawable sourceDrawable = getDrawable();
		if (sourceDrawable != null) {
			if (this.useWidthRatio && this.useHeightRatio) {
				double intrinsicWidth = sourceDrawable.getIntrinsicWidth();
				double intrinsicHeight = sourceDrawable.getIntrinsicHeight();
				if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
					// Fit scale is the smaller of the two ratios. Example: available 300x400 and
					// intrinsic 100x200 give ratios 3 and 2, so scale 2 yields 200x400 plus
					// padding. Math.abs makes a negative available size count as positive.
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					// EXACTLY forces the computed size.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so they get normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.useWidthRatio) {
				double intrinsicWidth = sourceDrawable.getIntrinsicWidth();
				if (intrinsicWidth > 0.0d) {
					// Width keeps the incoming spec; height is availableWidth times
					// intrinsicHeight over intrinsicWidth, plus padding. Example: available 300
					// and intrinsic 100x50 give 150. Adding 0.5 before the int cast rounds
					// positive values to nearest.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((availableWidth * sourceDrawable.getIntrinsicHeight()) / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.useHeightRatio) {
				double intrinsicHeight = sourceDrawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0d) {
					// Mirror of the width case: available 200 height and intrinsic 100x50 give a
					// width of 400 plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((availableHeight * sourceDrawable.getIntrinsicWidth()) / intrinsicHeight) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With both flags clear, the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
