/*
 * Turns off an HtmlDescriptionView's expand button while an animation runs, then turns it back on
 * and rebinds its click.
 */
package com.melvovio.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class DescriptionAnimationListener extends AnimatorListenerAdapter {
  final HtmlDescriptionView view;

  DescriptionAnimationListener(HtmlDescriptionView view) {
    this.view = view;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    view.expandButton.setEnabled(true);
    // After the animation ends, the next tap on the button asks the view to collapse.
    view.expandButton.setOnClickListener(view1 -> view.requestCollapse());
  }

  @Override
  public void onAnimationStart(Animator animator) {
    super.onAnimationStart(animator);
    view.expandButton.setEnabled(false);
  }
}
