/*
 * An ImageView that colours its image from a ColorStateList, applied as an SRC_IN colour filter.
 * The tint comes from attribute index 0 of its styleable, or from the static setTint. Whenever the
 * drawable state changes, the colour for the new state is applied again, so stateful lists (for
 * example pressed or selected colours) follow the view's state.
 */
package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        if(context != null) {// paranoia
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource reference is resolved through AppCompatResources first; otherwise the
                // attribute is read as an inline colour state list.
                int resourceId = a.getResourceId(0, 0);
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can change colour with the drawable state, so others are not
        // reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        // The colour for the current drawable state is picked, with 0 as the fallback when no
        // state matches.
        if (tintList != null) {
            //noinspection deprecation
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    public static void setTint(TintableImageView imageView, int resourceId, ColorStateList tintList)
    {
        if (imageView == null) throw new IllegalArgumentException("target tintableImageView is null");

        // A resourceId of 0 clears the image instead of loading a resource.
        if(resourceId != 0) {
            imageView.setImageResource(resourceId);
        } else {
            imageView.setImageDrawable(null);
        }

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        // The mode is always reset to SRC_IN. A null tintList removes any existing colour filter.
        imageView.tintList = tintList;
        imageView.tintMode = mode;

        if (imageView.tintList != null) {
            //noinspection deprecation
            imageView.setColorFilter(imageView.tintList.getColorForState(imageView.getDrawableState(), 0), mode);
            imageView.invalidate();
        } else {
            imageView.clearColorFilter();
        }
    }
}
