/*
 * Base activity that turns horizontal swipes into navigation. A right swipe goes back with a
 * slide-out animation, and a left swipe calls onClickNext, which does nothing unless a subclass
 * overrides it. The back button uses the same exit animation as a right swipe.
 */
package dk.prirevel.danalock.utils;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import dk.prirevel.danalock.R;

public class SwipableWithoutNextPrevBtnsActionBarActivity extends ActionBarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is attached to the activity's content root, so it sees swipes across the
        // whole screen area.
        View rootView = findViewById(android.R.id.content);


        rootView.setOnTouchListener(new OnSwipeTouchListener(SwipableWithoutNextPrevBtnsActionBarActivity.this) {
            @Override
            public void onSwipeRight() {
                PCDebug.d("swipe Right");
                onClickPrevious(null);
            }
            @Override
            public void onSwipeLeft() {
                PCDebug.d("swipe Left");
                onClickNext(null);
            }
        });

    }


    public void onClickNext(View view) {
        // nothing

    }

    public void onClickPrevious(View view) {
        // Calls the superclass back handling directly, so a subclass override of onBackPressed is
        // not run for a swipe.
        super.onBackPressed();
        // Must follow the back call, so that the transition it sets applies to this activity's
        // exit.
        overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
    }


}
