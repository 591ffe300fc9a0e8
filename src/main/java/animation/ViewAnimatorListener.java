package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Ends a view's animation: detaches itself from the view's animator, so later animations don't
 * call it, and leaves the view with the given visibility.
 */
public class ViewAnimatorListener extends AnimatorListenerAdapter {

    public final View view;
    public final int visibility;

    public ViewAnimatorListener(View view, int visibility) {
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd();
    }

    public void onEnd() {
        view.animate().setListener(null);
        view.setVisibility(visibility);
    }
}
