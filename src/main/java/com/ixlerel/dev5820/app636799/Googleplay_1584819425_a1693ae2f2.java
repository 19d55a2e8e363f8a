/*
 * Reads a store sublink from resources and opens it through MarketLauncher with an app link and a
 * web fallback. Amazon and alternative-market checks are tried first, then the Play store. Each
 * link opened is logged under "Market".
 */
package com.ixlerel.dev5820.app636799;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1584819425_a1693ae2f2 {
    public void runIntent(Context activityContext) {
        Context appContext = activityContext.getApplicationContext();
        Resources r = appContext.getResources();
        String sublink = r.getString(R.string.Googleplay_1584819425_a1693ae2f2_sublink);

        if (MarketLauncher.isAmazonMarket()) {
            String package_name = MarketLauncher.extractPackageName(sublink);
            // An empty package name leaves nothing to open, so only a toast is shown and nothing
            // is logged.
            if (package_name.length() > 0) {
                String link_amazon = "amzn://apps/" + package_name;
                String link_amazon_http = "http://www.amazon.com/gp/mas/dl/" + package_name;
                MarketLauncher.openLink(activityContext, link_amazon, link_amazon_http);
                Analytics.logEvent("Market", link_amazon, null);
            } else {
                Toast.makeText(activityContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLauncher.isAlternativeMarket()) {
            String result = MarketLauncher.getAlternativeMarketLink(activityContext, sublink);
            // A null or empty result opens nothing and, unlike the Amazon branch, shows no toast.
            if (result != null && !result.equals("")) {
                MarketLauncher.openLink(activityContext, result, result);
                Analytics.logEvent("Market", result, null);
            }
        }
        else {
            String link_google_app = "market://" + sublink;
            String link_google_http = "http://play.google.com/store";

            // Both "details?" and "developer?" sublinks add "/apps" to the web base, and other
            // prefixes keep the bare store path.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                link_google_http = link_google_http + "/apps";
            } else if (sublink.startsWith("dev?")) {
                link_google_http = "https://play.google.com/store/apps";
            }

            // For example, the sublink "details?id=x" gives a web fallback ending in
            // "/store/apps/details?id=x".
            link_google_http = link_google_http + "/" + sublink;

            MarketLauncher.openLink(activityContext, link_google_app, link_google_http);
            Analytics.logEvent("Market", link_google_app, null);
        }
    }
}
