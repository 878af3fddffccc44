/*
 * Small animation helpers. startAnimation does nothing when the view or the animation is null.
 * startWorkingAnimation shows a frame and starts the looping working animation on its image.
 */
package dk.prirevel.danalock.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import dk.prirevel.danalock.R;

public class UtilAnimator {

    public static boolean USEANIMATIONS = true;

    public static void startAnimation(View v, Animation anim) {
        if (v != null && anim != null) {
            v.startAnimation(anim);
        }

    }

    public static void startWorkingAnimation(LinearLayout frame, Context context) {
        // The frame is made visible first, so the animation runs on a shown view. The frame itself
        // must be non-null.
        frame.setVisibility(View.VISIBLE);
        // If the frame has no view with this ID, the lookup returns null and startAnimation skips
        // it quietly.
        View loadingImage = frame.findViewById(R.id.workingImageView);

        UtilAnimator.startAnimation(loadingImage, AnimationUtils.loadAnimation(context,
                R.anim.working_animation));
    }


}
