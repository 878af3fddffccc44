/*
 * Shows the closing instructions of the keyfob or keypad pairing flow, picked by the PIN type
 * extra. onCreate reads the type and PIN code from the extras, then fills the title, icon,
 * instruction text and illustration for one of the two variants. The keypad variant puts the PIN
 * code into its instruction string, and the finish button closes the screen.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.utils.PCDebug;

public class InfoRequestApprovalActivity extends Activity {

    /**
     * PIN that KeypadPairActivity sends in the EXTRA_PIN_CODE extra; only the keypad text uses it.
     */
    private String mPinCode;
    private String mPinType;

    @Override
    @SuppressLint("StringFormatInvalid")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_request_approval);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mPinType = b.getString("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE");
            mPinCode = b.getString("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_CODE");
            // Logs only whether a PIN arrived, not its digits.
            PCDebug.d("PIN code received: " + (mPinCode != null));
        }

        // Only the exact keyfob type string picks the keyfob layout. Any other value, or a null
        // type when extras are missing, falls through to the keypad text, since the comparison
        // starts from the constant and so does not throw on null.
        if ("dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB".equals(mPinType)) {
            ((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.title_key_fob, BuildFlavor.getProductName()));
            ((TextView)findViewById(R.id.textViewTitle)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyfob_icon, 0, 0, 0);
            ((TextView) findViewById(R.id.textView43)).setText(R.string.text_pair_key_fob);
            ((ImageView)findViewById(R.id.imageView3)).setImageDrawable(getResources().getDrawable(R.drawable.keyfob_activate_illustration));
            ((TextView) findViewById(R.id.textView45)).setText(getString(R.string.text_pair_key_fob_after, BuildFlavor.getProductName()));

        } else {
            ((TextView) findViewById(R.id.textViewTitle)).setText(getString(R.string.title_keypad_pair, BuildFlavor.getProductName()));
            ((TextView)findViewById(R.id.textViewTitle)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.keypad_icon, 0, 0, 0);

            ((TextView) findViewById(R.id.textView43)).setText(getResources().getString(R.string.text_pair_keypad, mPinCode));
            ((ImageView)findViewById(R.id.imageView3)).setImageDrawable(getResources().getDrawable(R.drawable.connect_your_danalock_with_keypad_2_illustration));
            ((TextView) findViewById(R.id.textView45)).setText(R.string.text_pair_keypad_after);
        }

    }

    public void onClickFinish(View v) {
        finish();
    }
}
