/*
 * Displays one property as a list row: a price and status badge, beds and baths, address, a meta
 * line, a follow star and a thumbnail. setProperty binds a property, and updateView fills the
 * fields from it and from the user's login state. Property and user callbacks refresh parts of the
 * row while it is attached to a window. The thumbnail is looked up in order: first a soft
 * reference to the last loaded bitmap, then the image loader's memory cache, and last a fading-in
 * load. The property's photo URL list is downloaded first when needed.
 */
package ca.dalrerix.mobi.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_User;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.ref.SoftReference;
import java.util.List;

public class PropertyView extends RelativeLayout implements VP_Property.OnPropertyListener, VP_User.OnUserLoginChange {
    private static String DEBUG_TAG = "PROPERTY VIEW DEBUG";

    /**
     * Unlike AdView's options, these also cache in memory, which updatePhoto checks directly
     * before starting a load.
     */
    private static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Date pattern passed to getFormattedEnteredAt for the meta line.
     */
    private static String ENTERED_AT_FORMAT = "E h:mma";

    // infrastructure

    private LayoutInflater mInflater;
    VP_Property mProperty;
    /**
     * When false, updateView leaves a missing thumbnail hidden, and the caller must call
     * updatePhoto to fetch it.
     */
    private boolean requestThumbnailImmediately = true;

    // ui references

    private TextView mPriceStatus;
    private TextView mBedsBaths;
    private ImageButton mFollowStar;
    private TextView mAddressOne;
    private TextView mAddressTwo;
    private TextView mMeta;
    private TextView mLastListed;

    private ImageView mThumbnail;
    private ImageView mFakeThumbnail;

    /**
     * Holds the last thumbnail loaded for the bound property. The garbage collector may clear it
     * under memory pressure; get then returns null and the thumbnail is fetched again.
     */
    private SoftReference<Bitmap> thumbnailSoftReference = new SoftReference<>(null);

    // CONSTRUCTOR / INIT
    // ___________________

    public PropertyView(Context ctx) {
        super(ctx);
        mInflater = LayoutInflater.from(ctx);
        init();
    }

    private void init() {
        // Inflates into this layout, so the row's children are added directly under it.
        mInflater.inflate(R.layout.view_property, this);
        setBackgroundResource(R.drawable.selector_propertyview);
        setClickable(true);

        mPriceStatus = (TextView) findViewById(R.id.statusPrice);
        mBedsBaths = (TextView) findViewById(R.id.bedsbaths);
        mFollowStar = (ImageButton) findViewById(R.id.followStar);
        mMeta = (TextView) findViewById(R.id.meta);
        mAddressOne = (TextView) findViewById(R.id.addressLineOne);
        mAddressTwo = (TextView) findViewById(R.id.addressLineTwo);
        mLastListed = (TextView) findViewById(R.id.lastPrice);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);
        mFakeThumbnail = (ImageView) findViewById(R.id.fake_thumbnail);

        if (mProperty != null) {
            setFollowStarListener();
            updateView();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The user and property listeners are held only while the view is attached, so detached
        // rows are not notified and a property that outlives a row does not keep it.
        VP_Services.getUser().addListener(this);
        if (mProperty != null) { mProperty.addPropertyListener(this); }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        VP_Services.getUser().removeListener(this);
        if (mProperty != null) { mProperty.removePropertyListener(this); }
    }

    // GETTERS / SETTERS
    // __________________

    public void setRequestThumbnailImmediately(boolean requestThumbnailImmediately) { this.requestThumbnailImmediately = requestThumbnailImmediately; }

    public VP_Property getProperty(){
        return mProperty;
    }

