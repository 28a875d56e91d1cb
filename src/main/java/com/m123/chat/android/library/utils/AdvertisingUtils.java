/*
 * Shows ads in two ways: mediated banner and MREC views built from ad unit ids looked up under the
 * METADATA_ keys, and in-house partner image ads picked at random from string resources and drawn
 * from bundled assets. Each method that creates or shows an ad first asks isAdViewVisible, so a
 * VIP user holding either listed subscription gets no new ads. requestBannerAd builds, attaches
 * and loads a banner and also fills the chat and profile partner images. requestMRECAd only builds
 * and loads an MREC view, which addMRECView later moves into a container. enableBannerAutoRefresh
 * and destroyAds act on the views those calls return.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

import timber.log.Timber;

/**
 * Static helpers only; the two listener fields below are shared by every ad view this class
 * creates.
 */
public class AdvertisingUtils {
    //MAX Ads
    public static final int AD_BANNER = 1;
    /**
     * Ad type codes are consecutive (banner 1, MREC 2, native 3), and loadPartnersImageView picks
     * its resource lists by these values.
     */
    public static final int AD_MREC = AD_BANNER + 1; // W 300xH250
    public static final int AD_NATIVE = AD_MREC + 1;

    /**
     * Keys passed to AndroidUtils.getMetaDataValue; of these, this class itself reads only the
     * banner and MREC ad unit keys.
     */
    public static final String METADATA_APPLOVIN_SDK = "applovin.sdk.key";
    public static final String METADATA_BANNER_AD_UNIT_ID = "alm_banner_adUnitId";
    public static final String METADATA_MREC_AD_UNIT_ID = "alm_mrec_adUnitId";
    @SuppressWarnings("unused")
    public static final String METADATA_INTER_AD_UNIT_ID = "alm_inter_adUnitId";
    @SuppressWarnings("unused")
    public static final String METADATA_REWARD_AD_UNIT_ID = "alm_reward_adUnitId";
    @SuppressWarnings("unused")
    public static final String METADATA_NATIVE_AD_UNIT_ID = "alm_native_adUnitId";

    /**
     * Resolves each resource id to its string and appends it, stopping at the first empty string
     * in each array, so trailing slots can be left blank to shorten the rotation. The two arrays
     * are scanned independently: with images {a, b, ""} and URLs {x, y, z}, images gets a, b and
     * URLs gets x, y, z, and the index picked later over the images list pairs a with x and b with
     * y.
     */
    private static void addAdResources(ArrayList<String> images, int[] resImg, ArrayList<String> advUrls, int[] resUrl) {
        for (int iResImg : resImg) {
            final String img = ChatApplication.getInstance().getString(iResImg);
            if (TextUtils.isEmpty(img)) {
                break;
            } else {
                images.add(img);
            }
        }
        for (int iResUrl : resUrl) {
            final String adUrl = ChatApplication.getInstance().getString(iResUrl);
            if (TextUtils.isEmpty(adUrl)) {
                break;
            } else {
                advUrls.add(adUrl);
            }
        }
    }

    /**
     * Same as addImageAndTeaserAd with no teaser view; returns true only if the image view ended
     * up visible.
     */
    static public boolean addImageAd(final int adType, final Manager manager, String range, final ImageView imgAdView) {
        return addImageAndTeaserAd(adType, manager, range, imgAdView, null);
    }

