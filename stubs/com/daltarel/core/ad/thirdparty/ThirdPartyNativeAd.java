// Stand-in for the ad SDK's third-party native ad type (com.daltarel.core.ad.thirdparty), which cannot be had here: no
// such ad is ever loaded.
package com.daltarel.core.ad.thirdparty;

public class ThirdPartyNativeAd {
}
