/*
 * Runs a four-page lock install wizard in a ViewPager: explain, scan list, ask-to-do and naming.
 * The pages are built once into mFragments, and both the pager adapter and the click handlers
 * index that list by position, so the code relies on its order (0 to 3). Footer buttons, swipes
 * and the back key all lead into onClickPrevious and onClickNext. installThisDude, which the scan
 * page calls with a chosen device, asks KeyManager whether the lock is ready and then picks the
 * next page or leaves the wizard. Each page move is followed by updateFooter to redraw the buttons
 * and progress radios.
 */
package dk.prirevel.danalock.wiz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.interfaces.ServerMacCheckCallback;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.OnSwipeTouchListener;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.lock_install_owner_error.InstallErrorFrontPage;
import dk.prirevel.danalock.wiz.lock_install_wizard.InstallLock00ExplainSetupFragment;
import dk.prirevel.danalock.wiz.lock_install_wizard.InstallLock01ShowLocksAsListFragment;
import dk.prirevel.danalock.wiz.lock_install_wizard.InstallLock02AskTodo3beebsFragment;
import dk.prirevel.danalock.wiz.lock_install_wizard.InstallLock03NameTheLockFragment;

import java.util.ArrayList;
import java.util.List;

public class InstallGuideActivity extends AppCompatActivity {

    ViewPager mViewPager;
    /**
     * Copy of the pager's current page, taken at the start of each click handler and read only
     * inside those handlers.
     */
    private int mViewPagerPosition;
    private RadioGroup mRadioButtons;

    /**
     * Pages in pager order; entries 1 and 3 are cast to the scan and naming fragment types
     * elsewhere, and instantiateItem replaces entries with the instances the pager really holds.
     */
    private List<Fragment> mFragments;

    /**
     * Progress dialog shown while the server check runs; dismissMyDialog needs showDialog to have
     * run first, otherwise this is still null.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_settings_guide);

    	// Built before the adapter is set, because the adapter's getCount and getItem read this
    	// list.
    	mFragments = getSettingsInstallFragmentPages();

        mRadioButtons = (RadioGroup) findViewById(R.id.progressRadios);
        mViewPager = (ViewPager) findViewById(R.id.settingsPager);
        mViewPager.setAdapter(getSettingInstallPagerAdapter(getSupportFragmentManager()));
        // Swipes go through the same previous/next logic as the footer buttons.
        mViewPager.setOnTouchListener(getSwipeListener());
    }

    private List<Fragment> getSettingsInstallFragmentPages() {
        List<Fragment> fragments = new ArrayList<Fragment>();
     
        return getInstallFragments(fragments);
    }

    /**
     * The add order fixes the page positions used everywhere else: 0 explain, 1 scan, 2 ask-to-do,
     * 3 naming.
     */
    private List<Fragment> getInstallFragments(List<Fragment> fragments) {
        fragments.add(new InstallLock00ExplainSetupFragment());
        fragments.add(new InstallLock01ShowLocksAsListFragment());
        fragments.add(new InstallLock02AskTodo3beebsFragment());
        fragments.add(new InstallLock03NameTheLockFragment());
        return fragments;
    }

