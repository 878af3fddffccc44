/*
 * Runs a paged setup wizard: subclasses fill fragmentObjects in onCreate, and the first onResume
 * builds a ViewPager whose adapter turns each WizardFragment template into a cached page fragment.
 * Next, a left swipe and the fragments' callback move forward, while Previous, a right swipe and
 * the back key move back; either direction jumps one page further when the target page asks to be
 * skipped. When a lock key is loaded, each page is also told its step within a larger run of
 * wizards, derived from the key's permissions and the lock's capabilities.
 */
package dk.prirevel.danalock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;

import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.OnSwipeTouchListener;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.DirectionAndDegrees100SettingsWizardActivity;

public class LockInstallWizardActivity extends ActionBarActivity implements WizardFragment.ToNextWizardPage {    


    /**
     * Page templates, one per pager position; the adapter reads their count here, so this must be
     * filled before the first onResume, and a subclass declaring its own field of this name must
     * still assign this one.
     */
    public WizardFragment[] fragmentObjects = {};


    protected ViewPager mViewPager;
    protected SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Cached page fragments by position, filled by getItem and instantiateItem; navigation reads
     * them to hand Next to the current page and to ask pages whether to be skipped.
     */
    private Fragment[] fragments;
    private int superWizardPosition = 2; // skip the 2 lock setup pages per default
    private int superWizardCount    = 2; // skip the 2 lock setup pages per default

