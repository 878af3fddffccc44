/*
 * Shows the accessories menu for one lock and opens the setup screen for the accessory the user
 * picks. onCreate reads the lock's MAC address from the starting intent and looks up the stored
 * key for it. It shows the keypad, keyfob and PIN rows only when that key passes the checks, and
 * hides them otherwise. Each click handler passes the same MAC address to the next screen and
 * plays the same push-left transition, so that screen works on the same lock.
 */
package dk.prirevel.danalock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.wiz.accessories.BridgeListActivity;
import dk.prirevel.danalock.wiz.accessories.KeyFobApprovalInitActivity;
import dk.prirevel.danalock.wiz.accessories.KeypadPairActivity;
import dk.prirevel.danalock.wiz.accessories.PINListActivity;

public class AccessoriesActivity extends SwipableWithoutNextPrevBtnsActionBarActivity {
    public static int ZWaveResult = 244;
    /**
     * Intent extra key whose boolean value is read into mOlekSat; a missing extra reads as false.
     */
    public static final String EXTRA_OLEK_SAT = "dk.prirevel.danalock.EXTRA_OLEK_SAT";
    private String mMacAddress;
    private boolean mOlekSat;

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessories);

        TextView toptext = (TextView)findViewById(R.id.toptxt);
        // The product name comes from the build flavor, for example MyLock for the mylock build.
        toptext.setText(getString(R.string.accessories_text1, BuildFlavor.getProductName()));

        Bundle extras = getIntent().getExtras();
        // Without extras, mMacAddress stays null and mOlekSat stays false, which makes the
        // accessory rows hidden below.
        if (extras != null) {
            mMacAddress = extras.getString("extra_mac_address");
            mOlekSat = extras.getBoolean(EXTRA_OLEK_SAT);
        }

        PCDebug.d("olek: "+mOlekSat);


        // The key is looked up even when no address arrived; a null address or a null key hides
        // the accessory rows below either way.
        PLCIR plcir = KeyManager.getInstance().getKnownKey(mMacAddress, this);
        if (plcir != null) {
            PCDebug.d("getPin mcu old?: " + KeysUtils.oldMCU(plcir.getMcu()) + ", mcu: " + plcir.getMcu());
        }
        // hide the pin button if we do not have a plcir object or
        // if the MCU of the Danalock is running an old firmware version
        // or the lock is not verifiable
        if (mMacAddress == null || plcir == null || KeysUtils.oldMCU(plcir.getMcu()) || ((plcir.getPermissions() & 4) == 0)) {
            // INVISIBLE rather than GONE, so the rows keep their space in the layout but take no
            // taps. The bridge row is not changed in either branch.
            findViewById(R.id.llAccessoriesKeyPad).setVisibility(View.INVISIBLE);
            findViewById(R.id.llAccessoriesKeyfob).setVisibility(View.INVISIBLE);
            findViewById(R.id.llAccessoriesPIN).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.llAccessoriesKeyPad).setVisibility(View.VISIBLE);
            findViewById(R.id.llAccessoriesKeyfob).setVisibility(View.VISIBLE);

            findViewById(R.id.llAccessoriesPIN).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the accessories web page, taken from a string resource, in whatever app handles
     * ACTION_VIEW for that URL; if no app can, startActivity throws ActivityNotFoundException.
     */
    public void onClickInAppAccessories(View view) {
        final String url= this.getResources().getString(R.string.accessories_web_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out_half);
    }

    public void onClickAccessoriesKeypad(View v){
        PCDebug.d("hello click keypad");

        Intent i = new Intent(this, KeypadPairActivity.class);
        i.putExtra("extra_mac_address", mMacAddress);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out_half);
    }

    public void onClickAccessoriesKeyfob(View v){
        PCDebug.d("hello click keyfob");

        Intent i = new Intent(this, KeyFobApprovalInitActivity.class);
        i.putExtra("extra_mac_address", mMacAddress);
        // Marks this pairing as a keyfob; both the extra key and the value are literal strings, so
        // they must match what the receiving screen reads.
        i.putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE",
                "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB");
        startActivity(i);

        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out_half);
    }


    public void onClickAccessoriesmanagePINs(View v){
        PCDebug.d("hello click PIN");
        Intent i = new Intent(this, PINListActivity.class);
        i.putExtra("extra_mac_address", mMacAddress);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
    }

    /**
     * The bridge row is never hidden by onCreate, so mMacAddress can be null here when this screen
     * was started without extras.
     */
    public void onClickAccessoriesBridge(View view) {
        PCDebug.d("hello click Bridge");

        Intent i = new Intent(this, BridgeListActivity.class);
        i.putExtra("extra_mac_address", mMacAddress);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out_half);
    }
}
