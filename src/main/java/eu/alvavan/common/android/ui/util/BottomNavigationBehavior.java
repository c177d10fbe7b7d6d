/*
 * Slides a CoordinatorLayout child down by its own height when the content is scrolled down far
 * enough, and slides it back when the content is scrolled up far enough. onStartNestedScroll
 * records the child's height and accepts only vertical scrolls. onNestedPreScroll adds up the
 * scroll distance and starts the animations, and the hidden flag keeps each animation from running
 * twice.
 */
package eu.alvavan.common.android.ui.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<View> {
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Scroll total since the last change of direction; a positive value means downward scrolling.
     */
    private int scrollOffset = 0;
    private boolean hidden = false;
    private int viewHeight;

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        viewHeight = child.getHeight();
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        // The total resets when the direction changes, so scrolling down 80 and then up 30 gives
        // -30, not 50; the child toggles only after one child height of scrolling in one
        // direction.
        if ((dy > 0 && scrollOffset < 0) || (dy < 0 && scrollOffset > 0)) {
            scrollOffset = 0;
        }
        scrollOffset += dy;
        if (!hidden && scrollOffset > child.getHeight()) {
            hide(child);
            hidden = true;
        } else if (hidden && scrollOffset < -child.getHeight()) {
            show(child);
            hidden = false;
        }
    }

    private void hide(View child) {
        // Always starts from 0 whatever the current translation is; viewHeight comes from
        // onStartNestedScroll, so that call must come first.
        ObjectAnimator anim = ObjectAnimator.ofFloat(child, "translationY", 0, viewHeight);
        anim.setDuration(300);
        anim.setInterpolator(interpolator);
        anim.start();
    }

    private void show(View child) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(child, "translationY", viewHeight, 0);
        anim.setDuration(300);
        anim.setInterpolator(interpolator);
        anim.start();
    }
}
