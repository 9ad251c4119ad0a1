/*
 * Sizes an ImageView so that it keeps the drawable's intrinsic aspect ratio, and can also cap its
 * size to a fraction of a chosen ancestor's size. The constructor reads the fit bits, the ancestor
 * id and the two ratios from XML attributes once. onMeasure first shrinks the available content
 * box, then picks a scale from the fit mode, and passes EXACTLY specs to ImageView's own
 * measuring. With no drawable, no fit mode or an unusable intrinsic size, it measures as a plain
 * ImageView.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Resource id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int parentViewId;
    /**
     * Fractions of that ancestor's width and height, both defaulting to 1; the cap applies only
     * when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Values are read with defStyle as the default style attribute, and the TypedArray is
        // recycled once every value has been copied into a final field.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fit is a bit set. 0x01 turns on width fitting and 0x02 turns on height fitting. With
        // both set, the image is scaled to fit inside both bounds. The default of 0 leaves plain
        // ImageView measuring.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding; the exact specs built below add
        // the padding back, so scaling happens inside the padding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // Limit the available size to a fraction of the configured ancestor view's size
        if (this.parentViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            ViewParent parent = getParent();

            // Walks up the parent chain until it finds the view with the configured id; a parent
            // that is not a View, such as the view root, ends the search with no cap.
            while (parent != null) {
                if (parent instanceof View) {
                    View parentView = (View) parent;

                    if (parentView.getId() == this.parentViewId) {
                        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

                        if (layoutParams != null) {
                            // A fixed layout width is used as is; match_parent or wrap_content
                            // (negative values) fall back to the ancestor's last measured width.
                            // Example: an ancestor 400 px wide with widthRatio 0.5 and padding 20
                            // gives a cap of 180.
                            double ratioWidth = (layoutParams.width > 0
                                    ? layoutParams.width
                                    : parentView.getMeasuredWidth())
                                    * this.widthRatio - paddingX;

                            double ratioHeight = (layoutParams.height > 0
                                    ? layoutParams.height
                                    : parentView.getMeasuredHeight())
                                    * this.heightRatio - paddingY;

                            // The cap can only shrink a bound, and a cap of zero or less is
                            // ignored.
                            if (ratioWidth > 0 && maxWidth > ratioWidth)
                                maxWidth = ratioWidth;

                            if (ratioHeight > 0 && maxHeight > ratioHeight)
                                maxHeight = ratioHeight;
                        }

                        break;
                    }
                    else
                        parent = parentView.getParent();
                }
                else
                    parent = null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.fitWidth && this.fitHeight) {
                double intrinsWidth = d.getIntrinsicWidth();
                double intrinsHeight = d.getIntrinsicHeight();

                if (intrinsWidth <= 0 || intrinsHeight <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    // The smaller factor keeps both sides inside their bounds. Example: a 200x100
                    // drawable in a 300x300 box gives factors 1.5 and 3, so 1.5 is used and the
                    // size is exactly 300x150 plus padding; adding 0.5 before the cast rounds to
                    // the nearest pixel.
                    double factor = Math.min(Math.abs(maxWidth / intrinsWidth), Math.abs(maxHeight / intrinsHeight));

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(intrinsWidth * factor + 0.5) + paddingX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(intrinsHeight * factor + 0.5) + paddingY, MeasureSpec.EXACTLY));
                }
            }
            else if (this.fitWidth) {
                double intrinsWidth = d.getIntrinsicWidth();

                if (intrinsWidth <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    double intrinsHeight = d.getIntrinsicHeight();

                    // Width keeps the incoming spec and height is derived from the available
                    // width. Example: a max width of 300 and a 200x100 drawable give a height of
                    // 150 plus vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(maxWidth * intrinsHeight / intrinsWidth + 0.5) + paddingY, MeasureSpec.EXACTLY));
                }
            }
            else if (this.fitHeight) {
                double intrinsHeight = d.getIntrinsicHeight();

                if (intrinsHeight <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    double intrinsWidth = d.getIntrinsicWidth();

                    // Mirror of width fitting: height keeps the incoming spec and width is derived
                    // from the available height, so a max height of 300 with a 200x100 drawable
                    // gives a width of 600 plus padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(maxHeight * intrinsWidth / intrinsHeight + 0.5) + paddingX, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
