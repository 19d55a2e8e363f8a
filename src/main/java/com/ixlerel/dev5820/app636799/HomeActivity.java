/*
 * Shows a list of titles from one resource array and, when a row is tapped, opens the entry at the
 * same position in a parallel array of class names. Each entry is started as an activity in this
 * package, except Googleplay_1584819425_a1693ae2f2, on whose new instance runIntent is called.
 */
package com.ixlerel.dev5820.app636799;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home, entry 000: lists the audio screens and the store link by title and opens the one chosen.
 */
public class HomeActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        // The tapped row's position indexes this array, so it must be as long as the titles array
        // and in the same order.
        final String[] entries = getResources().getStringArray(R.array.activity_000_entries);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(entries[position]);
            }
        });
    }

    void open(String className) {
        // This entry is matched by its full class name, so it must appear in the entries array
        // exactly as getName() returns it.
        if (className.equals(Googleplay_1584819425_a1693ae2f2.class.getName())) {
            new Googleplay_1584819425_a1693ae2f2().runIntent(this);
            return;
        }
        startActivity(new Intent().setClassName(this, className));
    }
}
