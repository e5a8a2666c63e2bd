/*
 * Stand-in for SlideMenuLayout of the com.jkb.slidemenu slide menu library, which no package
 * registry serves. It is written for this app alone and holds only the members that the app calls.
 */
package com.jkb.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a left menu as its first child and the content as its second. toggleLeftSlide() slides the
 * content aside by the menu's width to show the menu beneath it, or back over it to hide it again.
 */
public class SlideMenuLayout extends FrameLayout {
    private static final long SLIDE_DURATION = 250;

    private boolean isParallax = true;
    private boolean isLeftSlideOpen = false;

    public SlideMenuLayout(Context context) {
        this(context, null);
    }

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With parallax on, the menu moves in at half the content's speed; off, the two move together.
     */
    public void setParallaxSwitch(boolean isParallax) {
        this.isParallax = isParallax;
    }

    public void toggleLeftSlide() {
        isLeftSlideOpen = !isLeftSlideOpen;
        if (getChildCount() < 2) return;

        View menu = getChildAt(0), content = getChildAt(1);
        menu.animate().translationX(menuTranslation(menu)).setDuration(SLIDE_DURATION);
        content.animate().translationX(isLeftSlideOpen ? menu.getWidth() : 0).setDuration(SLIDE_DURATION);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Places the closed menu out of sight once its width is known.
        if (changed && getChildCount() >= 2) {
            View menu = getChildAt(0), content = getChildAt(1);
            menu.setTranslationX(menuTranslation(menu));
            content.setTranslationX(isLeftSlideOpen ? menu.getWidth() : 0);
        }
    }

    private float menuTranslation(View menu) {
        if (isLeftSlideOpen) return 0;
        return isParallax ? -menu.getWidth() / 2f : -menu.getWidth();
    }
}
