// Stand-in for the Banner 1.x library's image loader (com.youth.banner), which is not served in that version: the app
// says how one image goes into its ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
