/*
 * Lets an ImageView put off loading its image: the URL is stored first, and fetching begins only
 * when start is called, so callers choose when the network work starts.
 */
package ca.dalrerix.mobi.Views.AsyncImageView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * ImageView that loads its picture from a URL. setUrl only stores the address; start hands it to
 * the shared ImageLoader, which fetches the image off the main thread and sets it here.
 */
public class AsyncImageView extends ImageView {

    /**
     * One options object is shared by every instance. Memory and disk caching mean a URL that was
     * shown before is served from cache on a later start.
     */
    private static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    private String mUrl;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url) {
        // Nothing loads here; calling start before setUrl passes a null URL to the loader.
        mUrl = url;
    }

    public void start() {
        // A load still running for this view is cancelled by the ImageLoader, so the last URL wins.
        ImageLoader.getInstance().displayImage(mUrl, this, imageOptions);
    }
}