    @Override
    protected void onResume() {
        super.onResume();
        // Built only once, on the first resume, after subclass onCreate has filled
        // fragmentObjects; the cache array is sized from it at that moment.
        if (mViewPager == null) {
            if (mSectionsPagerAdapter == null) {
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

                mViewPager = (ViewPager)findViewById(R.id.pager);
                mViewPager.setAdapter(mSectionsPagerAdapter);
                // Swipes only act when the matching button is visible, so a page that hides Next
                // or Previous cannot be left by swiping either.
                mViewPager.setOnTouchListener(new OnSwipeTouchListener(LockInstallWizardActivity.this) {

                    @Override
                    public void onSwipeRight() {
                        PCDebug.d("swipe Right");
                        View btnPrev = findViewById(R.id.imageButtonPrevious);
                        if(btnPrev.isShown()){
                            onClickPrevious(null);
                        }
                    }

                    @Override
                    public void onSwipeLeft() {
                        PCDebug.d("swipe Left");
                        View btnNext = findViewById(R.id.imageButtonNext);
                        if(btnNext.isShown()){
                            onClickNext(null);
                        }
                    }
                });

                // Fixed step of this wizard within the larger run: 0 for direction and degrees, 1
                // for auto-unlock, the default 2 for others.
                if(this.getClass().equals(DirectionAndDegrees100SettingsWizardActivity.class)){
                    superWizardPosition = 0;
                }else if(this.getClass().equals(AutounlockWizardActivity.class)){
                    superWizardPosition = 1;
                }
                PLCIR plcir = WizardKey.getPlcir();
                if(plcir == null) {
                    PCDebug.e("wizardKey.plcir is Not null, what does it mean?");
                } else {
                    PCDebug.d("wizardKey.plcir is Not null");
                    // bit 4 of the permissions allows changing the lock settings
                    if((plcir.getPermissions() & 4) == 4) {
                        // With the settings permission the run has 4 steps, plus one for the
                        // auto-lock timer and one when the lock allows turn-and-go; for example a
                        // lock whose MCU is not old gives 4 + 1 + 1 = 6.
                        superWizardCount = 4;
                        if(LockSettingsWizardActivity.canAutoLockTimer(plcir)){
                            superWizardCount++;
                        }
                        if(LockSettingsWizardActivity.canTurnAndGo(plcir)) {
                            superWizardCount++;
                        }
                    } else {
                        superWizardCount = 1;
                        superWizardPosition = 0;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_install_wizard_activity_view_pager);

    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new Fragment[getCount()];
        }

        @Override
        public Fragment getItem(final int position) {
            if(fragments[position]!=null)
                return fragments[position];

            Fragment f;
            WizardFragment wf = fragmentObjects[position];
            if(WizardKey.getPlcir()==null){
                f = wf.newFragmentInstance(position,getCount());
                if(!(LockInstallWizardActivity.this.getClass().equals(AutounlockWizardActivity.class)) ){
                    PCDebug.i("most propably lock install wizard ");
                }
            }else if(WizardKey.getPlcir().getDesignid() == 11){
                f = wf.newFragmentInstance(position, 2);
            }else if((WizardKey.getPlcir().getPermissions() & 4) == 4) {
                // In the settings wizard pages follow the 2 lock setup steps, so with 4 pages and
                // a count of 6 they show steps 2 to 5; other wizards show every page at their one
                // fixed step.
                if(LockInstallWizardActivity.this.getClass().equals(LockSettingsWizardActivity.class) ) {
                    f = wf.newFragmentInstance(position+2, superWizardCount);
                    PCDebug.i("fragment-position(1+pos): " + (position+2));
                }else
                    f = wf.newFragmentInstance(superWizardPosition, superWizardCount);
            }else {
                PCDebug.d("arrived at not new lock, class: "+LockInstallWizardActivity.this.getClass());
                f = wf.newFragmentInstance(position, getCount());
            }
            fragments[position] = f;
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // pages restored after a rotation come back without getItem
            fragments[position] = (Fragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragmentObjects.length;
        }

        @Override
        public int getItemPosition(Object object) {
              if(object instanceof WizardFragment){
                  ((WizardFragment)object).updateView();
              }
            return super.getItemPosition(object);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the row's space, so the footer layout does not shift; pages
     * without the footer are left alone.
     */
    public static void hideRadioes(View v){
        View foot = (v.findViewById(R.id.footer02));
        if(foot!=null)
            foot.findViewById(R.id.progressRadios).setVisibility(View.INVISIBLE);
    }

    // generic onClicks
    @Override
    public void onBackPressed(){
        moveToPrevious();
    }
    public void onClickPrevious(View v) {
        PCDebug.d("onclick Previous");
        moveToPrevious();
    }
    public void onClickNext(View v){
        PCDebug.d("onclick Next");
        // The current page decides whether to advance; it gets this activity as its
        // ToNextWizardPage and may move on through moveToNextCallback.
        WizardFragment w = (WizardFragment)fragments[mViewPager.getCurrentItem()];
        w.onClickNext(this);
    }
    private void moveToPrevious(){
        PCDebug.d("moveToPrevious()");
        // On the first page the system back handling runs, closing the wizard with a slide-out
        // animation.
        if(mViewPager.getCurrentItem()==0){
            super.onBackPressed();
            overridePendingTransition (R.anim.push_right_out,0);

        }else{
            int i_now = mViewPager.getCurrentItem()-1;
            // Pages must implement RadioMover; from page 3 with page 2 asking to be skipped the
            // pager lands on page 1. Only one page is skipped per move.
            if( ((RadioMover)fragments[i_now]).shouldSkipThisFragment() ) {
                mViewPager.setCurrentItem(i_now-1);
            } else
                mViewPager.setCurrentItem(i_now);
        }
    }

    @Override
    public void moveToNextCallback() {
        moveToNext();
    }
    private void moveToNext(){
        int i_now = mViewPager.getCurrentItem()+1;
        PCDebug.d("moveToNext: "+i_now);
        // Acts only while the next index exists in the cache array, so on the last page nothing
        // moves.
        if(mViewPager.getCurrentItem() < mSectionsPagerAdapter.getCount() && i_now < fragments.length) {
            // For example from page 1 with page 2 skipped the pager goes to page 3.
            if( ((RadioMover)fragments[i_now]).shouldSkipThisFragment() ) {
                mViewPager.setCurrentItem(i_now + 1);
            } else
                mViewPager.setCurrentItem(i_now);
        }
        // The auto-unlock wizard refreshes whichever page it ends on.
        if(this instanceof AutounlockWizardActivity)
            ((WizardFragment)fragments[mViewPager.getCurrentItem()]).updateView();
    }


}
