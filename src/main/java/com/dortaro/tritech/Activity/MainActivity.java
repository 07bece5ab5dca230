/*
 * Builds the three-tab start screen. A ViewPager serves the Inbox, Admins and Groups fragments,
 * which are created once in onCreate, and a TabLayout takes its tab titles from the pager. The
 * toolbar menu sends search text to the Inbox fragment and opens the profile and articles screens.
 * A local broadcast receiver asks the Inbox to refresh when a "kNotifications" broadcast carries
 * flag 2. It is registered only between onResume and onPause.
 */
package com.dortaro.tritech.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dortaro.tritech.R;

/**
 * The start screen: the Inbox, Admins and Groups tabs, with search, profile and articles in the
 * toolbar. Opened from a group notification or the articles screen ("chatjenis" "notif2" or
 * "forum") it shows the Groups tab.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The fragments are kept in fields so the menu and the receiver can call them directly; the
     * pager's adapter serves these same objects instead of creating new ones.
     */
    Inbox inbox;
    Admins admins;
    Groups groups;
    ViewPager viewPager;
    BroadcastReceiver bcr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        inbox = Inbox.newInstance();
        admins = Admins.newInstance();
        groups = Groups.newInstance();
        // Index order matters: position 2 is the Groups tab that the notification check below
        // selects, and titles must stay in the same order as tabs.
        final Fragment[] tabs = {inbox, admins, groups};
        final String[] titles = {"Inbox", "Admins", "Groups"};

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // All three tabs are created at start: DetailChatAdminActivity reaches the Groups list
        // through its statics.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        String chatjenis = getIntent().getStringExtra("chatjenis");
        // The literal is on the left so a missing extra (null) does not throw; in that case the
        // first tab, Inbox, stays selected.
        if ("forum".equals(chatjenis) || "notif2".equals(chatjenis)) {
            viewPager.setCurrentItem(2);
        }

        bcr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing flag reads as -1, so only broadcasts that carry flag 2 trigger a
                // refresh; any other value is ignored.
                if (intent.getIntExtra("flag", -1) == 2) {
                    inbox.RefreshNotif();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The Inbox fragment receives the query text whichever tab is showing.
        searchView.setOnQueryTextListener(inbox);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile) {
            startActivity(new Intent(this, ViewProfile.class));
            return true;
        } else if (item.getItemId() == R.id.action_articles) {
            startActivity(new Intent(this, ListArtikelActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairing this with the unregister in onPause keeps the receiver active only while the
        // screen is in front; broadcasts sent while paused never reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(bcr, new IntentFilter("kNotifications"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bcr);
        super.onPause();
    }
}
