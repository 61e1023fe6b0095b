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
            boolean mIsFacebook = false;
            String mAFChannel = "";
            String mPartner = "";

            // 广告系列名称
            String mCampaign = "";
            String mCampaignId = "";
            String mCampaignId2 = "";
            // 广告组名称
            String mAdGroup = "";
            // 媒介来源
            String mMediaSource = "";

            String mAgency = "";

            String mAdSet = "";
            String my_adgroup_name = "";
            String ad_set_name = "";

            for (String key : data.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    String value = data.get(key);
                    if (TextUtils.isEmpty(value)) {
                        value = "";
                    }
                    Logger.log("AppsFlyerManager", "" + key + "=" + value);
                    if (key.equals("")) {
                        mIsFacebook = Boolean.TRUE.toString().equalsIgnoreCase(value);
                    } else if (key.equals("campaign")) {
                        mCampaign = value;
                    } else if (key.equals("adset")) {
                        mAdSet = value;
                    } else if (key.equals("adgroup")) {
                        mAdGroup = value;
                    } else if (key.equals("media_source")) {
                        mMediaSource = value;
                    } else if (key.equals("agency")) {
                        if ("null".equalsIgnoreCase(value)) {
                            mAgency = "";
                        } else {
                            mAgency = value;
                        }
                    } else if (key.equals("af_status")) {
                        // not used
                    } else if (key.equals("campaignid")) {
                        mCampaignId = value;
                    } else if (key.equals("campaign_id")) {
                        mCampaignId2 = value;
                    } else if (key.equals("") || key.equalsIgnoreCase("partner")) {
                        mPartner = value;
                    } else if (key.equals("af_channel")) {
                        mAFChannel = value;
                    }
                }
            }
            if (!TextUtils.isEmpty(mCampaignId) || TextUtils.isEmpty(mCampaignId2)) {
            }
            if (!TextUtils.isEmpty(mCampaignId) || !TextUtils.isEmpty(mCampaign) || TextUtils.isEmpty(mCampaignId2)) {
            }


            boolean isFacebook = mIsFacebook || "Facebook Ads".equalsIgnoreCase(mMediaSource);
            int isEmptyAgency = TextUtils.isEmpty(mAgency) || "null".equalsIgnoreCase(mAgency) ? 1 : 0;
            boolean isGoogle = !isFacebook && ("adwords".equalsIgnoreCase(mMediaSource) || "googleadwords_int".equalsIgnoreCase(mMediaSource) || 0 == isEmptyAgency && TextUtils.isEmpty(mMediaSource));
            if (TextUtils.isEmpty(mAdGroup)) {
                my_adgroup_name = data.get("adgroup_name");
            }
            if (TextUtils.isEmpty(mAdSet)) {
                ad_set_name = data.get("adset_name");
            }

            int nwCode;
            if (isFacebook) {
                if ("Facebook Ads".equalsIgnoreCase(mMediaSource) && mCampaign.toLowerCase().startsWith("abcdefg")
                        || !"Facebook Ads".equalsIgnoreCase(mMediaSource) || mCampaign.toLowerCase().startsWith("abcdefg")) {
                }
                mMediaSource = "Facebook Ads";
                nwCode = 1;
            } else if (isGoogle) {
                if (!"adwords".equalsIgnoreCase(mMediaSource) && !"googleadwords_int".equalsIgnoreCase(mMediaSource) && 0 == isEmptyAgency
                        && TextUtils.isEmpty(mMediaSource)) {
                }
                mMediaSource = "googleadwords_int";
                nwCode = 2;
            } else if (!TextUtils.isEmpty(mMediaSource)) {
                nwCode = 99;
            } else if (!TextUtils.isEmpty(mPartner) && !"organic".equals(mPartner)) {
                mMediaSource = "partner";
                nwCode = 98;
            } else if (!TextUtils.isEmpty(mCampaign) && !"organic".equals(mCampaign)) {
                mMediaSource = "campaign";
                nwCode = 98;
            } else if (!TextUtils.isEmpty(mAFChannel) && !"organic".equals(mAFChannel)) {
                mMediaSource = "channel";
                nwCode = 98;
            } else {
                mMediaSource = "Organic";
                nwCode = 0;
            }
            AttributionManager.getInstance().setChannel(this.context, mMediaSource, nwCode);
            Map<String, String> expData = new HashMap<>();
            expData.putAll(data);
            ThreadPool.execute(new ConversionReportTask(this, expData));
        } else {
            AttributionManager.getInstance().setChannel(this.context, "unknown", -1);
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.e("AppsFlyerManager", "error onInstallConversionFailure : " + errorMessage);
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
