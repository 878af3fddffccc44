/*
 * Intermediate step that sends the user on to the bridge pairing screen, through the button
 * handler or a left swipe, and carries the optional lock MAC along; a right swipe goes back.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.utils.OnSwipeTouchListener;

public class BridgeAddDistanceActivity extends AppCompatActivity {

    /**
     * Optional value read from the extra_mac_address extra, forwarded only when present.
     */
    private String mMacAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_add_distance);

        Bundle b = getIntent().getExtras();
        if (b != null)
            mMacAddress = b.getString("extra_mac_address");

        View rootView = findViewById(android.R.id.content);
        rootView.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeRight() {
                onBackPressed();
            }

            @Override
            public void onSwipeLeft() {
                // Passes null because onClickBridgeList never reads its view argument.
                onClickBridgeList(null);
            }
        });


    }

    public void onClickBridgeList(View view) {
        Intent intent = new Intent(this, BridgePairActivity.class);
        if (mMacAddress != null)
            intent.putExtra("extra_mac_address", mMacAddress);
        startActivity(intent);
        // Finishing here takes this step off the back stack, so going back from pairing skips it.
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
    }

}
