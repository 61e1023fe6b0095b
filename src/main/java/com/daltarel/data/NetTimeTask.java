/*
 * Fetches network time from the Date header of each URL in owner.timeUrls, in order, stopping at
 * the first nonzero value. It writes the outcome into the owner's netTime, netTimeElapsed, state
 * and trustLocalTime fields and reports it through onTimeChecked and onNetFailed.
 */
package com.daltarel.data;

import android.os.SystemClock;

import com.umeng.statistics.StatisticsUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class NetTimeTask extends PriorityTask {

    final TimeSyncState owner;
    final int fallbackTime;
    NetTimeTask(TimeSyncState owner, int priority) {
        super(priority);
        this.owner = owner;
        // The negative fallback sends both the no-network path and a run where every URL throws
        // into the failure branch.
        fallbackTime = -10000;
    }

    /**
     * 依次请求各个地址获取网络时间, 并与本机时间比较
     */
    @Override
    public void run() {
        long time = fallbackTime;
        if (NetworkUtil.isNetworkAvailable()) {
            // 通过顺序去获取合适的联网时间
            for (String buzurl : owner.timeUrls) {
                // 只要取到一个时间就停止
                try {
                    URL url = new URL(buzurl);
                    URLConnection uc = url.openConnection();
                    uc.setConnectTimeout(30 * 1000);
                    uc.connect();
                    // getDate gives 0 when the header is absent, and the next URL is then tried.
                    // elapsedRealtime marks when the nonzero time was read.
                    time = uc.getDate();
                    if (uc instanceof HttpURLConnection) {
                        ((HttpURLConnection) uc).disconnect();
                    }
                    if (time == 0) {
                        continue;
                    } else {
                        owner.netTimeElapsed = SystemClock.elapsedRealtime();
                        break;
                    }
                } catch (Exception e) {
                    StatisticsUtils.statisics("fun",
                            "time_auto_net_error", new String[] {"error", e.toString()});
                }
            }
        } else {
            StatisticsUtils.statisics("fun",
                    "time_auto_net_error", new String[] {"error", "network_unconnected"});
        }

        // Failure sets state 2 and clears netTimeElapsed. A zero time gets its own statistic,
        // unlike the negative fallback.
        if (time <= 0) {
            if (time == 0) {
                StatisticsUtils.statisics("fun",
                        "time_auto_net_error", new String[] {"error", "time_is_0"});
            }
            owner.state = 2;
            owner.netTimeElapsed = 0;
            owner.onTimeChecked(false, "netFail");
            owner.onNetFailed();
            // 网络出现异常, 使用本机时间
            owner.trustLocalTime = true;
            return;

        }
        long nativeTime = System.currentTimeMillis();
        owner.netTime = time;
        // Tolerance is one hour. A net time 30 minutes off local gives 1,800,000 ms, so local time
        // is trusted, and either outcome ends in state 3.
        if (Math.abs(time - nativeTime) < 3600*1000) {
            owner.onTimeChecked(true, "net");
            owner.trustLocalTime = true;
        } else {
            owner.onTimeChecked(false, "net");
            owner.trustLocalTime = false;
        }
        owner.state = 3;
    }
}
