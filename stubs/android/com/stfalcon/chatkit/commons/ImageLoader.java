// Stand-in for chatkit's ImageLoader (library not served): loads a message image into the holder's ImageView.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
