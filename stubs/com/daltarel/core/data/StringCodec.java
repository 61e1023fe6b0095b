// Stand-in for the SDK's string codec (com.daltarel.core.data), which hides strings; by the project's rules it decodes
// nothing: the text passes through as it is.
package com.daltarel.core.data;

public class StringCodec {

    public static String decode(String encoded) {
        return encoded;
    }
}
