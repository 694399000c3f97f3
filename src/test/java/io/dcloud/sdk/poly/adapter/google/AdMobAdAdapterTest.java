/*
 * Exercises AdMobAdAdapter against the stub AdMob SDK under Robolectric. A slot's type picks the
 * loader, and each loader then gets listeners, init and load, with every callback recorded as a
 * string in events. The stub answers loads and shows through posts to the main looper, so
 * TestHost.settle is called after each load and show before events are checked. An empty ad unit
 * id makes the stub's load fail, which the tests use both for load errors and for shows with no
 * loaded ad.
 */
package io.dcloud.sdk.poly.adapter.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.syrerix.uniplugin.TestHost;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.interfaces.AOLLoader;
import io.dcloud.sdk.core.module.DCBaseAOL;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.poly.adapter.google.template.TemplateView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdMobAdAdapter adapter = new AdMobAdAdapter();
    /**
     * Shared by the load listener and the show callbacks in arrival order; load leaves its load
     * events here, and shown clears them first.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Ads handed to onLoaded; only the feed test reads them.
     */
    private final List<DCBaseAOL> loaded = new ArrayList<>();

    /** The ad layer's part: getAd, its listeners, init and load. */
    private DCBaseAOLLoader load(int type, String adUnitId) {
        // The slot's third and fourth values reach the rewarded ad's verification options as user
        // id and custom data.
        DCBaseAOLLoader loader = adapter.getAd(activity, new DCloudAOLSlot(type, adUnitId, "user-1", "extra-1"));
        loader.setVideoAdCallback(new AOLLoader.RewVAOLInteractionListener() {
            public void onReward(JSONObject reward) { events.add("reward " + reward); }
            public void onClick() { events.add("click"); }
            public void onClose() { events.add("close"); }
            public void onShow() { events.add("show"); }
            public void onShowError(int code, String message) { events.add("showError " + code); }
        });
        loader.setLoadListener(new AOLLoader.LoadListener() {
            public void onLoaded(List<DCBaseAOL> ads) {
                events.add("loaded");
                if (ads != null) loaded.addAll(ads);
            }

            public void onError(int code, String message) { events.add("loadFail " + code + " " + message); }
        });
        loader.init("", "");
        loader.load();
        TestHost.settle();
        return loader;
    }

    /**
     * Returns the live events list rather than a copy, so each assertion must read it before the
     * next show clears it.
     */
    private List<String> shown(Runnable show) {
        events.clear();
        show.run();
        TestHost.settle();
        return events;
    }

    @Test
    public void slotTypesMapToTheirLoaders() {
        assertTrue(adapter.getAd(activity, new DCloudAOLSlot(1, "a", "", "")) instanceof AdMobSplashAd);
        assertTrue(adapter.getAd(activity, new DCloudAOLSlot(4, "a", "", "")) instanceof AdMobFeedAdLoader);
        assertTrue(adapter.getAd(activity, new DCloudAOLSlot(9, "a", "", "")) instanceof AdMobRewardAd);
        assertTrue(adapter.getAd(activity, new DCloudAOLSlot(15, "a", "", "")) instanceof AdMobFullScreenAd);
        // Type 2 has no AdMob loader and gets null.
        assertNull(adapter.getAd(activity, new DCloudAOLSlot(2, "a", "", "")));
    }

    @Test
    public void splashLoadsShowsAndStaysValidForFourHours() {
        AdMobSplashAd splash = (AdMobSplashAd) load(1, "splash");
        assertEquals(List.of("loaded"), events);
        assertTrue(splash.isValid());

        // Ages the load by 3h59m, which is still valid; one more minute makes it 4h old and
        // invalid, and the step after that undoes the minute so the shows below use a valid ad.
        splash.loadTime -= 4 * 60 * 60 * 1000 - 60 * 1000;
        assertTrue(splash.isValid());
        splash.loadTime -= 60 * 1000;
        assertFalse(splash.isValid());
        splash.loadTime += 60 * 1000;

        // With no activity the show gives only showError -5014.
        assertEquals(List.of("showError -5014"), shown(() -> splash.show(null)));
        // The stub also posts an impression between showing and dismissal, but no event for it
        // appears here.
        assertEquals(List.of("show", "close"), shown(() -> splash.showIn(new FrameLayout(activity))));
    }

    @Test
    public void showBeforeALoadIsMinus5008() {
        for (int type : new int[]{1, 9, 15}) {
            DCBaseAOLLoader loader = load(type, "");
            // Each load failed on the empty unit id, so the show finds no ad and reports -5008.
            assertEquals(List.of("showError -5008"), shown(() -> loader.show(activity)));
        }
    }

    @Test
    public void failedLoadGivesAdMobsCodeAndMessage() {
        load(15, "");
        // The stub's error code 1 and its message arrive at onError unchanged.
        assertEquals(List.of("loadFail 1 Invalid ad unit ID"), events);
    }

    @Test
    public void feedRendersATemplateViewThatCanBeShownOnce() {
        // The stub builds a native ad with headline "Ad feed" and body "Native ad for unit feed".
        load(4, "feed");
        assertEquals(1, loaded.size());
        AdMobFeedAdEntry entry = (AdMobFeedAdEntry) loaded.get(0);
        List<String> feed = new ArrayList<>();
        entry.setFeedAdCallback(new AOLLoader.FeedAOLInteractionListener() {
            public void onClicked() { feed.add("clicked"); }
            public void onClosed(String reason) { feed.add("closed"); }
            public void onShow() { feed.add("show"); }
            public void onShowError() { feed.add("showError"); }
            public void onRenderFail() { feed.add("renderFail"); }
            public void onRenderSuccess() { feed.add("renderSuccess"); }
        });

        entry.render();
        TestHost.settle();

        View view = entry.getExpressAdView(activity);
        assertSame(entry.mTemplateView, view);
        // The template shows the headline and the body joined by a newline.
        assertEquals("Ad feed\nNative ad for unit feed", ((TemplateView) view).getText().toString());
        new FrameLayout(activity).addView(view);
        // Once the view has a parent, asking for it again gives null and reports showError.
        assertNull(entry.getExpressAdView(activity));
        assertEquals(List.of("renderSuccess", "showError"), feed);

        // With neither the native ad nor the template view, render reports renderFail as the third
        // event.
        entry.mNativeAd = null;
        entry.mTemplateView = null;
        entry.render();
        assertEquals("renderFail", feed.get(2));
    }

    @Test
    public void rewardedCarriesTheSlotsVerificationDataAndRewards() {
        AdMobRewardAd rewarded = (AdMobRewardAd) load(9, "rewarded");
        assertEquals("user-1", rewarded.rewardedAd.getServerSideVerificationOptions().getUserId());
        assertEquals("extra-1", rewarded.rewardedAd.getServerSideVerificationOptions().getCustomData());

        // The stub earns one reward per show, which the adapter passes on as {"provider":"global"}
        // between show and close.
        assertEquals(List.of("show", "reward {\"provider\":\"global\"}", "close"), shown(() -> rewarded.show(activity)));
        assertEquals(List.of("showError -5014"), shown(() -> rewarded.show(null)));
    }

    @Test
    public void interstitialLoadsAndShows() {
        DCBaseAOLLoader interstitial = load(15, "interstitial");
        assertEquals(List.of("loaded"), events);

        // A show passes through the stub's content callback as show then close, and a null
        // activity gives -5014.
        assertEquals(List.of("show", "close"), shown(() -> interstitial.show(activity)));
        assertEquals(List.of("showError -5014"), shown(() -> interstitial.show(null)));
    }
}
