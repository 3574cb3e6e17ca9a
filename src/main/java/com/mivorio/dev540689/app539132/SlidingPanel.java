/*
 * A LinearLayout that reads an animation duration from XML and loads a fade animation when it is
 * built. It also holds a listener that hides the panel once an animation it is attached to ends.
 * Its SavedState parcel carries one int after the superclass state.
 */
package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean isAnimating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable gives the duration; it falls back to 300 when the
        // attribute is absent.
        duration = a.getInt(0, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation a) {
            // GONE also removes the panel from layout, so siblings take over its space after the
            // animation.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation a) {

        }

        @Override
        public final void onAnimationStart(Animation a) {

        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public final SlidingPanel.SavedState createFromParcel(Parcel inParcel) {
                return new SlidingPanel.SavedState(inParcel);
            }

            @Override
            public final SlidingPanel.SavedState[] newArray(int size) {
                return new SlidingPanel.SavedState[size];
            }
        };

        /**
         * Fields must be read in the same order writeToParcel writes them: superclass state first,
         * then savedValue.
         */
        private SavedState(Parcel inParcel) {
            super(inParcel);
            this.savedValue = inParcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}
