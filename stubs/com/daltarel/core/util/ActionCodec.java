// Stand-in for the SDK's action codec (com.daltarel.core.util), which hides the broadcast actions it stands for; by
// the project's rules it decodes nothing: text passes through as it is and the data scheme is left empty.
package com.daltarel.core.util;

public class ActionCodec {

    public static final String DATA_SCHEME = "";

    public static String encode(String action) {
        return action;
    }

    public static String decode(String action) {
        return action;
    }
}
