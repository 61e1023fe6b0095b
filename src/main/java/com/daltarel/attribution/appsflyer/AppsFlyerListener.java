/*
 * Turns AppsFlyer install conversion data into a channel code and source name and hands them to
 * AttributionManager.setChannel. onInstallConversionDataLoaded reads the relevant keys and
 * classifies the install in a fixed priority order. It then copies the raw map and runs
 * ConversionReportTask on the thread pool to report it. Empty or null data records "unknown" with
 * code -1. A conversion failure only logs and reports the error, leaving the current channel
 * untouched.
 */
package com.daltarel.attribution.appsflyer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.ox.component.log.Logger;
import com.ox.component.utils.thread.ThreadPool;
import com.daltarel.attribution.AttributionManager;
import com.umeng.statistics.StatisticsUtils;

import java.util.HashMap;
import java.util.Map;

final class AppsFlyerListener implements AppsFlyerConversionListener {

    final Context context;

    AppsFlyerListener(Context context) {
        this.context = context;
    }


    @Override
    public void onInstallConversionDataLoaded(Map<String, String> data) {

        if (data != null && !data.isEmpty()) {
            boolean facebookFlag = false;
            String afChannel = "";
            String partner = "";

            // 广告系列名称
            String campaign = "";
            String campaignId = "";
            String campaignId2 = "";
            // 广告组名称
            String adGroup = "";
            // 媒介来源
            String mediaSource = "";

            String agency = "";

            String adSet = "";
            String adGroupName = "";
            String adSetName = "";

            // Each non-empty key is logged with its value; null values become "" so the
            // comparisons below never see null.
            for (String key : data.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    String value = data.get(key);
                    if (TextUtils.isEmpty(value)) {
                        value = "";
                    }
                    Logger.log("AppsFlyerManager", "" + key + "=" + value);
                    if (key.equals("")) {
                        facebookFlag = Boolean.TRUE.toString().equalsIgnoreCase(value);
                    } else if (key.equals("campaign")) {
                        campaign = value;
                    } else if (key.equals("adset")) {
                        adSet = value;
                    } else if (key.equals("adgroup")) {
                        adGroup = value;
                    } else if (key.equals("media_source")) {
                        mediaSource = value;
                    } else if (key.equals("agency")) {
                        // A literal "null" in any case is treated as an absent agency.
                        if ("null".equalsIgnoreCase(value)) {
                            agency = "";
                        } else {
                            agency = value;
                        }
                    } else if (key.equals("af_status")) {
                        // not used
                    } else if (key.equals("campaignid")) {
                        campaignId = value;
                    } else if (key.equals("campaign_id")) {
                        campaignId2 = value;
                    } else if (key.equals("") || key.equalsIgnoreCase("partner")) {
                        partner = value;
                    } else if (key.equals("af_channel")) {
                        afChannel = value;
                    }
                }
            }
            if (!TextUtils.isEmpty(campaignId) || TextUtils.isEmpty(campaignId2)) {
            }
            if (!TextUtils.isEmpty(campaignId) || !TextUtils.isEmpty(campaign) || TextUtils.isEmpty(campaignId2)) {
            }


            // Google also matches when an agency is present but media_source is empty, e.g. agency
            // "x" with no media_source gives code 2.
            boolean isFacebook = facebookFlag || "Facebook Ads".equalsIgnoreCase(mediaSource);
            int isEmptyAgency = TextUtils.isEmpty(agency) || "null".equalsIgnoreCase(agency) ? 1 : 0;
            boolean isGoogle = !isFacebook && ("adwords".equalsIgnoreCase(mediaSource) || "googleadwords_int".equalsIgnoreCase(mediaSource) || 0 == isEmptyAgency && TextUtils.isEmpty(mediaSource));
            if (TextUtils.isEmpty(adGroup)) {
                adGroupName = data.get("adgroup_name");
            }
            if (TextUtils.isEmpty(adSet)) {
                adSetName = data.get("adset_name");
            }

            // Branches are tried in order and the first match wins: Facebook 1, Google 2, any
            // other non-empty media_source 99 with its name kept, then partner, campaign or
            // af_channel 98, else "Organic" 0. Example: media_source "tiktok" gives ("tiktok",
            // 99); only campaign "summer" gives ("campaign", 98).
            int nwCode;
            if (isFacebook) {
                if ("Facebook Ads".equalsIgnoreCase(mediaSource) && campaign.toLowerCase().startsWith("abcdefg")
                        || !"Facebook Ads".equalsIgnoreCase(mediaSource) || campaign.toLowerCase().startsWith("abcdefg")) {
                }
                // The name is normalised, so an install flagged as Facebook without a matching
                // media_source is still stored as "Facebook Ads".
                mediaSource = "Facebook Ads";
                nwCode = 1;
            } else if (isGoogle) {
                if (!"adwords".equalsIgnoreCase(mediaSource) && !"googleadwords_int".equalsIgnoreCase(mediaSource) && 0 == isEmptyAgency
                        && TextUtils.isEmpty(mediaSource)) {
                }
                // Both Google source spellings and the agency-only case are stored under one name.
                mediaSource = "googleadwords_int";
                nwCode = 2;
            } else if (!TextUtils.isEmpty(mediaSource)) {
                nwCode = 99;
            } else if (!TextUtils.isEmpty(partner) && !"organic".equals(partner)) {
                mediaSource = "partner";
                nwCode = 98;
            } else if (!TextUtils.isEmpty(campaign) && !"organic".equals(campaign)) {
                mediaSource = "campaign";
                nwCode = 98;
            } else if (!TextUtils.isEmpty(afChannel) && !"organic".equals(afChannel)) {
                mediaSource = "channel";
                nwCode = 98;
            } else {
                mediaSource = "Organic";
                nwCode = 0;
            }
            AttributionManager.getInstance().setChannel(this.context, mediaSource, nwCode);
            // The map is copied so the pooled task works on its own snapshot, not the map passed
            // in.
            Map<String, String> expData = new HashMap<>();
            expData.putAll(data);
            ThreadPool.execute(new ConversionReportTask(this, expData));
        } else {
            // Code -1 is persisted and isBuyUser treats it as not bought.
            AttributionManager.getInstance().setChannel(this.context, "unknown", -1);
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.e("AppsFlyerManager", "error onInstallConversionFailure : " + errorMessage);
        // An empty message is reported as "".
        String error = TextUtils.isEmpty(errorMessage) ? "" : errorMessage;
        StatisticsUtils.statisics("", "buyuser", new String[]{"error", error});
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.d("AppsFlyerManager", "error onAttributionFailure : " + errorMessage);
    }

}
