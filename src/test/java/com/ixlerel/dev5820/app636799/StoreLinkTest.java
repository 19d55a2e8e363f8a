package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The store entry of the home, in each store the build may be made for. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    @After
    public void resetStore() {
        MarketLauncher.amazonMarket = false;
        MarketLauncher.alternativeMarketLink = "";
    }

    /** Taps the home's store entry and returns the link it opened, or null. */
    private String tapStoreEntry() {
        ListView list = (ListView) home.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(15, null, list), 15, 15);
        return openedLink();
    }

    private String openedLink() {
        Intent started = shadowOf(home).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    /** Only a browser is installed: store apps' links find no activity. */
    private void onlyABrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Runs the store link with a sublink of another build, e.g. one that names a developer. */
    private void runWithSublink(final String sublink) {
        final Resources base = home.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1584819425_a1693ae2f2_sublink ? sublink : super.getString(id);
            }
        };
        new Googleplay_1584819425_a1693ae2f2().runIntent(new ContextWrapper(home) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(home.getApplicationContext()) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        });
    }

    @Test
    public void googlePlayFallsBackToItsWebStore() {
        onlyABrowser();
        assertEquals("http://play.google.com/store/apps/details?id=com.ixlerel.dev5820.app636799", tapStoreEntry());
    }

    @Test
    public void amazonOpensItsAppStoreOrItsWebStore() {
        MarketLauncher.amazonMarket = true;
        assertEquals("amzn://apps/com.ixlerel.dev5820.app636799", tapStoreEntry());
        onlyABrowser();
        assertEquals("http://www.amazon.com/gp/mas/dl/com.ixlerel.dev5820.app636799", tapStoreEntry());
    }

    @Test
    public void amazonWithoutAPackageOnlyToasts() {
        MarketLauncher.amazonMarket = true;
        runWithSublink("developer?id=Ixlerel");
        assertNull(openedLink());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternativeStoreOpensItsLinkOrNothing() {
        MarketLauncher.alternativeMarketLink = "http://store.example/app/";
        assertEquals("http://store.example/app/com.ixlerel.dev5820.app636799", tapStoreEntry());
        runWithSublink("developer?id=Ixlerel");
        assertNull(openedLink());
        assertNull(ShadowToast.getLatestToast());
    }
}
