/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * the attribute settings once into final fields. onMeasure first caps the available width and
 * height to a fraction of a chosen ancestor's size. Then, depending on the flags, it derives one
 * or both dimensions from the drawable and passes exact specs to ImageView. With no drawable, or
 * with unusable intrinsic sizes, it measures with the incoming specs.
 */
package com.dornenex.onepiece;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthFromRatio, heightFromRatio;
	private final double widthRatio, heightRatio;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitFromRatio is a flag set: bit 1 and bit 2 enable the two aspect ratio sizing modes
		widthFromRatio = ((arr.getInt(R.styleable.AspectRatioImageView_fitFromRatio, 0) & 1) == 1);
		heightFromRatio = ((arr.getInt(R.styleable.AspectRatioImageView_fitFromRatio, 0) & 2) == 2);
		// An ancestor id of -1 turns the parent cap off, and so do both ratios left at their
		// default of 1.
		parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double configuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double configuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Walks up to the first ancestor with the configured id and caps the content size at that
		// ancestor's size times the ratios, minus padding. The cap only ever shrinks the size, and
		// nothing changes if no ancestor matches.
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed pixel size, since MATCH_PARENT and
						// WRAP_CONTENT are negative constants; otherwise the ancestor's last
						// measured width is used. Example: measured 1000, ratio 0.5 and padding 20
						// give 480.
						double scaledWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingWidth;
						double scaledHeight = (params.height > 0 ? params.height * heightRatio - paddingHeight : parent.getMeasuredHeight() * heightRatio - paddingHeight);
						if (scaledWidth > 0 && configuredWidth > scaledWidth) {
							configuredWidth = scaledWidth;
						}
						if (scaledHeight > 0 && configuredHeight > scaledHeight) {
							configuredHeight = scaledHeight;
						}
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// With both flags the drawable is fitted inside the box. For a 480x300 box and a
			// 200x100 drawable the scales are 2.4 and 3; the smaller one wins, giving 480x240
			// before padding is added back, and the added 0.5 rounds to the nearest pixel.
			if (widthFromRatio && heightFromRatio) {
				double aspectRatioW = drawable.getIntrinsicWidth();
				double aspectRatioH = drawable.getIntrinsicHeight();
				if (aspectRatioW > 0 && aspectRatioH > 0) {
					double scale = Math.min( Math.abs(configuredWidth / aspectRatioW),
											 Math.abs(configuredHeight / aspectRatioH) );
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(aspectRatioW * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int)(aspectRatioH * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (widthFromRatio) {
				double aspectRatioW = drawable.getIntrinsicWidth();
				if (aspectRatioW > 0) {
					// Only the height is derived here, and the width spec is kept. A width of 480
					// with a 200x100 drawable gives a height of 240. A drawable with no positive
					// intrinsic width falls through to the plain measure.
					double scaledHeight = configuredWidth * drawable.getIntrinsicHeight() / aspectRatioW;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (heightFromRatio) {
				double aspectRatioH = drawable.getIntrinsicHeight();
				if (aspectRatioH > 0) {
					double scaledWidth = configuredHeight * drawable.getIntrinsicWidth() / aspectRatioH;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
