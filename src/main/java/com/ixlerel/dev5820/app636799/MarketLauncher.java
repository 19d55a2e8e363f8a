package com.ixlerel.dev5820.app636799;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. The store this build is published in is set by the build: Google Play unless
 * amazonMarket is set or an alternative store's link is given.
 */
public class MarketLauncher {
    static boolean amazonMarket = false;
    /** Link of an alternative store, followed by the package name; empty for none. */
    static String alternativeMarketLink = "";

    public static boolean isAmazonMarket() {
        return amazonMarket;
    }

    public static boolean isAlternativeMarket() {
        return alternativeMarketLink.length() > 0;
    }

    /**
     * The package named by a details sublink such as details?id=com.example.app, or "" when it
     * names none (a developer?id= or dev?id= sublink names a developer, not a package).
     */
    public static String extractPackageName(String sublink) {
        String query = sublink.startsWith("details?") ? Uri.parse("http://store/" + sublink).getQueryParameter("id") : null;
        return query == null ? "" : query;
    }

    /** The alternative store's link to the sublink's package, or "" when it names none. */
    public static String getAlternativeMarketLink(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        return packageName.length() > 0 ? alternativeMarketLink + packageName : "";
    }

    /** Opens the link, or the fallback address when no app takes the link. */
    public static void openLink(Context context, String link, String fallbackLink) {
        try {
            startView(context, link);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, fallbackLink);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
