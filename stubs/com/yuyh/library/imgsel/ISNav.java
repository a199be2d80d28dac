// Stand-in for the image selector library, which no registry here serves: it keeps the image loader
// that the app gives it.
package com.yuyh.library.imgsel;

import android.content.Context;
import android.widget.ImageView;

public class ISNav {
    private static final ISNav instance = new ISNav();
    private ImageLoader imageLoader;

    public static ISNav getInstance() {
        return instance;
    }

    public void init(ImageLoader loader) {
        this.imageLoader = loader;
    }

    public interface ImageLoader {
        void displayImage(Context context, String path, ImageView imageView);
    }
}
