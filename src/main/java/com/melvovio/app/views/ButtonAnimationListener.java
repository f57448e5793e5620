/*
 * Disables the owner's expand button while an animation runs, then re-enables it and routes its
 * clicks to requestExpand when the animation ends, so taps are ignored while the animation plays.
 */
package com.melvovio.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ButtonAnimationListener extends AnimatorListenerAdapter {
    final HtmlDescriptionView owner;

    ButtonAnimationListener(HtmlDescriptionView owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.expandButton.setEnabled(true);
        owner.expandButton.setOnClickListener(v -> owner.requestExpand());
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        owner.expandButton.setEnabled(false);
    }
}
