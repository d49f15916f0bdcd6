/*
 * Keeps one process-wide MediaController that loads media images into ImageViews through three
 * tiers: bitmaps held in RAM keyed by MediaId, decoded files under the cache directory, and
 * downloads from the media URL. Full-size and thumbnail variants of one MediaId are kept apart
 * throughout, in separate RAM maps, separate download-task maps and separate cache files. A view
 * asking for an image gets a placeholder at once and is registered in imageViewMediaMap. When a
 * decode or download finishes, every registered view for that media is offered the bitmap, but
 * only a view whose tag still names that media takes it. It also runs downloads to local storage
 * and chat uploads, and bounds the RAM cache by clearing it whole once a byte budget is exceeded.
 */
package com.talnebex.manmamanam.content.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.makeramen.roundedimageview.RoundedImageView;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaUploadSlot;
import com.talnebex.manmamanam.content.common.logger.Log;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaController
{
    /**
     * Always false, so every overload below passes efficient=true: decodes are sized to the view
     * and their results are stored in RAM.
     */
    private static final boolean BYPASS_CACHE = false;
    /**
     * Created eagerly when the class is initialized, so the constructor's call to
     * ApplicationContext must already work by the first use of MediaController.
     */
    private static final MediaController instance = new MediaController();
    /**
     * RAM cache of decoded full-size bitmaps by MediaId; mediaThumbnailMap holds the blurred
     * thumbnail variant under the same ids.
     */
    private Map<Long, Bitmap> mediaBitmapMap;
    private Map<Long, Bitmap> mediaThumbnailMap;

    /**
     * Running downloads by MediaId. Image loads, downloadToGallery and loadMediaFileFromServer all
     * share the full-size map, and each refuses to start while it holds an entry for that MediaId.
     */
    private Map<Long, DownloadTask> mediaDownloadTaskMap;
    private Map<Long, DownloadTask> mediaThumbnailDownloadTaskMap;
    /**
     * Chat uploads created by the initiate methods and started later by beginUploadForChat, keyed
     * by a caller-chosen long.
     */
    private Map<Long,UploadTask> uploadTaskForChatMap;

    /**
     * Byte budget for the two RAM maps, compared with totalSize in remaining().
     */
    private int maxCacheSize;

    /**
     * Views waiting for a bitmap, each with the media it last asked for. Keying by view means a
     * view reused for another media replaces its old entry, so a late result for the old media no
     * longer reaches it.
     */
    private Map<ImageView,Media> imageViewMediaMap;
    /**
     * Sum of getBytes over the bitmaps stored since the last releaseAll, which resets it to zero.
     */
    private int totalSize;
    /**
     * Time in ms of the last System.gc() call made by releaseAll, used to keep those calls more
     * than five seconds apart.
     */
    public long lastGcCalledTime;

    private MediaController()
    {
        mediaBitmapMap = new HashMap<>();
        mediaThumbnailMap = new HashMap<>();

        mediaDownloadTaskMap = new HashMap<>();
        mediaThumbnailDownloadTaskMap = new HashMap<>();
        uploadTaskForChatMap = new HashMap<>();

        maxCacheSize = 0;
        imageViewMediaMap = new HashMap<>();
        totalSize = 0;

        lastGcCalledTime = 0;

        // Overwrites the 0 set above; the budget is read from ApplicationContext once per process.
        maxCacheSize = ApplicationContext.getInstance().calculateMemoryCacheSize();
    }

    public static MediaController getInstance()
    {
        return instance;
    }


    /**
     * Loads the full-size variant of the media.
     */
    public void loadImage(final ImageView imageView, final Media media)
    {
        // Resets the flag on the caller's own object, so a Media earlier used as a thumbnail is
        // looked up in the full-size maps and cache file.
        if (media != null)
            media.isThumbnail =false;
        loadImage(imageView,media, null, 0, !BYPASS_CACHE);
    }

    public void loadThumbnail(final ImageView imageView, final Media media)
    {
        // The clone shares the MediaId but has isThumbnail set, so it is cached and tracked apart
        // from the full image. A null media gives a null clone, which loadImage shows as an empty
        // view.
        Media clone = cloneThumbnailMedia(media);
        loadImage(imageView,clone, null, 0, !BYPASS_CACHE);
    }

    @Nullable
    public Media cloneThumbnailMedia(Media media)
    {
        Media clone =null;
        if (media != null)
        {
            clone = new Media();
            // Appends a t=1 query parameter: a.jpg becomes a.jpg?t=1, and a.jpg?s=2 becomes
            // a.jpg?s=2&t=1. A null or empty URL is not copied to the clone.
            if (media.mediaUrl != null && !media.mediaUrl.isEmpty())
            {
                if (media.mediaUrl.contains("?"))
                    clone.mediaUrl = media.mediaUrl + "&t=1";
                else
                    clone.mediaUrl = media.mediaUrl + "?t=1";
            }
            // Only the URL, the dimensions and the ids are copied onto the clone.
            clone.Info.width = media.Info.width;
            clone.Info.height = media.Info.height;
            clone.MediaId = media.MediaId;
            clone.mGUID = media.mGUID;
            clone.isThumbnail = true;
        }
        return clone;
    }

    public void loadImage(final ImageView imageView, final Media media, @DrawableRes final int placeHolderRes)
    {
        loadImage(imageView, media, null, placeHolderRes, !BYPASS_CACHE);
    }

    public void loadImage(final ImageView imageView, final Media media, final Bitmap placeHolder)
    {

        loadImage(imageView, media, null, placeHolder, !BYPASS_CACHE);
    }
    public void loadImage(final ImageView imageView, final Media media, final ProgressBar progressBar)
    {

        loadImage(imageView, media, progressBar, 0, !BYPASS_CACHE);
    }
    public void loadImage(final ImageView imageView, final Media media, final ProgressBar progressBar, final Bitmap placeHolder, boolean efficient)
    {
        // An early return needs a MediaTag that deep-equals this media and is marked loaded. A
        // pending tag (isLoaded false) lets the load run again, for example after a failed
        // download.
        Object tag = imageView.getTag();
        if (media != null && tag != null && tag instanceof MediaTag)
        {
            MediaTag mTag = (MediaTag) tag;
            if (deepEquals(media,mTag.media) && mTag.isLoaded)
                return;
        }
        Bitmap bmp = null;
        // With efficient false the RAM maps are skipped entirely, and loadFromCache does not store
        // its result either.
        if (efficient)
            bmp = loadFromRam(media);

        if (bmp ==null)
        {
            // The pending tag marks which media this view now wants; bindBitmap later accepts a
            // bitmap only if the bitmap's media deep-equals this one.
            MediaTag mediaTag = new MediaTag(media, false);
            imageView.setTag(mediaTag);
        }

        if(bmp != null)
        {
            // RAM hit: the bitmap is bound at once, with no crossfade and no registration.
            imageView.setTag(new MediaTag(media,true));
            imageView.setImageBitmap(bmp);
        }
        else if (media != null && media.mediaUrl != null && !media.mediaUrl.trim().isEmpty())
        {
            // Placeholder precedence: the given bitmap, then a RAM thumbnail of the same MediaId,
            // then a blank bitmap of the media's size, then nothing.
            if (placeHolder != null)
                imageView.setImageBitmap(placeHolder);
            else
            {
                // Looked up by MediaId alone, so a full-size load shows the blurred thumbnail
                // while the full image arrives.
                Bitmap thumb = mediaThumbnailMap.get(media.MediaId);
                if (thumb != null)
                    imageView.setImageBitmap(thumb);
                else if (media.Info.height > 0 && media.Info.width > 0)
                {
                    // ALPHA_8 keeps the blank bitmap at one byte per pixel, and the bitmap only
                    // gives the view the media's width and height; 640x480, for example, costs
                    // 307,200 bytes.
                    Bitmap.Config conf = Bitmap.Config.ALPHA_8; // see other conf types
                    Bitmap emptyBmp = Bitmap.createBitmap(media.Info.width, media.Info.height, conf);
                    imageView.setImageBitmap(emptyBmp);
                }
                else
                    imageView.setImageDrawable(null);
            }
            // Registered before the fetch starts, so the completion path, whether from the cache
            // or the server, finds this view.
            imageViewMediaMap.put(imageView, media);

            // A file at the cache path means an earlier download finished, because downloads write
            // to a part file first. Otherwise a server download starts, or one already running for
            // this variant serves the view, which is now registered.
            if (existsInCache(media))
            {
                loadFromCache(imageView, media, efficient);
            } else
                loadFromServer(imageView, media, progressBar);
        }
        else if (media != null && media.Info.height > 0 && media.Info.width > 0)
        {
            // No URL but known dimensions: only a blank bitmap of that size is shown, the tag
            // stays pending and nothing is fetched.
            Bitmap.Config conf = Bitmap.Config.ALPHA_8; // see other conf types
            Bitmap emptyBmp = Bitmap.createBitmap(media.Info.width, media.Info.height, conf);
            imageView.setImageBitmap(emptyBmp);
        }
        else
        {
            // Null media, or no URL and no dimensions: the view gets the given placeholder or is
            // left empty.
            if (placeHolder != null)
                imageView.setImageBitmap(placeHolder);
            else
                imageView.setImageDrawable(null);
        }
    }

    /**
     * A placeholder id of 0 means none; otherwise the resource is decoded anew on each call.
     */
    public void loadImage(final ImageView imageView, final Media media, final ProgressBar progressBar, @DrawableRes final int placeHolderRes, boolean efficient)
    {
        Bitmap bmp = null;
        if (placeHolderRes != 0)
            bmp = BitmapFactory.decodeResource(imageView.getResources(), placeHolderRes);
        loadImage(imageView,media,progressBar,bmp,efficient);
    }

    private boolean deepEquals(Media media, Media mediaTag)
    {
        // True only when both media and both Info objects are non-null and the MediaId, variant,
        // width and height all match. The URL is not compared, so a changed URL under the same id
        // and size counts as equal.
        return mediaTag != null && media != null && mediaTag.MediaId == media.MediaId && mediaTag.isThumbnail == media.isThumbnail && mediaTag.Info != null && media.Info != null && mediaTag.Info.height == media.Info.height && mediaTag.Info.width == media.Info.width;
    }

    public String getMediaCachePath(Media media)
    {
        // The .tmb suffix gives the thumbnail variant of a media its own file next to the
        // full-size one.
        return ApplicationContext.getInstance().getCacheDir() + "/" + ApplicationContext.getInstance().getMediaFileName(media) + (media.isThumbnail ? ".tmb" : "");
    }
    private void loadFromCache(final ImageView imageView, final Media media, final boolean efficient)
    {
        new CAsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                // Decoding and blurring run in doInBackground; only binding and storing happen in
                // onPostExecute.
                String path = getMediaCachePath(media);
                // With efficient true the decode is sized to the view's measured size. That size
                // is 0 before layout, and getBitmapEfficiently then decodes the file in full.
                Bitmap bmp = getBitmap(imageView, path, efficient);

                // Thumbnails are blurred after every decode, here and after a download, so the
                // cache file itself keeps the unblurred image.
                if (media.isThumbnail)
                    bmp = AndroidUtilities.BlurBuilder.blur(imageView.getContext(), bmp);

                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                // Binds every registered view for this media, not only the one that asked; a null
                // result is passed on as is.
                bindInAllImageViews(bitmap, media);
                // Only efficient loads fill the RAM cache, so a full-resolution decode is not kept
                // there.
                if (bitmap != null && efficient)
                {
                    store(media, bitmap);
                }
            }
        }.execute();
    }

    /**
     * Creates a voice upload task in mode 2 and parks it under key; nothing is sent until
     * beginUploadForChat is called with the same key. A second call with the same key replaces the
     * earlier task.
     */
    public void initiateUploadVoiceForChat(Context context, File voiceFile, long key)
    {
        UploadTask<File> uploadTask  = new FileUploadTask(context,null,voiceFile);
        uploadTask.setMode(2);

        uploadTaskForChatMap.put(key,uploadTask);
    }

    /**
     * Same as the voice case, for a bitmap.
     */
    public void initiateUploadForChat(Context context,Bitmap bmp, long key)
    {
        UploadTask<Bitmap> uploadTask  = new BitmapUploadTask(context,null,bmp);
        uploadTask.setMode(2);

        uploadTaskForChatMap.put(key,uploadTask);

    }

    public void beginUploadForChat(MediaUploadSlot mediaUploadSlot, final DownloadCallback callback, final long key)
    {
        // Requires an earlier initiate call with this key. A task that has already started is left
        // alone, so a repeated call adds no second callback.
        UploadTask uploadTask = uploadTaskForChatMap.get(key);
        if(!uploadTask.isStarted())
        {
            // Wraps the caller's callback so the task is dropped from uploadTaskForChatMap on
            // completion or failure before the caller hears of it; getUploadTaskForChat then
            // returns null for that key.
            DownloadCallback tempCallback = new DownloadCallback()
            {
                @Override
                public void downloadStarted()
                {
                    callback.downloadStarted();
                }

                @Override
                public void downloadProgress(int progress)
                {
                    callback.downloadProgress(progress);
                }

                @Override
                public void downloadCompleted()
                {
                    uploadTaskForChatMap.remove(key);
                    callback.downloadCompleted();

                }

                @Override
                public void downloadFailed()
                {
                    uploadTaskForChatMap.remove(key);
                    callback.downloadFailed();


                }
            };

            uploadTask.addDownloadCallback(tempCallback);

            // Both task types start with the slot's upload URI; any other UploadTask subtype
            // throws UnsupportedOperationException.
            if(uploadTask instanceof  BitmapUploadTask)
            {
                 BitmapUploadTask bitmapUploadTask = (BitmapUploadTask) uploadTask;
                 bitmapUploadTask.execute(mediaUploadSlot.uploadUri);
            }
            else if(uploadTask instanceof FileUploadTask)
            {
                FileUploadTask fileUploadTask = (FileUploadTask) uploadTask;
                fileUploadTask.execute(mediaUploadSlot.uploadUri);
            }
            else
                throw new UnsupportedOperationException("unsupported uploadTask");
        }

    }

    public UploadTask getUploadTaskForChat(long key)
    {
        return uploadTaskForChatMap.get(key);
    }

    /**
     * Finds only full-size, gallery and local-file downloads; thumbnail downloads live in a
     * separate map.
     */
    public DownloadTask getDownloadTask(Media media)
    {
        return mediaDownloadTaskMap.get(media.MediaId);
    }
    public void downloadToGallery(final Context context, final Media media)
    {
        downloadToGallery(context, media ,null);
    }

    public void downloadToGallery(final Context context, final Media media, final DownloadCallback callback)
    {

        // Skipped while a full-size image load, gallery download or local-file download holds this
        // MediaId; no callback is called in that case.
        if (!mediaDownloadTaskMap.containsKey(media.MediaId))
        {
            try
            {
                File outputDir = new File(ApplicationContext.getInstance().getTempPath());
                // The download goes to a uniquely named temp file, such as MED_42_<random>.tmp,
                // and replaces the local file only once it is complete.
                final File tempFile = File.createTempFile("MED_" + media.MediaId + "_", ".tmp", outputDir);
                FileOutputStream outputStream = new FileOutputStream(tempFile);

                DownloadCallback tempCallback = new DownloadCallback()
                {
                    @Override
                    public void downloadStarted()
                    {
                        if(callback != null)
                            callback.downloadStarted();
                    }

                    @Override
                    public void downloadProgress(int progress)
                    {
                        if(callback != null)
                            callback.downloadProgress(progress);

                    }

                    @Override
                    public void downloadCompleted()
                    {
                        // An existing file at the local path is deleted first so that the temp
                        // file can be renamed onto that path.
                        String localPath = ApplicationContext.getInstance().getLocalPath(media);
                        File file = new File(localPath);
                        if (file.exists())
                            file.delete();

                        try
                        {
                            file.createNewFile();
                            tempFile.renameTo(file);
                            // The media scanner broadcast lets the gallery pick up the new file.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(file);
                            mediaScanIntent.setData(contentUri);
                            context.sendBroadcast(mediaScanIntent);
                            if(callback !=null)
                                callback.downloadCompleted();

                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            tempFile.delete();
                            if(callback !=null)
                                callback.downloadFailed();
                        }

                        // Removed after success and after failure alike, so a later call can
                        // download this media again.
                        mediaDownloadTaskMap.remove(media.MediaId);
                    }

                    @Override
                    public void downloadFailed()
                    {
                        tempFile.delete();
                        mediaDownloadTaskMap.remove(media.MediaId);
                        if(callback !=null)
                            callback.downloadFailed();

                    }
                };

                DownloadTask downloadTask = new DownloadTask(context, outputStream, tempCallback);
                downloadTask.execute(media.getMediaUrl());
                mediaDownloadTaskMap.put(media.MediaId, downloadTask);
            } catch (IOException e)
            {
                // If the temp file cannot be created or opened, only a stack trace is printed; no
                // task is registered and no callback is called.
                e.printStackTrace();
            }
        }

    }
    /**
     * Synchronized so that two calls for the same MediaId and variant cannot both pass the check
     * below and start two downloads.
     */
    private synchronized void loadFromServer(final ImageView imageView, final Media media, final ProgressBar progressBar)
    {

        // Allows one download per MediaId and variant; a view arriving while one runs waits in
        // imageViewMediaMap for its result.
        if (!(media.isThumbnail ? mediaThumbnailDownloadTaskMap.containsKey(media.MediaId) : mediaDownloadTaskMap.containsKey(media.MediaId)))
        {

            try
            {
                final String localPath = getMediaCachePath(media);
                // The download writes to a part file that is renamed into the cache path when
                // complete, so existsInCache never reports a partial file. On failure it is deleted.
                final String partPath = localPath + ".part";
                final FileOutputStream outputStream = new FileOutputStream(partPath);
                // ProgressiveDownloadCallback takes the progress bar, and each override calls
                // super first before its own cache work.
                DownloadTask downloadTask = new DownloadTask(imageView.getContext(), outputStream, new ProgressiveDownloadCallback(progressBar)
                {
                    @Override
                    public void downloadCompleted()
                    {
                        super.downloadCompleted();
                        // Renamed before decoding, so the bitmap is read from the finished cache
                        // path and existsInCache finds that path from now on.
                        new File(partPath).renameTo(new File(localPath));
                        // Decoded at the measured size of the view that started the download,
                        // although every registered view receives this bitmap.
                        Bitmap bmp = getBitmap(imageView, localPath, true);
                        if (bmp != null)
                        {
                            if (media.isThumbnail)
                                bmp = AndroidUtilities.BlurBuilder.blur(imageView.getContext(), bmp);
                            store(media, bmp);
                        }
                        else
                        {
                            Log.w("MediaController", "Decoded bitmap is null. localPath: " + localPath + " and Media is " + media);
                        }
                        // Waiting views are bound and unregistered in the same pass.
                        bindInAllImageViews(bmp, media);
                        if (media.isThumbnail)
                            mediaThumbnailDownloadTaskMap.remove(media.MediaId);
                        else
                            mediaDownloadTaskMap.remove(media.MediaId);
                    }

                    @Override
                    public void downloadFailed()
                    {
                        super.downloadFailed();
                        try
                        {
                            // The stream is closed before the part file is deleted.
                            outputStream.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        File file = new File(partPath);
                        if (file.exists())
                            file.delete();
                        // Waiting views keep their placeholders and pending tags, so a later
                        // loadImage on them starts a fresh download.
                        clearImageViewsFor(media);

                        if (media.isThumbnail)
                            mediaThumbnailDownloadTaskMap.remove(media.MediaId);
                        else
                            mediaDownloadTaskMap.remove(media.MediaId);
                    }
                });

                // Registered before execute, so a call made right after this one sees the running
                // task.
                if (media.isThumbnail)
                    mediaThumbnailDownloadTaskMap.put(media.MediaId, downloadTask);
                else
                    mediaDownloadTaskMap.put(media.MediaId, downloadTask);
                downloadTask.execute(media.getMediaUrl());
            } catch (FileNotFoundException e)
            {
                // If the part file cannot be opened, the exception is only printed: no task is
                // registered and the view keeps its placeholder.
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every registration for this media's id and variant without touching the views
     * themselves.
     */
    private void clearImageViewsFor(Media media)
    {
        Set<ImageView> toRemove = new HashSet<>();
        for (Map.Entry<ImageView, Media> entry : imageViewMediaMap.entrySet())
        {
            // Matches by MediaId and variant. Views are unregistered whether or not a bitmap was
            // set on them.
            if (entry.getValue().MediaId == media.MediaId && entry.getValue().isThumbnail == media.isThumbnail)
                toRemove.add(entry.getKey());
        }

        for (ImageView view : toRemove)
            imageViewMediaMap.remove(view);
    }
    private void bindInAllImageViews(Bitmap bmp, Media media)
    {
        // Matching views are collected first and removed after the loop, because removing entries
        // while iterating the entry set throws ConcurrentModificationException.
        Set<ImageView> toRemove = new HashSet<>();
        for (Map.Entry<ImageView, Media> entry : imageViewMediaMap.entrySet())
        {
            // Matches by MediaId and variant. bindBitmap then applies the bitmap only to views whose
            // tag still deep-equals this media.
            if (entry.getValue().MediaId == media.MediaId && entry.getValue().isThumbnail == media.isThumbnail)
            {
                bindBitmap(bmp, entry.getKey(),media);
                toRemove.add(entry.getKey());
            }
        }

        for (ImageView view : toRemove)
            imageViewMediaMap.remove(view);
    }

    /**
     * Downloads straight to the media's local path, the file that existsInFiles checks, rather
     * than into the image cache; nothing is decoded or bound to views.
     */
    public synchronized void loadMediaFileFromServer(Context context, final Media media, final ProgressBar progressBar)
    {
        if (!mediaDownloadTaskMap.containsKey(media.MediaId))
        {
            try
            {
                // Opening the stream creates or truncates the local file at once, before any byte
                // arrives.
                FileOutputStream outputStream = new FileOutputStream(ApplicationContext.getInstance().getLocalPath(media));
                DownloadTask downloadTask = new DownloadTask(context, outputStream, new ProgressiveDownloadCallback(progressBar)
                {
                    @Override
                    public void downloadCompleted()
                    {
                        super.downloadCompleted();
                        mediaDownloadTaskMap.remove(media.MediaId);
                    }

                    @Override
                    public void downloadFailed()
                    {
                        super.downloadFailed();
                        // The partial file would pass for the downloaded one.
                        new File(ApplicationContext.getInstance().getLocalPath(media)).delete();
                        mediaDownloadTaskMap.remove(media.MediaId);
                    }
                });
                mediaDownloadTaskMap.put(media.MediaId, downloadTask);
                downloadTask.execute(media.getMediaUrl());
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stored as an ImageView tag: the media the view was last asked to show, and whether its
     * bitmap has been set.
     */
    private static class MediaTag
    {
        public Media media;
        public boolean isLoaded;

        public MediaTag(Media media, boolean isLoaded)
        {
            this.media = media;
            this.isLoaded = isLoaded;
        }
    }

    @SuppressWarnings("deprecation")
    private void bindBitmap(Bitmap bmp, ImageView key, Media media)
    {
        // Assumes any tag on the view is a MediaTag, since loadImage sets one before it registers
        // a view. A tag naming another media means the view was reused, and the bitmap is skipped.
        MediaTag tag = (MediaTag) key.getTag();
        if (tag == null || deepEquals(media,tag.media))
        {
            key.setTag(new MediaTag(media, true));
            // CircleImageView and RoundedImageView get the bitmap directly, without the crossfade.
            if (key instanceof CircleImageView || key instanceof RoundedImageView)
                key.setImageBitmap(bmp);
            else
            {
                // The crossfade starts from what the view shows now, usually the placeholder, or
                // from a fully transparent ColorDrawable(0) if the view shows nothing; the new
                // bitmap fades in over 300 ms.
                Drawable drawable = key.getDrawable();
                if (drawable == null)
                    drawable = new ColorDrawable(0);

                TransitionDrawable td =
                        new TransitionDrawable(new Drawable[]
                                {
                                        drawable,
                                        new BitmapDrawable(key.getContext().getResources(), bmp)
                                });

                key.setImageDrawable(td);
                td.startTransition(300);
            }
        }
    }

    /**
     * The drawable the view shows once a crossfade of bindBitmap has ended: the bitmap layer of
     * the TransitionDrawable, else the view's own drawable.
     */
    public static Drawable shownDrawable(ImageView imageView)
    {
        Drawable drawable = imageView.getDrawable();
        // Layer 1 is the BitmapDrawable that bindBitmap puts last; layer 0 is the drawable it
        // fades from.
        if (drawable instanceof TransitionDrawable)
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        return drawable;
    }

    private Bitmap getBitmap(ImageView imageView, String path, boolean efficient)
    {
        // With efficient false the file is decoded at full size; with true it is downsampled to
        // the view's measured size.
        return !efficient ? BitmapFactory.decodeFile(path) : getBitmapEfficiently(path, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    public static Bitmap getBitmapEfficiently(String path, int w, int h)
    {
        Bitmap bitmap;
        // A size of 0 or less, as before layout, or at or above the bound gives a full decode;
        // only a positive but out-of-range size is logged.
        if (w > 0 && w < 1073741823 && h > 0 && h < 1073741823)
            bitmap = decodeSampledBitmap(path, w, h);
        else
        {
            if (w > 0 && h > 0)
                Log.i("MediaController", String.format(Locale.US, "Abnormal image size. w=%d, h=%d", w, h));

            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight)
    {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass returns no bitmap and only fills options.outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The estimate is reqWidth * reqHeight * 32 bytes, so 1080x1920 counts as 66,355,200
        // bytes. If that exceeds the RAM budget left, the whole bitmap cache is cleared on the main
        // thread, which alone uses its maps.
        if(MediaController.getInstance().remaining()-(reqWidth*reqHeight*32)<0)
        { ApplicationContext.applicationHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    MediaController.getInstance().releaseAll();
                }
            });
        }
        // The posted release runs later on the main thread, so this decode goes ahead at once
        // whatever the budget.
        return BitmapFactory.decodeFile(path, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in either dimension keeps 1. Example: a 4000x3000
        // image for a 500x375 request gives quarters of 1000x750. The loop doubles 1 to 2
        // (1000>=500, 750>=375), then to 4 (500>=500, 375>=375), and stops at 250<500, so it
        // returns 4 and the decode is 1000x750.
        if (height > reqHeight || width > reqWidth)
        {

            // Because the loop tests quarters, whenever it runs the decoded size stays at least
            // twice the request in each dimension, as in 1000>=2*500 above.
            final int quarterHeight = height / 4;
            final int quarterWidth = width / 4;

            // Grow inSampleSize by powers of 2 while the reduced dimensions stay
            // at least the requested size, capped at 8.
            while ((quarterHeight / inSampleSize) >= reqHeight &&
                    (quarterWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
                // The loop stops once the value reaches 8, and the check below logs that case.
                if(inSampleSize==8)
                break;

            }
            if(inSampleSize >=8)
            {
                inSampleSize =8;
                Log.i("MediaController", String.format(Locale.US, "Large inSampleSize=%d", inSampleSize));
            }
        }
        return inSampleSize;
    }
    private Bitmap getScaledBitmap(Context context, String path)
    {
        ContentResolver mContentResolver = context.getContentResolver();
        Uri uri = Uri.fromFile(new File(path));
        try
        {
            InputStream in = mContentResolver.openInputStream(uri);

            //Decode image size only
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);

            if (in != null)
            {
                in.close();
            }

            int scale = 1;
            // maximum number of pixels of the resulting bitmap
            double textureLimit = 250000;
            while ((o.outWidth * o.outHeight * (1 / Math.pow(scale, 2))) > textureLimit)
            {
                scale++;
            }
            Log.d("MediaController", "scale = " + scale + ", orig-width: " + o.outWidth + ", orig-height: " + o.outHeight);
            in = mContentResolver.openInputStream(uri);

            Bitmap scaledBitmap;
            if (scale > 1)
            {
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                BitmapFactory.Options o1 = new BitmapFactory.Options();
                o1.inSampleSize = scale;
                Bitmap b = BitmapFactory.decodeStream(in, null, o1);

                // resize to desired dimensions
                int height = b.getHeight();
                int width = b.getWidth();
                Log.d("MediaController", "1th scale operation dimenions - width: " + width + ", height: " + height);

                double x;
                double y = Math.sqrt(textureLimit / ((double) width / height));
                x = (y / height) * width;

                scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
                b.recycle();
                System.gc();

            } else
            {
                scaledBitmap = BitmapFactory.decodeStream(in);
            }

            in.close();

            Log.d("MediaController", "bitmap size - width: " + scaledBitmap.getWidth() + ", height: " + scaledBitmap.getHeight());
            return scaledBitmap;

        } catch (IOException e)
        {
            Log.e("MediaController", e.getMessage(), e);
            return null;
        }
    }
    public Bitmap loadFromRam(Media media)
    {
        // A null media reads as a miss; the variant flag picks which map is read.
        return media != null ? (media.isThumbnail ? mediaThumbnailMap.get(media.MediaId) : mediaBitmapMap.get(media.MediaId)) : null;
    }
    public boolean existsInFiles(Media media)
    {
        // Checks the local-storage path used by downloadToGallery and loadMediaFileFromServer, not
        // the image cache; an empty or unreadable file counts as missing.
        File mediaFile = new File(ApplicationContext.getInstance().getLocalPath(media));
        if (mediaFile.exists() && mediaFile.isFile() && mediaFile.canRead() && (mediaFile.length() > 0))
            return true;
        return false;
    }

    public boolean existsInCache(Media media)
    {
        // Checks the variant-specific cache file; an empty or unreadable file counts as missing.
        File mediaFile = new File(getMediaCachePath(media));
        if (mediaFile.exists() && mediaFile.isFile() && mediaFile.canRead() && (mediaFile.length() > 0))
            return true;
        return false;
    }

    public boolean existsInLocal(Media media)
    {
        // True on a RAM hit, or on a non-empty, readable cache file for this variant.
        File mediaFile = new File(getMediaCachePath(media));
        if (loadFromRam(media) != null || (mediaFile.exists() && mediaFile.isFile() && mediaFile.canRead() && (mediaFile.length() > 0)))
            return true;
        return false;
    }

    public void cancelDownload(Media media)
    {
        // Only the full-size task map is searched, so a thumbnail download cannot be cancelled
        // here.
        DownloadTask task = mediaDownloadTaskMap.get(media.MediaId);
        if (task != null)
        {
            // A task already cancelled is dropped from the map; otherwise cancel(true) is
            // requested and the entry is left in place here.
            if (task.isCancelled())
                mediaDownloadTaskMap.remove(media.MediaId);
            else
                task.cancel(true);
        }
    }

    public void store(Media media, Bitmap bm)
    {
        int bytes = getBytes(bm);
        // The budget is checked before this bitmap is added. With a 100 MB budget and 101 MB held,
        // storing 4 MB clears both maps and leaves totalSize at 4 MB; with 99 MB held, it leaves
        // 103 MB until the next store.
        if(remaining()<0)
            releaseAll();
        totalSize += bytes;
        if (media.isThumbnail)
            mediaThumbnailMap.put(media.MediaId, bm);
        else
            mediaBitmapMap.put(media.MediaId, bm);
    }

    private long remaining()
    {
        // Negative once totalSize passes maxCacheSize.
        return maxCacheSize - totalSize;
    }

    public static int getBytes(Bitmap bm)
    {
        int bytes;
        // From API 19 the count is the memory allocated for the bitmap, which can exceed
        // getByteCount when the bitmap's memory is reused.
        if (Build.VERSION.SDK_INT >= 19)
            bytes = bm.getAllocationByteCount();
        else
            bytes = bm.getByteCount();

        return bytes;
    }

    public long releaseAndReturn()
    {
        // Sums the bytes held by both maps, clears them through releaseAll, and returns that sum.
        long totalReleased = 0;
        for (Map.Entry<Long, Bitmap> bitmapEntry : mediaBitmapMap.entrySet())
        {
            if (bitmapEntry != null && bitmapEntry.getValue() != null)
                totalReleased += getBytes(bitmapEntry.getValue());
            else
                Log.w("MediaController", "Something went wrong. bitmapEntry = " + bitmapEntry + (bitmapEntry == null ? "" : " and bitmapEntry.getValue() = " + bitmapEntry.getValue()));
        }
        for (Map.Entry<Long, Bitmap> bitmapEntry : mediaThumbnailMap.entrySet())
        {
            totalReleased += bitmapEntry.getValue().getByteCount();
        }

        releaseAll();

        return totalReleased;
    }

    public void releaseAll()
    {
        Log.i("MediaController", "Releasing bitmap from memory!");

        // Only the cache's references are dropped; bitmaps already bound to views stay in use
        // there.
        totalSize = 0;
        this.mediaBitmapMap.clear();
        this.mediaThumbnailMap.clear();

        long current = System.currentTimeMillis();
        // System.gc() runs at most once per five seconds: calls at 0 ms and 3000 ms trigger only
        // the first, and a further call at 6000 ms triggers another.
        if (current - lastGcCalledTime > 5000)
        {
            lastGcCalledTime = current;
            Log.i("MediaController", "Calling garbage collector.");
            System.gc();
        }
    }
}
