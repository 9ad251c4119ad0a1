package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tints its image through a color filter taken from a
 * ColorStateList.
 */
public class TintableImageView extends ImageView {
    /**
     * A null tint means no color filter is applied and drawable-state changes are ignored.
     */
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tint != null) {
            // Picks the color for the current drawable state. A state with no match falls back to
            // 0, which is a fully transparent color.
            int color = tint.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) return;

        TintTypedArray a = null;
        try {
            // Only the tint attribute of the styleable is read. A resource id is preferred so
            // AppCompatResources can resolve it; otherwise the raw color list is taken.
            a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (resId != 0) {
                tint = AppCompatResources.getColorStateList(context, resId);
            } else {
                tint = a.getColorStateList(R.styleable.TintableImageView_tint);
            }

            // Recycled before the tint is applied; the array must not be read after this point.
            a.recycle();

            applyTint();
        } catch (Resources.NotFoundException e) {
            // Missing tint resource: the image stays untinted, and the array is still released
            a.recycle();
        }
    }

    /**
     * Set the tint to apply to the image foreground, along with the Mode
     * to use to apply the tint.
     *
     * @param tint The tint to apply, may be null to clear tint
     * @param mode A Porter-Duff composite mode to apply the tint
     */
    public final void setImageTintList(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;

        // A null tint clears the filter rather than leaving the previous color in place.
        if (tint != null) {
            final int color = tint.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list yields the same color in every state, so the filter is only re-applied
        // for stateful lists.
        if ((tint != null) && tint.isStateful()) {
            applyTint();
        }
    }
}
