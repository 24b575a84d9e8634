/*
 * Hosts the home screen: a two-page ViewPager with a tab bar, plus a FrameLayout that takes the
 * pager's place when replaceFragment pushes a detail fragment onto the back stack. Showing the
 * container hides the pager. Leaving it by tab selection, back, reloadRemote or
 * backFromChairManagement hides the container again and pops the whole back stack. Because the
 * adapter reports every page as POSITION_NONE, notifyDataSetChanged rebuilds both pages, and
 * setupTabIcons then has to run again to restore icons and titles. Chair rename notifications
 * arrive through onChairNameChanged and are passed on to whichever ViewEvents was registered.
 */
package com.drarorex.himolla.gui.homemenu;

import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.chair_rename.ChairRenameFragment;
import com.drarorex.himolla.gui.homemenu.remote.RemoteDeviceFragment;
import com.drarorex.himolla.gui.homemenu.settings.SettingsFragment;
import com.drarorex.himolla.model.SharedPreference;

import java.util.Objects;

public class HomeActivity extends AppCompatActivity implements View.OnKeyListener, ChairRenameFragment.ViewEvents {

    private TabLayout tabLayout;
    private ViewPager pager;
    private PagerAdapter adapter;
    /**
     * Indexed by tab position, so it needs one entry for each page the adapter reports.
     */
    private int[] tabIcons = {
            R.drawable.icon_remote,
            R.drawable.icon_settings
    };

    private String[] tabTitlesMain;
    private FrameLayout container;
    private Vibrator vibrator;
    /**
     * Static, so every instance shares it and other classes can reach it without an activity
     * reference.
     */
    public static BluetoothGatt bluetoothGatt;
    /**
     * Set through setViewEvents; onChairNameChanged dereferences it, so it must be registered
     * before a rename completes.
     */
    private ViewEvents viewEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_menu);

        tabTitlesMain = new String[]{getString(R.string.remote), getString(R.string.settings_title)};
        pager = findViewById(R.id.pager);
        // A limit of 2 keeps both pages alive when switching tabs, instead of destroying the page
        // out of view.
        pager.setOffscreenPageLimit(2);
        tabLayout = findViewById(R.id.tab_layout);
        container = findViewById(R.id.frame_layout);
        adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        setupTabIcons();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The bundle becomes the fragment's arguments only when it is not null. Each call adds one
     * back stack entry, and onBackPressed counts these entries to choose between popping one
     * screen and returning to the pager.
     */
    public void replaceFragment(Fragment fragment, Bundle savedInstanceState) {
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState != null) {
            fragment.setArguments(savedInstanceState);
        }
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setupTabIcons() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (tabLayout.getTabAt(i) != null) {
                Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(tabIcons[i]);
            }
            // Reaches into the TabLayout's own child views, assuming child 0 holds one
            // LinearLayout per tab whose second child is the title TextView, and turns off
            // all-caps on each title.
            TextView textView = (TextView)((LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1);
            textView.setAllCaps(false);
        }
        // This runs again whenever the pages are rebuilt; the listener is replaced, not added again.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (container.getVisibility() == View.VISIBLE) {
                    pager.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    // Switching tabs while a detail screen is open discards the whole detail stack
                    // instead of keeping it for later.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                // Reselecting the already-selected tab also closes an open detail screen, so the
                // tab bar always leads back to the pager.
                if (container.getVisibility() == View.VISIBLE) {
                    pager.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });
    }

    public boolean isVibrationOn() {
        return SharedPreference.getInstance().getVibrationState(getApplicationContext());
    }

    public void vibrate() {
        if (!isVibrationOn()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches vibrate for 500 ms; the VibrationEffect form is used from API 26 on,
            // and the plain duration call below that.
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    @Override
    public void onBackPressed() {
        // With two or more entries, only the top detail screen is popped and the container stays
        // shown. With exactly one entry, the container is closed and the pager pages are rebuilt.
        // With an empty back stack the press does nothing, so the activity is not finished here.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.play_panel_close_background);
        } else if (getSupportFragmentManager().getBackStackEntryCount() != 0 && container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            adapter.notifyDataSetChanged();
            setupTabIcons();
        }
    }

    public void reloadRemote() {
        // The flag is set whether or not the container is currently shown.
        RemoteDeviceFragment.isReloading = true;
        if (container.getVisibility() != View.GONE) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            container.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            // Jumps to the remote page, position 0, before the pages are rebuilt.
            pager.setCurrentItem(0);
            adapter.notifyDataSetChanged();
            setupTabIcons();
        }
    }

    public void backFromChairManagement() {
        // Same steps as reloadRemote, except that visibility is switched before the back stack is
        // popped.
        RemoteDeviceFragment.isReloading = true;
        if (container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            pager.setCurrentItem(0);
            adapter.notifyDataSetChanged();
            setupTabIcons();
        }
    }

    public void dismissKeyboardHome(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only while an input method is taking text; otherwise focus stays on
        // the view.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Back and Enter are consumed on key down only; their key-up events and all other keys
        // return false and get default handling.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    dismissKeyboardHome(view);
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    dismissKeyboardHome(view);
                    return true;
            }
        }
        return false;
    }

    public interface ViewEvents {
        void refreshRemoteFragment();
    }

    public void setViewEvents(ViewEvents viewEvents) {
        this.viewEvents = viewEvents;
    }

    @Override
    public void onChairNameChanged() {
        viewEvents.refreshRemoteFragment();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter  {

        private ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position indexes tabTitlesMain directly, so it must stay below getCount.
            return tabTitlesMain[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RemoteDeviceFragment();
                case 1:
                    return new SettingsFragment();
                default:
                    // Any unexpected position falls back to a new remote page.
                    return new RemoteDeviceFragment();
            }
        }

        @Override
        public int getCount() {
            return tabTitlesMain.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate both pages,
            // which is how reloadRemote and the back path refresh them.
            return POSITION_NONE;
        }
    }
}
