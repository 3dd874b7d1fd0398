/*
 * Sizes an ImageView so that the image it shows keeps the drawable's own aspect ratio. The
 * constructor reads the matchSize bits, an optional ancestor id and two ratios from XML
 * attributes. onMeasure then starts from the space the parent's specs offer, minus padding. It can
 * cap that space by the named ancestor's size times the ratios, and derives one or both dimensions
 * from the drawable's intrinsic size before handing exact specs to ImageView's own measuring.
 * Without a drawable, or with no matchSize bit set, ImageView measures as usual.
 */
package com.elrerex.ushersongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings({ "UnusedDeclaration", "FieldCanBeLocal" })
public class AspectRatioImageView extends ImageView
{
    private final boolean matchHeightToWidth;
    private final boolean matchWidthToHeight;
    private final int parentId;
    // Factors applied to the ancestor's width and height. Both default to 1 when the attribute is
    // absent, and the ancestor cap runs only when at least one of them differs from 1.
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // matchSize is a bit set: bit 1 fits height to width, bit 2 fits width to height, and
        // both (3) fit the image inside both sizes.
        matchHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 1) == 1;
        matchWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 2) == 2;
        // NO_ID means no ancestor limit.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // All values are copied into final fields first, because the TypedArray must not be read
        // after it is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // Doubles keep the ratio math fractional until the single rounding step below.
        double wSize = widthSize - hPadding;
        double hSize = heightSize - vPadding;

        if (this.parentId != NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // Limit the available size by the ancestor with the given id,
            // scaled by the width and height ratios.
            View parent = ((View) getParent());
            // Walks up the view tree until an ancestor's id matches. If none matches, wSize and
            // hSize keep the spec sizes.
            while (parent != null)
            {
                if (parent.getId() == this.parentId)
                {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    // An ancestor without layout params ends the search with no cap applied.
                    if (lp == null) {break;}

                    double wParentSize;
                    double hParentSize;

                    // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's measured width is used instead. Example:
                    // lp.width 400, widthRatio 0.5 and hPadding 20 give a cap of 180.
                    if (lp.width > 0) {
                        wParentSize = lp.width * this.widthRatio - hPadding;
                    } else {
                        wParentSize = parent.getMeasuredWidth() * this.widthRatio -
                                      hPadding;
                    }

                    if (lp.height > 0) {
                        hParentSize = lp.height * this.heightRatio - vPadding;
                    } else {
                        hParentSize = parent.getMeasuredHeight() * this.heightRatio -
                                      vPadding;
                    }

                    // The cap can only shrink the available size, and a non-positive cap is
                    // ignored.
                    if (wParentSize > 0 && wSize > wParentSize) {wSize = wParentSize;}
                    if (hParentSize > 0 && hSize > hParentSize) {hSize = hParentSize;}
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null)
        {
            if (this.matchHeightToWidth && this.matchWidthToHeight)
            {
                final double w = drawable.getIntrinsicWidth();
                final double h = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so no ratio can be formed and
                // plain measuring is used.
                if (w <= 0 || h <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Scales by the tighter of the two fits so the image fits inside both sizes.
                // Example: wSize 300, hSize 200 and a 600x300 drawable give fw 0.5 and fh 0.667.
                // With sc 0.5 the result is 300x150 plus padding, both EXACTLY.
                final double fw = Math.abs(wSize / w);
                final double fh = Math.abs(hSize / h);
                double sc = Math.min(fw, fh);

                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
                final int calcWidth = (int) ((w * sc) + 0.5);
                final int calcHeight = (int) ((h * sc) + 0.5);

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(calcWidth + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                        calcHeight + vPadding, MeasureSpec.EXACTLY));

            }
            else if (this.matchHeightToWidth)
            {
                final double w = drawable.getIntrinsicWidth();
                if (w <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double h = drawable.getIntrinsicHeight();
                // Example: wSize 300 and a 400x200 drawable give 200*300/400 + 0.5 = 150.5, so the
                // height is 150. The width spec passes through unchanged, even when wSize was
                // capped by the ancestor.
                final int calcHeight = (int) ((h * wSize / w) + 0.5);

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calcHeight + vPadding,
                        MeasureSpec.EXACTLY));
            }
            else if (this.matchWidthToHeight)
            {
                final double h = drawable.getIntrinsicHeight();
                if (h <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double w = drawable.getIntrinsicWidth();
                // Mirrors the branch above: the width follows the available height, and the height
                // spec passes through unchanged.
                final int calcWidth = (int) ((w * hSize / h) + 0.5);

                super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth + hPadding,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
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
}
