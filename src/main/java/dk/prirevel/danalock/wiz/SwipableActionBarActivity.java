/*
 * Abstract base for wizard activities that move between steps by buttons and by swipes. onCreate
 * attaches a swipe listener to the window's content root. That listener maps a right swipe to
 * onClickPrevious and a left swipe to onClickNext, each only while the matching button is on
 * screen. Subclasses supply both click handlers and can call createBLEErrorAlert, which offers
 * either closing or closing with a refresh result.
 */
package dk.prirevel.danalock.wiz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.utils.OnSwipeTouchListener;
import dk.prirevel.danalock.utils.PCDebug;

public abstract class SwipableActionBarActivity extends ActionBarActivity {

    View btnNext = null;
    View btnPrevious = null;
    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnNext = findViewById(R.id.imageButtonNext);
        btnPrevious = findViewById(R.id.imageButtonPrevious);

        // Attached to the window's content root, so it covers the whole screen whatever layout the
        // subclass sets.
        rootView = findViewById(android.R.id.content);
        rootView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                PCDebug.d("swipe Right");
                // Looked up again at swipe time instead of using btnPrevious, so it reflects the
                // current layout; isShown also needs every ancestor to be visible, so a hidden
                // button blocks the swipe.
                View btnPrev = findViewById(R.id.imageButtonPrevious);
                if (btnPrev != null && btnPrev.isShown()) {
                    onClickPrevious(null);
                }
            }
            @Override
            public void onSwipeLeft() {
                PCDebug.d("swipe Left");
                // Same rule for next: a left swipe does nothing while the next button is absent or
                // not shown.
                View btnNext = findViewById(R.id.imageButtonNext);
                if (btnNext != null && btnNext.isShown()) {
                    onClickNext(null);
                }
            }
        });
    }

    public abstract void onClickPrevious(View v);
    public abstract void onClickNext(View v);

    /**
     * Same choice as WizardInitSettingsActivity offers on a lost connection: cancel closes,
     * refresh closes with the REFRESH result.
     */
    protected void createBLEErrorAlert() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(getString(R.string.mwm_disconnect_error))
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setPositiveButton(getString(R.string.menu_page_refresh_keys), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The REFRESH code reaches the activity that started this one for a
                        // result, through its result callback.
                        setResult(WizardInitSettingsActivity.REFRESH, new Intent());
                        finish();
                    }
                }).show();
    }
}
