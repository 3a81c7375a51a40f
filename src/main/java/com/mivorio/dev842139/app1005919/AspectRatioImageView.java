/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, and can first cap the space
 * it may use to a fraction of a chosen ancestor's size. The constructor reads the XML attributes
 * once into final fields. onMeasure removes padding from the offered size, applies the ancestor
 * cap, then scales the drawable's intrinsic size and passes the result to super with padding added
 * back.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidthAspect;
	private final boolean matchHeightAspect;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

		int matchAspect = a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		// aspectMatch is a bit set: 1 matches width, 2 matches height, and 3 fits both; the
		// default 0 leaves measuring to ImageView.
		this.matchWidthAspect = ((matchAspect & MATCH_WIDTH) == MATCH_WIDTH);
		this.matchHeightAspect = ((matchAspect & MATCH_HEIGHT) == MATCH_HEIGHT);
		// -1 means no ancestor is named, and the ancestor search in onMeasure is skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int mwm = MeasureSpec.getMode(widthMeasureSpec);
		int mhm = MeasureSpec.getMode(heightMeasureSpec);
		double mw = MeasureSpec.getSize(widthMeasureSpec);
		double mh = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		mw -= horizontalPadding;
		mh -= verticalPadding;

		// The search runs only when at least one ratio differs from 1.0, so with both ratios at
		// 1.0 parentId has no effect.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View parent = (View)getParent();
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
					{
						double parentWidth = 0.0;
						double parentHeight = 0.0;
						// A fixed layout width is used first; otherwise the measured width is
						// used, which can be 0 before the ancestor is measured, and then the check
						// below skips the cap.
						if (params.width > 0)
						{
							parentWidth = params.width;
						}
						else
						{
							parentWidth = parent.getMeasuredWidth();
						}
						// Example: ancestor width 400, widthRatio 0.5 and padding 20 give maxWidth
						// 180.
						double maxWidth = (parentWidth * widthRatio) - horizontalPadding;
						if (params.height > 0)
						{
							parentHeight = params.height;
						}
						else
						{
							parentHeight = parent.getMeasuredHeight();
						}
						double maxHeight = (parentHeight * heightRatio) - verticalPadding;

						if (maxWidth > 0.0 && mw > maxWidth)
						{
							mw = maxWidth;
						}
						if (maxHeight > 0.0 && mh > maxHeight)
						{
							mh = maxHeight;
						}
					}

					break;
				}
				// The walk ends at the first parent that is not a View, such as the view root.
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (matchWidthAspect && matchHeightAspect)
			{
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to default
				// measuring.
				if (dw <= 0.0 || dh <= 0.0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Math.abs keeps the scale positive when padding is larger than the offered
					// size. Example: a 300x300 space and a 600x300 drawable give rw 0.5, rh 1.0
					// and ratio 0.5, so the size is 300x150 plus padding, both EXACTLY.
					double rw = Math.abs(mw / dw);
					double rh = Math.abs(mh / dh);
					double ratio = Math.min(rw, rh);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (dh * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
			}
			else if (matchWidthAspect)
			{
				double dw = drawable.getIntrinsicWidth();
				if (dw <= 0.0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					double dh = drawable.getIntrinsicHeight();
					// The width keeps its incoming mode, and the height is derived exactly.
					// Example: mw 200 and a 100x50 drawable give a height of 100.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) mw + horizontalPadding, mwm), MeasureSpec.makeMeasureSpec((int) (dh * mw / dw + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
			}
			else if (matchHeightAspect)
			{
				double dh = drawable.getIntrinsicHeight();
				if (dh <= 0.0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					double dw = drawable.getIntrinsicWidth();
					// This mirrors the width case: mh 200 and a 100x50 drawable give a width of
					// 400, while the height keeps its incoming mode.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * mh / dh + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) mh + verticalPadding, mhm));
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * These bit values are tested against aspectMatch in the constructor.
	 */
	private static final int MATCH_WIDTH = 0x01;
	private static final int MATCH_HEIGHT = 0x02;
}