    public void setProperty(VP_Property prop){
        // Rebinding the same instance does nothing, so it neither reloads nor registers its
        // listener again.
        if (mProperty != prop) {
            // Dropped so the old property's bitmap is not shown for the new one.
            thumbnailSoftReference = new SoftReference<>(null);
            // The listener moves from the old property to the new one, so property callbacks come
            // from the bound property.
            if (mProperty != null) { mProperty.removePropertyListener(this); }
            mProperty = prop;
            if (prop != null) {
                mProperty.addPropertyListener(this);
                setFollowStarListener();
            }
            updateView();
        }
    }

    // LISTENERS
    // __________

    private void setFollowStarListener() {
        mFollowStar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads mProperty at tap time, so the star acts on whichever property is bound
                // when tapped.
                mProperty.toggleFollow();
            }
        });
    }

    // BUILD / UPDATE PROPERTY VIEW
    // _____________________________

    private void updateView(){
        if (mProperty != null) {

            Log.d(DEBUG_TAG, "CALLING UPDATE VIEW");
            // A recycled row must not finish a fade or receive the image load started for its
            // previous property.
            mThumbnail.animate().cancel();
            ImageLoader.getInstance().cancelDisplayTask(mThumbnail);

            // The cached bitmap is dropped when photo URLs are not downloaded yet, or when the
            // list is now empty but a bitmap is still held, so a stale picture is not reused.
            if (!mProperty.hasDownloadedPhotoUrls() || (mProperty.getPhotoUrls().size() == 0 && thumbnailSoftReference.get() != null)) {
                thumbnailSoftReference = new SoftReference<>(null);
            }

            if (thumbnailSoftReference.get() != null) {
                mThumbnail.setImageBitmap(thumbnailSoftReference.get());
                mThumbnail.setAlpha(1.f);
            } else {
                mThumbnail.setAlpha(0.f);
                // Hidden until updatePhoto fades it in; without the immediate request it stays
                // hidden.
                if (requestThumbnailImmediately) { updatePhoto(); }
            }

            mFollowStar.setSelected(mProperty.isFollowing());
            // INVISIBLE keeps the star's space, so the layout does not shift with login state.
            mFollowStar.setVisibility(VP_Services.getUser().isLoggedIn() ? View.VISIBLE : View.INVISIBLE);

            boolean isLoggedIn = VP_Services.getUser().isLoggedIn();
            VP_Property.VP_STATUS status;
            // Logged-in users and active IDX listings get the full status; everyone else gets the
            // logged-out status.
            if (isLoggedIn || mProperty.isActiveIDX()) {
                status = mProperty.getStatus();
            } else {
                status = mProperty.getLoggedOutStatus();
            }

            // Each row colours its own copy of the background resource.
            if (status == VP_Property.VP_STATUS.NA) {
                ((GradientDrawable) mPriceStatus.getBackground().mutate()).setColor(getResources().getColor(R.color.status_other));
            } else {
                // The badge gets white text and the property's own colour for logged-in users, or
                // the colour for the shown status otherwise.
                mPriceStatus.setTextColor(Color.WHITE);
                ((GradientDrawable) mPriceStatus.getBackground().mutate()).setColor(isLoggedIn ? mProperty.getColor() : VP_Property.getColorForStatus(status));
            }

            // The badge text follows the same rule as its status: full price string, or the
            // logged-out status string.
            if (isLoggedIn || mProperty.isActiveIDX()) {
                mPriceStatus.setText(mProperty.getStatusPriceString(false));
            } else {
                mPriceStatus.setText(mProperty.getLoggedOutStatusString());
            }

            String lastListedAt = mProperty.getLastPriceString();
            mLastListed.setText(lastListedAt);
            mLastListed.setTextColor(mProperty.getColor());
            // The last price shows only to logged-in users, again by INVISIBLE, so the row keeps
            // its shape.
            mLastListed.setVisibility(!VP_Services.getUser().isLoggedIn() ? View.INVISIBLE : View.VISIBLE);

            mAddressOne.setText(mProperty.getAddress(true));
            mAddressTwo.setText(mProperty.getCity());
            mBedsBaths.setText(mProperty.getFormattedBedsBaths());

            // The meta line takes the first case that applies: entered-at time when there is a
            // reason, days on market when there is a status, a sales-history note, or blank.
            // Example: reason NA with a status set gives days on market.
            if (mProperty.getReason() != VP_Property.VP_REASON.NA) {
                mMeta.setText(mProperty.getFormattedEnteredAt(ENTERED_AT_FORMAT));
            } else if (mProperty.getStatus() != VP_Property.VP_STATUS.NA){
                mMeta.setText(mProperty.getFormattedDaysOnMarket());
            } else if (mProperty.hasSalesHistory()){
                mMeta.setText(VP_Services.getResources().getString(R.string.has_sales_history));
            } else {
                // Cleared explicitly, so a recycled row does not keep the previous property's
                // text.
                mMeta.setText("");
            }

        }
    }

    @Override
    public void onPropertyFollowed(VP_Property prop, boolean isBeingFollowed) {
        // Callbacks for other properties are ignored, since a property may outlive the row that
        // bound it.
        if (prop == mProperty) {
            mFollowStar.setSelected(isBeingFollowed);
        }
    }

    @Override
    public void onPropertyStreetViewDetermined(VP_Property prop) {

    }

    @Override
    public void onPhotoURLsDownloaded(VP_Property prop) {
        if (prop == mProperty) {
            // Second half of the fetch started by getPhotos in updatePhoto: the URLs now exist, so
            // updatePhoto runs again and goes on to the image.
            updatePhoto();
        }
    }

    @Override
    public void onPropertyUpdated(VP_Property prop) {
        // Matched by pid as well as identity, so an updated copy of the same listing refreshes
        // this row.
        if (prop == mProperty || prop.getPid().equals(mProperty.getPid())) {
            updateView();
        }
    }

    // user

    @Override
    public void onUserLogin(VP_User user) {}

    @Override
    public void onUserLogout(VP_User user) {
        // Only the star is hidden here; other login-dependent fields change at the next
        // updateView.
        mFollowStar.setVisibility(View.INVISIBLE);
    }

    // thumbnail photo

    public void updatePhoto() {

        // check the soft reference
        if (thumbnailSoftReference.get() != null) {
            mThumbnail.setImageBitmap(thumbnailSoftReference.get());
            mThumbnail.setAlpha(1.f);
        } else {

            // check if the photos have not been downloaded
            if (!mProperty.hasDownloadedPhotoUrls()) {
                // Starts the URL download; onPhotoURLsDownloaded calls updatePhoto again for the
                // bound property.
                mProperty.getPhotos();
            } else {

                // check if the photos do not exist
                if (mProperty.getPhotoUrls().size() == 0) {
                    // No photos, so the thumbnail stays hidden.
                    mThumbnail.setAlpha(0.f);
                } else {

                    // check if the photo is in the in-memory cache
                    String photoURL = mProperty.getPhotoUrls().get(0);
                    // A hit in the loader's memory cache is shown at once without a fade, using
                    // the first cached bitmap for that URL.
                    List<Bitmap> inMemoryBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(photoURL, ImageLoader.getInstance().getMemoryCache());
                    if (inMemoryBitmaps.size() != 0) {
                        mThumbnail.setImageBitmap(inMemoryBitmaps.get(0));
                        mThumbnail.setAlpha(1.f);
                    } else {

                        // perform photo request
                        ImageLoader.getInstance().displayImage(mProperty.getPhotoUrls().get(0), mThumbnail, imageOptions, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // Hides any old image until the new one arrives.
                                mThumbnail.setAlpha(0.f);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    // Fades in over 150 ms.
                                    mThumbnail.animate().setDuration(150).alpha(1.f).start();
                                    thumbnailSoftReference = new SoftReference<>(loadedImage);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {

                            }
                        });
                    }
                }
            }
        }
    }
}
