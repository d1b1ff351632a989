/*
 * Sets up the global Universal Image Loader once, when the application process is created, before
 * any component can load images.
 */
package ca.dalrerix.mobi;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ViewPointApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Uses threads at priority 3 (NORM_PRIORITY 5 minus 2), a 2 MB LRU memory cache holding
        // one size per image, a 50 MB disk cache with MD5-hashed file names, and LIFO ordering, so
        // the newest requests load first.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
                                                                                             .denyCacheImageMultipleSizesInMemory()
                                                                                             .memoryCache(new LruMemoryCache(2*1024*1024))
                                                                                             .memoryCacheSize(2*1024*1024)
                                                                                             .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                                                                                             .diskCacheSize(50*1024*1024)
                                                                                             .tasksProcessingOrder(QueueProcessingType.LIFO);

        ImageLoader.getInstance().init(builder.build());
    }
}
