/*
 * Fields shared between a time check and its owner, with two abstract hooks the subclass
 * implements to hear the result.
 */
package com.daltarel.data;

/**
 * What a network time check (NetTimeTask) reads and fills in: the URLs to ask, the network time found and whether the
 * device clock can be trusted. State 2 is a failed check, 3 a finished one.
 */
abstract class TimeSyncState {
    Iterable<String> timeUrls;
    long netTimeElapsed;
    long netTime;
    int state;
    boolean trustLocalTime;

    abstract void onTimeChecked(boolean trusted, String source);

    abstract void onNetFailed();
}