    /**
     * Fills the product name into the message; OK leaves the wizard, while Cancel only closes the
     * dialog, so the pager stays on whatever page the caller moved to.
     */
    @SuppressLint("StringFormatInvalid")
    private void askUserToResetLockViaAlert(Context c){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(c.getString(R.string.wizard_notInInlcusion_headline));
        builder.setMessage(c.getString(R.string.wizard_notInInclusion_text,BuildFlavor.getProductName()));
        builder.setPositiveButton(c.getString(R.string.dialog_okay),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Leave the install wizard
                finish();
            }
        });

        builder.setNegativeButton(c.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only closes the dialog
            }
        });
        builder.show();
    }

    /**
     * Position 3 is the naming page in the list built by getInstallFragments.
     */
    private void setPagerToNameGivingPage(){
        mViewPager.setCurrentItem(3);
    }

    /**
     * Called by the scan page when the user picks a device. Stores the MAC in WizardKey for later
     * steps, stops the scan and shows the progress dialog until KeyManager reports one of three
     * ownership outcomes.
     */
    public void installThisDude(final InstallLock01ShowLocksAsListFragment.ScannedDevice device) {
        WizardKey.setMac(device.getMac());

        ((InstallLock01ShowLocksAsListFragment)mFragments.get(1)).stopScan();

        showDialog();
        KeyManager.getInstance().checkIfLockIsReadyForInstall(this, device.getMac(), new ServerMacCheckCallback() {
            @Override
            public void onMacOwnedByUser() {
                dismissMyDialog();
                ((InstallLock01ShowLocksAsListFragment)mFragments.get(1)).stopScan();
                PCDebug.d("owned by user, slek: " + device.slekIsSet() + ", " + "incl: " + device.inclusionReady() + ", deprVanilla: " + device.isDeprecatedVanilla() + ", " + "debr: " + device.isDeprecated());
                
                // Pick the next page from the lock's state
                if(device.slekIsSet()){
                    // Branch order matters: a set slek is tested before inclusion readiness, so a
                    // device reporting both lands on the naming page and still gets the reset
                    // alert.
                    setPagerToNameGivingPage();
                    askUserToResetLockViaAlert(InstallGuideActivity.this);
                }else if(device.inclusionReady()){
                    setPagerToNameGivingPage();
                } else if(device.isDeprecated()) {
                    // A deprecated lock goes to naming only if it is the vanilla kind; otherwise
                    // the pager stays put and only the reset alert is shown.
                    if (device.isDeprecatedVanilla()) {
                        setPagerToNameGivingPage();
                    }else{
                        askUserToResetLockViaAlert(InstallGuideActivity.this);
                    }
                }else{
                    // None of the flags above is set, so the wizard moves to page 2 to ask the
                    // user to act on the lock.
                    showAskFor3BeebsView();
                }
                // These page moves are made in code and don't pass through the click handlers, so
                // the footer has to be redrawn here.
                updateFooter();

                // Prefill the name field with the alias of a known key
                PLCIR p = KeyManager.getInstance().getKnownKey(device.getMac(), InstallGuideActivity.this);
                // getKnownKey can return null for a MAC with no stored key, and the field is only
                // found if the naming page's view already exists.
                if(p != null){
                    EditText nameField = (EditText)findViewById(R.id.installLockNameField);
                    if(nameField != null){
                        nameField.setText(p.getAlias());
                    }
                }
            }

            @Override
            public void onMacNotKnownByServer() {
                ((InstallLock01ShowLocksAsListFragment)mFragments.get(1)).stopScan();
                // Same page choice as onMacOwnedByUser, but without prefilling the name field.
                PCDebug.d("owned by no-one, slek: " + device.slekIsSet() + ", " + "incl: " + device.inclusionReady() + ", deprVanilla: " + device.isDeprecatedVanilla() + ", " + "debr: " + device.isDeprecated());
                dismissMyDialog();

                // Pick the next page from the lock's state
                if(device.slekIsSet()){
                    setPagerToNameGivingPage();
                    askUserToResetLockViaAlert(InstallGuideActivity.this);
                }else if(device.inclusionReady()){
                    setPagerToNameGivingPage();
                    PCDebug.d("is inclusion ready " + device.inclusionReady() + " || deprecated vanilla " + device.isDeprecatedVanilla());
                }else if(device.isDeprecated()) {
                    if (device.isDeprecatedVanilla()) {
                        setPagerToNameGivingPage();
                    }else{
                        askUserToResetLockViaAlert(InstallGuideActivity.this);
                    }
                }else{
                    showAskFor3BeebsView();
                }
                updateFooter();
            }

            @Override
            public void onMacOwnedBySomeoneElse() {
                ((InstallLock01ShowLocksAsListFragment)mFragments.get(1)).stopScan();
                dismissMyDialog();

                // The lock belongs to someone else: show the ownership error page and end the wizard
                Intent i = new Intent(InstallGuideActivity.this,InstallErrorFrontPage.class);
                startActivity(i);
                finish();

            }
        });
    }

    private void showAskFor3BeebsView() {
        mViewPager.setCurrentItem(2);
    }

    /**
     * The last argument makes the dialog cancelable, so the back key can close it before the
     * server answers.
     */
    private void showDialog() {
        dialog = ProgressDialog.show(InstallGuideActivity.this, "",
                getString(R.string.wizard_severLoadingPleaseWait), false, true);
    }

    private void dismissMyDialog() {
        dialog.dismiss();
    }


    /**
     * Count and pages come straight from mFragments, so a new page only has to be added in
     * getInstallFragments.
     */
    private FragmentStatePagerAdapter getSettingInstallPagerAdapter(FragmentManager fragMng) {
        return new FragmentStatePagerAdapter(fragMng) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages restored with a recreated activity skip getItem, so the list is kept to
                // the pages the pager really shows.
                mFragments.set(position, (Fragment) super.instantiateItem(container, position));
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }

        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the footer each time the activity comes to the foreground, which also covers the
        // first showing after onCreate.
        updateFooter();
    }

    /**
     * Shows the footer, the previous button and the radios and hides next; in updateFooter,
     * setAndShowRadios runs right after and decides the next button's final state.
     */
    private void hideNextBtn(){
        PCDebug.d("hideNextBtn: "+mViewPager.getCurrentItem());
        findViewById(R.id.installFooter).setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonNextInstallActivity).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageButtonPreviousInstallActivity).setVisibility(View.VISIBLE);
        findViewById(R.id.progressRadiosInstallActivity).setVisibility(View.VISIBLE);
        setRadioButtons();
    }

    /**
     * Also called with a null view from the back key and from a right swipe.
     */
    public void onClickPrevious(View v){
        mViewPagerPosition = mViewPager.getCurrentItem();

        PCDebug.d("currPos: "+mViewPagerPosition);

        // Steps back one page, except that page 3 returns to the scan page: 3 goes to 1, 2 to 1, 1
        // to 0, and 0 finishes the activity.
        if(mViewPagerPosition - 1 >= 0 ){

            // From the naming page go straight back to the scan page, skipping page 2
            if(mViewPagerPosition == 3){
                mViewPager.setCurrentItem(1);
            }else{
                mViewPager.setCurrentItem(mViewPagerPosition - 1);
            }

            updateFooter();
        } else {
            // First page: leave the wizard
            finish();
        }
    }

    public void onClickNext(View v){
        //Do next fragment if possible
        mViewPagerPosition = mViewPager.getCurrentItem();
        // With four pages this holds for positions 0 to 2; from position 3 control goes to the
        // else branch.
        if(mViewPagerPosition + 1 <= mViewPager.getAdapter().getCount() - 1 ){
            // Next does not move on from the scan page: 0 goes to 1, 1 stays at 1, 2 goes to 3.
            // Page 1 is left forward only through installThisDude.
            if(mViewPagerPosition != 1 ){
                PCDebug.d("next: setCurrentItem: "+(mViewPagerPosition + 1)+", getCount: "+mViewPager.getAdapter().getCount());
                mViewPager.setCurrentItem(mViewPagerPosition + 1);
            }else{
                PCDebug.d("next: setCurrentItem: "+(mViewPagerPosition)+", getCount: "+mViewPager.getAdapter().getCount());
                mViewPager.setCurrentItem(mViewPagerPosition);
            }

            updateFooter();
        }else{
            // Last page: let the naming fragment finish, otherwise leave the wizard
            if(mFragments.get(mViewPagerPosition) instanceof InstallLock03NameTheLockFragment){
                PCDebug.d("dude on click next name -> instanceof InstallLock03NameTheLockFragment");
                ((InstallLock03NameTheLockFragment)mFragments.get(mViewPagerPosition)).onClickNext();
            }else{
                finish();
            }
        }
    }

    /**
     * Together with hideNextBtn the net effect is that the next button is hidden only on the scan
     * page (1) and shown on every other page.
     */
    private void setAndShowRadios() {
        PCDebug.d("setAndShowRadios: "+mViewPager.getCurrentItem());

        findViewById(R.id.installFooter).setVisibility(View.VISIBLE);

        if(mViewPager.getCurrentItem() == 1){
            findViewById(R.id.imageButtonNextInstallActivity).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.imageButtonNextInstallActivity).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.imageButtonPreviousInstallActivity).setVisibility(View.VISIBLE);
        setRadioButtons();
    }

    /**
     * Pads the footer group with radio buttons up to getMaxRadioes and checks the one whose index
     * equals the current page.
     */
    private void setRadioButtons() {
        RadioGroup rg =(RadioGroup)findViewById(R.id.progressRadiosInstallActivity);
        rg.setVisibility(View.VISIBLE);
        int maxRadioes = getMaxRadioes();
        // Adds only the missing radios, so repeated calls don't grow the group.
        while(rg.getChildCount() < maxRadioes) {
            PCDebug.d("#child: "+rg.getChildCount()+", max: "+maxRadioes);
            RadioButton rb = new RadioButton(this);
            rb.setButtonDrawable(R.drawable.wizard_radio);
            rb.setAlpha(0.5F);
            rg.addView(rb, rg.getChildCount());
        }
        int pos = mViewPager.getCurrentItem();
        // Radios past the last page are never checked: with 4 pages and 6 radios, indices 4 and 5
        // stay unchecked.
        for(int c = 0; c < rg.getChildCount(); c++){
            PCDebug.d("c: "+c);
            if(c == pos )
                ((RadioButton) rg.getChildAt(c)).setChecked(true);
            else
                ((RadioButton) rg.getChildAt(c)).setChecked(false);
        }
    }

    private int getMaxRadioes() {
        return 6;
    }

    /**
     * The order matters: setAndShowRadios must run after hideNextBtn so that its choice for the
     * next button is the one kept.
     */
    private void updateFooter() {
        hideNextBtn();
        setAndShowRadios();
    }

    @Override
    public void onBackPressed() {
        // Back leaves normally only from the first page; elsewhere it acts like the previous
        // button, so from page 3 it jumps to page 1.
        if(mViewPager.getCurrentItem() == 0){
            super.onBackPressed();
        }else{
            onClickPrevious(null);
        }
    }

    private OnSwipeTouchListener getSwipeListener() {
        // A right swipe on page 0 goes through onClickPrevious and finishes the activity; a left
        // swipe on the last page can trigger the naming fragment's own next step.
        return new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                PCDebug.d("swipRight");
                onClickPrevious(null);
            }

            @Override
            public void onSwipeLeft() {
                PCDebug.d("swipLeft");
                onClickNext(null);
            }
        };
    }

    /**
     * Opens the mounting video URL from a string resource in whatever app handles ACTION_VIEW,
     * then sets the slide animation for the transition.
     */
    public void OnClickOpenMountingGuide(View view) {
        String url = getResources().getString(R.string.mounting_video_all3);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
    }
}