    /**
     * Hides the image first so every early exit (ads off, no user, nothing configured) leaves it
     * hidden, then reads the result back from that visibility. An asset that fails to open still
     * leaves the view visible, with the error only printed.
     */
    static public boolean addImageAndTeaserAd(final int adType, final Manager manager, String range, final ImageView imgAdView, final TextView adTeaser){
        imgAdView.setVisibility(View.GONE);
        if (isAdViewVisible()) {
            final String[] result = loadPartnersImageView(adType, range, manager);
            // Null means no partner ad applies; a three-element result holds asset path, teaser
            // text (possibly null) and target URL.
            if (result != null && result.length == 3) {
                imgAdView.setVisibility(View.VISIBLE);
                try {
                    // The image entry is a path inside the app's assets, not a remote address, and
                    // it is decoded on the calling thread.
                    InputStream inputStream = imgAdView.getContext().getAssets().open(result[0]);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    imgAdView.setImageBitmap(bitmap);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A tap opens the partner URL with ACTION_VIEW; NEW_TASK is added because the
                // view's context need not be an activity.
                imgAdView.setOnClickListener(v -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result[2]));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    safedk_Context_startActivity(v.getContext(), browserIntent);
                });

                if (adTeaser != null) {
                    final String text = result[1];
                    // The teaser shows only when the image entry carried non-empty text after '#';
                    // a null or empty teaser hides it.
                    adTeaser.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
                    adTeaser.setText(text);
                }
            }
        }
        return imgAdView.getVisibility() == View.VISIBLE;
    }

    /**
     * Ads are suppressed only when the user is VIP and also subscribed to the PP_SUBSCRIPTION_ID
     * or NA_SUBSCRIPTION_ID product; a non-VIP subscriber, or a VIP without either, still sees
     * ads.
     */
    public static boolean isAdViewVisible() {
        Manager manager = ChatApplication.getInstance().getManager();
        return !(manager.isVIPUser() && (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) || manager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))));
    }

    /**
     * Returns {asset path, teaser or null, URL} chosen uniformly among the configured entries for
     * the ad type. It returns null when there is no user, when the nickname is gappcheck in any
     * letter case, when the type is unknown, when no entry is configured, or when the picked
     * entries are empty.
     */
    private static String[] loadPartnersImageView(int adType, final String range, final Manager manager) {
        final String[] partnerAds = new String[3];
        if (manager.getUser() != null && !manager.getUser().getNickname().equalsIgnoreCase("gappcheck")) {
            final ArrayList<String> bannerAds = new ArrayList<>();
            final ArrayList<String> bannerUrls = new ArrayList<>();

            final HashMap<Integer, int[]> images = new HashMap<>();
            final HashMap<Integer, int[]> urls = new HashMap<>();

            // Banner uses the three chat resources only for range "CHAT"; any other range, null
            // included, falls back to the single profile resource.
            if (adType == AD_BANNER)  {
                images.put(adType, (Objects.equals(range, "CHAT")) ?
                        new int[]{R.string.WEB_AD_BANNER_CHAT_IMG_1,
                                R.string.WEB_AD_BANNER_CHAT_IMG_2,
                                R.string.WEB_AD_BANNER_CHAT_IMG_3}
                        : new int[]{R.string.WEB_AD_BANNER_PROFILE_IMG_1});
                urls.put(adType, (Objects.equals(range, "CHAT")) ?
                        new int[]{R.string.WEB_AD_BANNER_CHAT_URL_1,
                                R.string.WEB_AD_BANNER_CHAT_URL_2,
                                R.string.WEB_AD_BANNER_CHAT_URL_3}
                        : new int[]{R.string.WEB_AD_BANNER_PROFILE_URL_1});
            } else if (adType == AD_MREC) {
                // MREC uses the 14 settings entries for range "SETTINGS" and the 14 no-message
                // entries for any other range.
                images.put(adType, (Objects.equals(range, "SETTINGS")) ?
                        new int[]{R.string.WEB_AD_MREC_SETTINGS_IMG_1,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_2,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_3,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_4,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_5,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_6,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_7,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_8,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_9,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_10,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_11,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_12,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_13,
                                  R.string.WEB_AD_MREC_SETTINGS_IMG_14} :
                        new int[]{R.string.WEB_AD_MREC_NO_MSG_IMG_1,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_2,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_3,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_4,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_5,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_6,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_7,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_8,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_9,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_10,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_11,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_12,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_13,
                                  R.string.WEB_AD_MREC_NO_MSG_IMG_14});
                urls.put(adType, (Objects.equals(range, "SETTINGS")) ?
                        new int[]{R.string.WEB_AD_MREC_SETTINGS_URL_1,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_2,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_3,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_4,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_5,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_6,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_7,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_8,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_9,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_10,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_11,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_12,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_13,
                                  R.string.WEB_AD_MREC_SETTINGS_URL_14} :
                        new int[]{R.string.WEB_AD_MREC_NO_MSG_URL_1,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_2,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_3,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_4,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_5,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_6,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_7,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_8,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_9,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_10,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_11,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_12,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_13,
                                  R.string.WEB_AD_MREC_NO_MSG_URL_14});
            } else if (adType == AD_NATIVE) {
                // Native ads ignore range and rotate among four entries.
                images.put(adType, new int[]{R.string.WEB_AD_NATIVE_IMG_1,
                                  R.string.WEB_AD_NATIVE_IMG_2,
                                  R.string.WEB_AD_NATIVE_IMG_3,
                                  R.string.WEB_AD_NATIVE_IMG_4});
                urls.put(adType, new int[]{R.string.WEB_AD_NATIVE_URL_1,
                                  R.string.WEB_AD_NATIVE_URL_2,
                                  R.string.WEB_AD_NATIVE_URL_3,
                                  R.string.WEB_AD_NATIVE_URL_4});
            }

            // An unknown adType leaves both maps empty, so both lists stay empty and null is
            // returned just below.
            if (images.containsKey(adType) && urls.containsKey(adType)) {
                addAdResources(bannerAds, images.get(adType), bannerUrls, urls.get(adType));
            }

            if (bannerAds.isEmpty() || bannerUrls.isEmpty()) {
                return null;
            }

            Random random = new Random();
            // The index is drawn over the images list and reused for the URL list, so image i and
            // URL i must belong together; with three chat images, nextInt(3) yields 0, 1 or 2.
            final int index = random.nextInt(bannerAds.size());
            String adImage = bannerAds.get(index);
            String url = bannerUrls.get(index);

            if (TextUtils.isEmpty(adImage) || TextUtils.isEmpty(url)) {
                return null;
            }

            // An image entry may carry a teaser text after '#'
            String adTeaserText =  null;
            if (adImage.contains("#")) {
                 // Limit 2 splits only at the first '#', so later ones stay in the teaser:
                 // "ad.png#Hi #1" gives "ad.png" and "Hi #1", while "ad.png#" gives an empty
                 // teaser that stays hidden.
                 final String[] imgTeaser = adImage.split("#", 2);
                 adImage = imgTeaser[0];
                 adTeaserText = imgTeaser[1];
            }

            partnerAds[0] = adImage;
            partnerAds[1] = adTeaserText;
            partnerAds[2] = url;
            return partnerAds;
        }
        return null;
    }

    /**
     * Either argument may be null. Both calls share one try block, so a RuntimeException while
     * destroying the banner also skips destroying the interstitial.
     */
    public static void destroyAds(final MaxAdView bannerView, final MaxInterstitialAd interstitialAd) {
        try {
            if (bannerView != null) {
                bannerView.destroy();
            }
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        } catch (final RuntimeException ignored) {
        }
    }

    /**
     * A null view is ignored; enabling restarts refresh on an existing view without reloading it
     * here.
     */
    public static void enableBannerAutoRefresh(final MaxAdView bannerView, boolean enable) {
        if (bannerView != null) {
            if (enable) {
                bannerView.startAutoRefresh();
            } else {
                // Allow auto refresh to be paused even while an ad load is in progress.
                bannerView.setExtraParameter( "allow_pause_auto_refresh_immediately", "true" );
                bannerView.stopAutoRefresh();
            }
        }
    }

    /**
     * Creates, attaches and starts loading a banner only when ads are visible, the configuration
     * allows banners (a missing configuration counts as allowed) and a banner unit id is set;
     * otherwise it returns null. The chat and profile partner images are filled whenever ads are
     * visible, even when no banner was made. Keep the returned view for enableBannerAutoRefresh
     * and destroyAds.
     */
    public static MaxAdView requestBannerAd(Activity activity, final Manager manager, final ViewGroup bannerContainer, final ImageView chatBannerImageView, final ImageView profileBannerImageView) {
        final boolean bannerAdAllowed = manager.getConfiguration() == null || manager.getConfiguration().isAdBannerAllowed();
        MaxAdView bannerView = null;

        if (isAdViewVisible()) {
            final String bannerAdUnitId = AndroidUtils.getMetaDataValue(activity, AdvertisingUtils.METADATA_BANNER_AD_UNIT_ID);
            if (bannerAdAllowed && !TextUtils.isEmpty(bannerAdUnitId)) {
                bannerView = new MaxAdView(bannerAdUnitId, activity);
                // The content URL parameter is the app's store listing page, built from this
                // package name.
                bannerView.setExtraParameter( "content_url", "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                bannerView.setListener(bannerAdListener);
                bannerView.setRevenueListener(bannerAdRevenueListener);

                // The adaptive banner height for this activity is given in dp and converted to
                // pixels; the width fills the parent.
                final int height = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());
                bannerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                bannerView.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.background_ad, activity.getTheme()));

                // Clearing the container first keeps at most one banner in it when this is called
                // again.
                bannerContainer.removeAllViews();
                bannerContainer.addView(bannerView);

                // Load the ad.
                bannerView.loadAd();
            }

            // Partner images reuse the banner type with fixed ranges: the chat view rotates among
            // the chat entries, and the profile view gets the single profile entry.
            addImageAd(AD_BANNER, manager, "CHAT", chatBannerImageView);
            addImageAd(AD_BANNER, manager, "PROFILE", profileBannerImageView);
        }

        return bannerView;
    }

    /**
     * Shared by every banner view; only load and display failures do anything, logging the error
     * code, message and the mediated network's own code and message.
     */
    private static final MaxAdViewAdListener bannerAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Timber.e("bannerAdListener: onAdLoadFailed: '" + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());

            Timber.e("bannerAdListener: onAdLoadFailed: '%s", error.getCode());
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            Timber.e("bannerAdListener: onAdDisplayFailed: '" + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
        }

        @Override
        public void onAdExpanded(final MaxAd ad) {
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
        }
    };

    /**
     * Revenue callbacks are received and ignored.
     */
    private static final MaxAdRevenueListener bannerAdRevenueListener = ad -> {
    };

    /**
     * Moves an MREC view into the container, detaching it from any current parent first, since a
     * view that already has a parent cannot be added to another ViewGroup. When the view is null
     * or ads are hidden, the container is hidden instead and the view stays where it is.
     */
    public static void addMRECView(final MaxAdView advertisingView, final ViewGroup advertisingContainer) {
        final boolean bannerAdAllowed = isAdViewVisible();

        if (advertisingView != null && bannerAdAllowed) {
            final ViewGroup parent = ((ViewGroup) advertisingView.getParent());
            if (parent != null) {
                parent.removeView(advertisingView);
            }
            advertisingContainer.addView(advertisingView);
            advertisingContainer.setVisibility(View.VISIBLE);
        } else {
            advertisingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a loading MREC view attached nowhere, or null when no MREC unit id is set or ads are
     * hidden; pass it to addMRECView to show it. Unlike requestBannerAd, this does not consult the
     * configuration's banner flag.
     */
    public static MaxAdView requestMRECAd(Activity activity) {
        MaxAdView mrecView = null;
        final String mrecAdUnitId = AndroidUtils.getMetaDataValue(activity, AdvertisingUtils.METADATA_MREC_AD_UNIT_ID);
        if (!TextUtils.isEmpty(mrecAdUnitId) && isAdViewVisible()) {
            mrecView = new MaxAdView(mrecAdUnitId, MaxAdFormat.MREC, activity);
            mrecView.setExtraParameter( "content_url", "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            mrecView.setListener(MRECAdListener);

            // The fixed 300x250 dp size is converted to pixels for this activity's density.
            final int width = AppLovinSdkUtils.dpToPx(activity, 300);
            final int height = AppLovinSdkUtils.dpToPx(activity, 250);
            mrecView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            mrecView.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.background, activity.getTheme()));

            // Start loading the ad.
            mrecView.loadAd();
        }
        return mrecView;
    }

    /**
     * Same logging-only behaviour as bannerAdListener, shared by every MREC view.
     */
    private static final MaxAdViewAdListener MRECAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Timber.e("MRECAdListener: onAdLoadFailed: '" + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());

            Timber.e("MRECAdListener: onAdLoadFailed: '%s", error.getCode());
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            Timber.e("MRECAdListener: onAdDisplayFailed: '" + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
        }

        @Override
        public void onAdExpanded(final MaxAd ad) {
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
        }
    };

    /**
     * Logs a fixed debug line through the imported Logger, then starts the activity from the given
     * context; a null intent is logged but never started.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
