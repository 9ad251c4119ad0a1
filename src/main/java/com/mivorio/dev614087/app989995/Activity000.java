/*
 * Builds the start screen as a plain list: each title resource is turned into text and shown in a
 * ListView, and a tap starts the activity at the same index in SCREENS. The other overrides tell
 * MivorioActivity how to treat this screen: it is not a detail screen, has no reachable parent,
 * has a toolbar, uses no custom window color, and reports its title with the type "Menu" to
 * analytics.
 */
package com.mivorio.dev614087.app989995;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its screens by their titles and opens the one tapped. Every screen's
 * parent (R.array.activity_000_classes).
 */
public class Activity000 extends MivorioActivity {
    /**
     * SCREENS and TITLES are parallel arrays. The row at position i shows TITLES[i] and opens
     * SCREENS[i], so both need the same length and order; otherwise a tap opens the wrong screen
     * or throws ArrayIndexOutOfBoundsException.
     */
    static final Class<?>[] SCREENS = { Website747455.class, Audio547612.class, Audio547614.class, Audio547615.class, Audio547621.class, Audio547623.class, Audio547624.class, Audio547627.class, Audio547632.class, Audio547650.class, Audio547678.class, Audio547745.class };
    static final int[] TITLES = { R.string.Website747455_activity_title, R.string.Audio547612_activity_title, R.string.Audio547614_activity_title, R.string.Audio547615_activity_title, R.string.Audio547621_activity_title, R.string.Audio547623_activity_title, R.string.Audio547624_activity_title, R.string.Audio547627_activity_title, R.string.Audio547632_activity_title, R.string.Audio547650_activity_title, R.string.Audio547678_activity_title, R.string.Audio547745_activity_title };

    @Override
    protected void setContentView() {
        // The titles are resolved once, when the view is built, so the list shows the strings of
        // the locale active at that time.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the adapter row, which is also the index into TITLES; for example,
                // the second row (position 1) opens Audio547612.
                startActivity(new Intent(Activity000.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Returns false, so this screen offers no parent to go back to.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_000_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Menu";
    }
}
