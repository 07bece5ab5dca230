/*
 * Checks MainActivity's tabs and toolbar menu, and that the "chatjenis" extra chooses which page
 * the pager starts on.
 */
package com.dortaro.tritech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.dortaro.tritech.Activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithThreeTabsAndMenu() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // There are three tabs in fixed order and the pager starts on the first (Inbox). The
        // toolbar carries a search action view plus profile and articles items.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Inbox", tabs.getTabAt(0).getText());
        assertEquals("Admins", tabs.getTabAt(1).getText());
        assertEquals("Groups", tabs.getTabAt(2).getText());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search).getActionView());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_profile));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_articles));
    }

    @Test
    public void forumExtraOpensGroupsTab() throws Exception {
        // "forum" in "chatjenis" starts the pager on index 2, the Groups tab.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("chatjenis", "forum");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
