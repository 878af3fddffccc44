/*
 * First screen of keyfob pairing: it shows intro text with the product name. On Next it forwards
 * the lock MAC from its own extras to PINListActivity, tagged with the keyfob PIN type, and
 * finishes so that back does not return here.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.utils.PCDebug;

public class KeyFobApprovalInitActivity extends Activity {
    /**
     * Read from extra_mac_address; without extras it stays null and is forwarded as null.
     */
    String mMac;

    @Override
    @SuppressLint("StringFormatInvalid")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_fob_approval_init);

        ((TextView)findViewById(R.id.pair1)).setText(getString(R.string.title_key_fob2, BuildFlavor.getProductName()));
        ((TextView)findViewById(R.id.pair2)).setText(getString(R.string.key_fob_txt1, BuildFlavor.getProductName()));

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mMac = b.getString("extra_mac_address");
        }
    }

    public void onClickNext(View v) {
        PCDebug.d("hello click keyfob init");
        Intent i = new Intent(this, PINListActivity.class);
        i.putExtra("extra_mac_address", mMac);
        i.putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE", "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB");
        startActivity(i);

        // Called right after startActivity so the slide animation applies to this transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
        finish();
    }
}
