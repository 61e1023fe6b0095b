// Stand-in for the Banner 1.x library's click listener (com.youth.banner), which is not served in that version.
package com.youth.banner.listener;

public interface OnBannerListener {

    void OnBannerClick(int position);
}
