/*
 * Displays one content post inside a swipeable pager page and handles everything the reader can do
 * with it. onCreateView wires the views and shows any base content passed in the arguments. When
 * the page becomes visible, setUserVisibleHint starts LoadContentItemTask once, and its
 * onPostExecute fills the page, chooses the media or image path and loads related posts. Media
 * playback goes through the shared MediaPlayerController, and downloads report progress in
 * notification 100. Several fields tie the paths together: postMediaType steers scrolling, pausing
 * and surfaces; mediaToDownload makes back presses and related-item clicks ask before cancelling a
 * download; currentContent supplies the result returned to the caller.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.CAspectRatioVideoView;
import com.belvotix.core.android.widget.CRecyclerItemClickListener;
import com.belvotix.core.android.widget.CTouchyWebView;
import com.belvotix.core.android.widget.CVideoController;
import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.belvotix.core.android.widget.observablescrollview.ObservableScrollView;
import com.belvotix.core.android.widget.observablescrollview.ObservableScrollViewCallbacks;
import com.belvotix.core.android.widget.observablescrollview.ScrollState;
import com.belvotix.core.android.widget.observablescrollview.ScrollUtils;
import com.belvotix.core.android.widget.view.ViewHelper;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.MusicPlayerReceiver;
import com.talnebex.manmamanam.content.android.ProgressiveDownloadCallback;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.showcase.CustomShowcaseView;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.Product;
import com.talnebex.manmamanam.content.common.entity.RelatedContentsWrapper;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.ContentService;
import com.talnebex.manmamanam.content.service.ShopService;
import com.telerik.widget.list.RadListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives scroll callbacks from mScrollView to drive the parallax header and FAB. It is
 * registered on the video SurfaceHolder only when a video is played, so the display can be
 * attached. It also observes CallbackCenter for download cancellation.
 */
public class ContentItemFragment extends StandardFragment implements ObservableScrollViewCallbacks, SurfaceHolder.Callback, CallbackObserver {
    /**
     * Upper end of the notification progress bar, so download progress is passed as a percentage
     * from 0 to 100.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * Cap on the extra title scale computed in onScrollChanged, which keeps that value between 1
     * and 1.3.
     */
    private static final float MAX_TEXT_SCALE_DELTA = 0.3f;
    protected ObservableScrollView mScrollView;
    protected ImageView featuredMedia;
    private static final boolean showRelatedContents = true;
    protected TextView supplierName;
    protected TextView mTitleView;
    protected TextView contentTitle;
    protected TextView contentDescription;
    protected TextView contentDate;
    protected View mFab;
    /**
     * Read from margin_standard only when the FAB is enabled in onCreateView.
     */
    protected int mFabMargin;
    protected View mOverlayView;
    protected int mActionBarSize;
    protected int mFlexibleSpaceImageHeight;
    protected int mTabHeight;
    protected CTouchyWebView contentFullDescription;
    protected ImageView supplierProfilePic;
    private RadListView relatedList;
    protected TextView relatedListTitle;
    protected View buyBtn;
    protected ImageView backBtn;
    protected ImageView shareBtn;
    protected ImageView bookmarkBtn;
    protected ImageView commentBtn;
    protected ImageView likeBtn;
    protected RotateLoading rotateLoading;
    protected RotateLoading viewpagerRotateLoading;
    protected int mFlexibleSpaceShowFabOffset;
    /**
     * Starts false, matching the zero scale given to the FAB in onCreateView, so the first upward
     * scroll is what animates it in.
     */
    protected boolean mFabIsShown;
    /**
     * Service
     */
    protected ContentService contentService = ApplicationContext.getInstance().getService(ContentService.class);
    /**
     * Both services and the media controller are fetched from shared instances when the fragment
     * is constructed, before any view exists.
     */
    protected ShopService shopService = ApplicationContext.getInstance().getService(ShopService.class);
    protected MediaController mediaController = MediaController.getInstance();
    /**
     * Built by startDownloadNotification and reused by downloadNotification, which therefore must
     * run only after a download has started.
     */
    Notification notification;
    NotificationManager downloadNotificationManager;
    /**
     * Data
     */
    protected Content currentContent = null;
    /**
     * Filled by loadRelatedContents. getContentViewPagerItems and the related-item click handler
     * index into it by list position.
     */
    protected List<Content> relatedContents;
    /**
     * Non-null only between downloadStarted and downloadCompleted or downloadFailed. While it is
     * set, onBackPressed and itemClicked ask for confirmation first.
     */
    Media mediaToDownload = null;
    View contentActionsOverlay;
    /**
     * Bit flags tested against Media.TYPE_AUDIO and Media.TYPE_VIDEO. It stays 0 for posts without
     * media, so every audio and video branch in scrolling, pausing and surface handling is skipped
     * for them.
     */
    int postMediaType = 0;
    /**
     * Upper clamp for the header translations in onScrollChanged. At 0, the overlay, image and
     * media actions can only move up. prepare raises it to the header height for video.
     */
    float maxScroll = 0;
    // The SurfaceHolder used for the surfaceCreated/surfaceDestroyed events:
    SurfaceHolder videoHolder;
    CAspectRatioVideoView vidView;
    ViewGroup videoContainer;
    CVideoController controller;
    Context context;
    /**
     * Distinguishes the first surfaceCreated, which only attaches the display, from later ones,
     * which also refresh the controller.
     */
    boolean isCreated = false;
    /**
     * When true, surfaceCreated refreshes the pause/play button after the surface is recreated.
     */
    boolean isPlaying = true;
    private boolean showFab = true;
    private boolean isFullScreen = false;
    private boolean isLandscape = false;
    CRecyclerItemClickListener itemClickListener;
    boolean isLoaded = false;
    /**
     * Post id taken from the arguments. The value 0 means no load is started.
     */
    long content_to_show = 0;
    /**
     * Scroll position from the previous onScrollChanged call. Its difference from the new position
     * decides whether the FAB shows or hides.
     */
    int lastScrollY = 0;
    View rootView;
    RelativeLayout rootLayout;
    View mediaActionsLayout;
    View mediaPlayBtn;
    View mediaDownloadBtn;
    View mediaDownloadLayout;
    View mediaCancelDownloadBtn;
    boolean active = false;
    boolean prepared = false;
    boolean attemptForPrepare = false;
    /**
     * Step index of the showcase tutorial, advanced by each button click.
     */
    private int counter = 0;
    //Showcase View
    private ShowcaseView showcaseView;

    /**
     * Null until prepareVideoContent or playMedia fetches the shared instance. The pause paths
     * reach it only after currentPlayingMedia is set, which happens after playMedia has assigned
     * it.
     */
    MediaPlayerController mediaPlayerController;
    /**
     * Created in onCreateView. playMedia replaces it with the shared player of an audio entry or
     * with a fresh player for video.
     */
    MediaPlayer player;
    private MediaPlayer mp = null;
    /**
     * Media this fragment last started. It lets the pause paths check whether the controller is
     * still playing this fragment's media.
     */
    private Media currentPlayingMedia;

    /**
     * Action of the broadcast sent by the notification's close button to MusicPlayerReceiver. The
     * intent carries the content and media extras.
     */
    public static final String NOTIFY_DOWNLOAD_CLOSE = "com.talnebex.manmamanam.android.download.cancel";


    @Override
    public void fragmentBecameVisible() {
    }

    /**
     * Pauses only a video, and only when the controller's current media has the same MediaId as
     * the one this fragment started. Audio keeps playing when the page is swiped away.
     */
    @Override
    public void fragmentBecameInvisible() {
        if ((postMediaType & Media.TYPE_VIDEO) != 0 && (player != null) && (currentPlayingMedia != null)) {
            if (mediaPlayerController.currentPlayingMedia.media.MediaId == currentPlayingMedia.MediaId) {
                mediaPlayerController.pause(currentPlayingMedia);
            }
        }
    }

    /**
     * Registered in onCreateView and unregistered in onDestroy. For cancelDownloadMedia the Media
     * is expected at params[1]; params[0] is not read.
     */
    @Override
    public void callback(int key, Object... params) {
        if (key == CallbackCenter.cancelDownloadMedia) {
            cancelDownloadNotification((Media) params[1]);
        }
    }

    /**
     * Posts the custom-layout download notification under id 100. It returns without posting when
     * the fragment is detached and getContext is null.
     */
    public void startDownloadNotification(Content content, Media postmedia) {
        Context context = getContext();
        if (context == null) {
            Log.w(this.getClass().getSimpleName(), "GetContext is null");
            return;
        }

        String songName = content.Title;
        RemoteViews simpleContentView = new RemoteViews(context.getPackageName(),
                R.layout.download_notification);
        notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.download_icon)
                .setContentTitle(songName)
                .build();

        // The custom RemoteViews replace the builder's standard layout, so the title and progress
        // bar are set on simpleContentView ids.
        notification.contentView = simpleContentView;
        downloadNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(NOTIFY_DOWNLOAD_CLOSE, null, context, MusicPlayerReceiver.class);
        notificationIntent.putExtra("content", content);
        notificationIntent.putExtra("media", postmedia);

        // Request code 0 names one PendingIntent for this action; FLAG_UPDATE_CURRENT gives it the
        // content/media extras of the download starting now.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        simpleContentView.setOnClickPendingIntent(R.id.download_close, pendingIntent);
        notification.contentView.setTextViewText(R.id.player_song_name, songName);
        // The ongoing flag stops the user from swiping it away. Only cancel(100) in the download
        // callbacks or onDestroy removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        downloadNotificationManager.notify(100, notification);
    }

    /**
     * Re-posts under the same id 100, so the existing notification is updated in place rather than
     * a new one added.
     */
    public void downloadNotification(int mProgressStatus) {
        notification.contentView.setProgressBar(R.id.downloadProgress, MAX_PROGRESS, mProgressStatus, false);
        downloadNotificationManager.notify(100, notification);
    }

    /**
     * Stops the download through the media controller. The notification is removed only by the
     * download callbacks or onDestroy.
     */
    public void cancelDownloadNotification(Media media) {
        mediaController.cancelDownload(media);
    }

    /**
     * Passes only the id, so the page stays hidden behind the spinner until LoadContentItemTask
     * finishes.
     */
    public static ContentItemFragment newInstance(long id) {
        ContentItemFragment fragment = new ContentItemFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("id", id);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores the serialized base content alongside its id so onCreateView can fill the header at
     * once while the full post loads.
     */
    public static ContentItemFragment newInstance(Content baseContent) {
        ContentItemFragment fragment = new ContentItemFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("id", baseContent.PostId);
        bundle.putSerializable("VIEW_PAGER_BASE_CONTENT", baseContent);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Resetting isLoaded lets setUserVisibleHint start a fresh load for the next view this
     * fragment creates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onDestroy();
        isLoaded = false;
    }

    /**
     * Loads lazily for pager pages. isLoaded ensures a single LoadContentItemTask per view
     * lifetime however often visibility toggles, and an id of 0 never triggers a load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            content_to_show = this.getArguments().getLong("id");
            if (!isLoaded && content_to_show != 0) {
                isLoaded = true;
                new LoadContentItemTask().execute(content_to_show);
            }
        }
    }

    /**
     * Finds and wires every view, starts both spinners and shows the base content if one was
     * passed. The full post arrives later through LoadContentItemTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.activity_content_item, null);

        vidView = (CAspectRatioVideoView) rootView.findViewById(R.id.myVideo);
        player = new MediaPlayer();
        controller = new CVideoController(context);
        videoContainer = ((ViewGroup) rootView.findViewById(R.id.videoHolder));
        // Paired with unregisterAll in onDestroy.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.cancelDownloadMedia, this);
        mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        mFlexibleSpaceShowFabOffset = getResources().getDimensionPixelSize(R.dimen.flexible_space_show_fab_offset);
        mActionBarSize = ((StandardActivity) getActivity()).getActionBarSize();
        mTabHeight = getResources().getDimensionPixelSize(R.dimen.actionBarSize);

        featuredMedia = (ImageView) rootView.findViewById(R.id.image);
        mediaActionsLayout = rootView.findViewById(R.id.mediaActionsLayout);
        mediaPlayBtn = rootView.findViewById(R.id.mediaPlayBtn);
        mediaDownloadBtn = rootView.findViewById(R.id.mediaDownloadBtn);
        mediaDownloadLayout = rootView.findViewById(R.id.mediaDownloadLayout);
        mediaCancelDownloadBtn = rootView.findViewById(R.id.mediaCancelDownloadBtn);
        contentActionsOverlay = rootView.findViewById(R.id.contentActionsOverlay);
        rootLayout = ((RelativeLayout) rootView.findViewById(R.id.rootLayout));
        rotateLoading = ((RotateLoading) rootView.findViewById(R.id.rotateloading));
        viewpagerRotateLoading = ((RotateLoading) rootView.findViewById(R.id.viewpagerRotateloading));

        // The overlay consumes every touch until a load succeeds and hides it, so the action
        // buttons cannot be used on a half-filled page.
        contentActionsOverlay.setVisibility(View.VISIBLE);
        contentActionsOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Both spinners run until LoadContentItemTask.onPostExecute stops them, whether the load
        // succeeds or fails.
        viewpagerRotateLoading.setVisibility(View.VISIBLE);
        viewpagerRotateLoading.start();
        rotateLoading.setVisibility(View.VISIBLE);
        rotateLoading.start();
        mOverlayView = rootView.findViewById(R.id.overlay);
        mScrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        mScrollView.setScrollViewCallbacks(this);
        mTitleView = (TextView) rootView.findViewById(R.id.title);
        mTitleView.setText(getActivity().getTitle());
        mTitleView.setText("شرکت یک");
        // The in-layout title replaces the activity title. setContent later overwrites it with the
        // page name.
        getActivity().setTitle(null);
        mFab = rootView.findViewById(R.id.fab);
        // The FAB starts at scale 0, consistent with mFabIsShown being false, and showFab animates
        // it to full size.
        if (showFab) {
            mFab.setVisibility(View.VISIBLE);
            mFabMargin = getResources().getDimensionPixelSize(R.dimen.margin_standard);
            ViewHelper.setScaleX(mFab, 0);
            ViewHelper.setScaleY(mFab, 0);
        } else {
            mFab.setVisibility(View.GONE);
        }

        contentFullDescription = (CTouchyWebView) rootView.findViewById(R.id.contentFullDescription);
        // Consuming long clicks and disabling them keeps long-presses on the HTML body from
        // starting selection or giving haptic feedback.
        contentFullDescription.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        contentFullDescription.setLongClickable(false);
        contentFullDescription.setHapticFeedbackEnabled(false);

        contentDate = (TextView) rootView.findViewById(R.id.contentDate);
        contentTitle = (TextView) rootView.findViewById(R.id.contentTitle);
        supplierName = (TextView) rootView.findViewById(R.id.supplierName);
        mTitleView = (TextView) rootView.findViewById(R.id.title);
        contentDescription = (TextView) rootView.findViewById(R.id.contentDescription);
        buyBtn = rootView.findViewById(R.id.buyBtn);
        relatedListTitle = (TextView) rootView.findViewById(R.id.relatedListTitle);
        supplierProfilePic = (ImageView) rootView.findViewById(R.id.supplierProfilePic);
        relatedList = (RadListView) rootView.findViewById(R.id.relatedList);


        // The cast requires the host activity to be ContentItemViewPagerActivity.
        backBtn = (ImageView) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ContentItemViewPagerActivity) getActivity()).onBackPressed();
            }
        });
        bookmarkBtn = ((ImageView) rootView.findViewById(R.id.bookmarkBtn));
        shareBtn = ((ImageView) rootView.findViewById(R.id.shareBtn));
        commentBtn = ((ImageView) rootView.findViewById(R.id.commentBtn));
        likeBtn = ((ImageView) rootView.findViewById(R.id.likeBtn));

        content_to_show = this.getArguments().getLong("id");
        Content baseContent = (Content) getArguments().getSerializable("VIEW_PAGER_BASE_CONTENT");
        // With no base content the whole layout stays hidden until LoadContentItemTask makes it
        // visible.
        if (baseContent != null)
            setContent(baseContent);
        else
            rootLayout.setVisibility(View.GONE);
        // Scroll to the specified offset after layout
        ScrollUtils.addOnGlobalLayoutListener(mScrollView, new Runnable() {
            @Override
            public void run() {
                // Runs after layout so the overlay has a real height when the initial translations
                // and alphas are applied at scroll position 0.
                onScrollChanged(0, false, false);
            }
        });
        // Keeps the screen on while the post is open. onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getUserVisibleHint()) {
            // The tutorial is shown only for the visible page, and only while the stored flag
            // parses as anything other than true. A missing preference defaults to false.
            boolean showcasePassed = Boolean.parseBoolean(ApplicationContext.getInstance().getFromPreferences("PREF_SHOWCASE_PASSED_CONTENTITEMACTIVITY", "false", false));
            if (!showcasePassed)
                setShowCase();
        }
        // Any touch on the root shows the media controller and is consumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                controller.show();
                return true;
            }
        });
        return rootView;
    }

    /**
     * Fills the header, supplier row, brief description and date from content. It resets the media
     * area to image mode: video hidden, spacer and featured image shown.
     */
    private void setContent(Content content) {
        // A missing Page is replaced in place with a Type 3 placeholder. This keeps Page.Name
        // non-null for the analytics in the tasks, and Type 3 disables supplier navigation below.
        if (content.Page == null) {
            content.Page = new Page();
            content.Page.Name = "ناشناس";
            content.Page.Type = 3;
        }
        mTitleView.setText(content.Page.Name);
        supplierName.setText(content.Page.Name);
        contentDescription.setText(content.BriefDescription);
        // A null date gets fixed placeholder text. Otherwise the elapsed time is measured against
        // the app's NTP time rather than the device clock.
        if (content.PublishDate == null)
            contentDate.setText("تاریخ نامعین");
        else
            contentDate.setText(Utils.timeElapsedFromDate(content.PublishDate.getTime(), ApplicationContext.getInstance().getNTPTime()));
        mediaController.loadImage(supplierProfilePic, content.Page.Icon, R.drawable.samplepic_2);
        contentTitle.setText(content.Title);

        mediaController.loadImage(featuredMedia, content.FeaturedMedia);

        // The margins are zeroed on the scroll view's current layout params object.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mScrollView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);

        videoContainer.setVisibility(View.GONE);
        vidView.setVisibility(View.GONE);
        rootView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
        featuredMedia.setVisibility(View.VISIBLE);
        // Only Type 3 pages get no click listener, so the placeholder page never opens a page
        // screen.
        if (content.Page.Type != 3)
            supplierName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (content.Page.Type != 3) {
                        // Type 1 opens as a page and every other navigable type as a topic.
                        startActivity(PageAdapter.getPageIntent(getActivity(), content.Page));
                    }
                }
            });
    }

    /**
     * Image-only path for posts without PostMedias. It hides the video views and media actions and
     * shows the featured image.
     */
    private void prepareImageContent(final Content content) {
        videoContainer.setVisibility(View.GONE);
        vidView.setVisibility(View.GONE);
        mediaActionsLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
        featuredMedia.setVisibility(View.VISIBLE);
        mediaController.loadImage(featuredMedia, content.FeaturedMedia);
    }

    /**
     * Only the first PostMedia is used. It sets postMediaType, wires the play, download and cancel
     * buttons, and picks the local file or remote URL as the play source.
     */
    private void prepareVideoContent(final Content content) {
        final Media postMedia = content.PostMedias.get(0).Media;
        postMediaType = postMedia.Type;
        mediaPlayerController = MediaPlayerController.getInstance();
        MediaPlayerController.PlayableMedia playableMedia = mediaPlayerController.mediaPlayableMediaMap.get(postMedia.MediaId);
        // An audio item already playing in the shared controller is rejoined at once. playMedia is
        // then given a null URI array, which is safe because reusing an existing audio entry never
        // reads vidUri.
        if (playableMedia != null && (postMedia.Type & Media.TYPE_AUDIO) != 0 && playableMedia.isPlaying()) {
            playMedia(postMedia, content, null);
        }
        else{
            mediaActionsLayout.setVisibility(View.VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so showing it during a
        // download does not shift the buttons.
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        String vidUriStr;
        // A file already in local storage is played from its local path and the download controls
        // are hidden. Otherwise the remote mediaUrl is used and the download button is offered.
        if (mediaController.existsInFiles(postMedia)) {
            vidUriStr = ApplicationContext.getInstance().getLocalPath(postMedia);
            mediaDownloadLayout.setVisibility(View.GONE);
        } else {
            mediaDownloadLayout.setVisibility(View.VISIBLE);
            mediaDownloadBtn.setVisibility(View.VISIBLE);
            vidUriStr = postMedia.mediaUrl;
        }
        // A one-element array lets downloadCompleted swap in the local URI. The play listener
        // reads vidUri[0] at click time, so playing after a finished download uses the file.
        final Uri vidUri[] = {Uri.parse(vidUriStr)};
        mediaDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationContext.getInstance().prepareDirectories();
                // Below API 23 storage access is granted at install time. Otherwise the system
                // request is made unless the rationale check returns true, i.e. the user has
                // refused it before; then an explanatory dialog is shown instead of requesting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    downloadToGallery();
                } else if (ApplicationContext.checkGroupPermissions(ApplicationContext.STORAGE_PERMISSIONS)) {
                    downloadToGallery();
                } else if (!ApplicationContext.shouldShowRequestPermissionGroup(getActivity(), ApplicationContext.STORAGE_PERMISSIONS)) {
                    // Request code 5 is matched in onRequestPermissionsResult, which retries the
                    // download on a grant.
                    requestPermissions(ApplicationContext.STORAGE_PERMISSIONS, 5);
                } else {
                    ApplicationContext.createPermissionDialog(getActivity(), getString(R.string.app_name), getString(R.string.PermissionNoStorage));
                }
            }

            // Starts the download with a callback that toggles the buttons, tracks mediaToDownload
            // and keeps notification 100 in step with progress.
            protected void downloadToGallery() {
                mediaController.downloadToGallery(getActivity(), postMedia, new ProgressiveDownloadCallback(progressBar) {
                    // Integer division makes -1 / 5 equal 0, so progress 0 does not post. The
                    // first update comes at 5, then one per 5-percent bucket: after 5 (bucket 1),
                    // 7 is skipped and 10 (bucket 2) posts.
                    int lastProgress = -1;

                    // Marks the download active by setting mediaToDownload. This makes back
                    // presses and related-item clicks confirm before cancelling.
                    @Override
                    public void downloadStarted() {
                        super.downloadStarted();
                        mediaDownloadBtn.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        mediaCancelDownloadBtn.setVisibility(View.VISIBLE);
                        mediaToDownload = postMedia;
                        startDownloadNotification(content, postMedia);
                    }

                    // The URI and controls change only when the file is found afterwards. The
                    // notification is removed and mediaToDownload cleared in either case.
                    @Override
                    public void downloadCompleted() {
                        super.downloadCompleted();
                        if (mediaController.existsInFiles(postMedia)) {
                            String vidUriStr = ApplicationContext.getInstance().getLocalPath(postMedia);
                            vidUri[0] = Uri.parse(vidUriStr);
                            mediaDownloadLayout.setVisibility(View.GONE);
                        }
                        downloadNotificationManager.cancel(100);
                        mediaToDownload = null;

                    }

                    @Override
                    public void downloadProgress(int progress) {
                        super.downloadProgress(progress);
                        // Only a change of 5-percent bucket re-posts the notification, which
                        // limits updates to about twenty per download.
                        if (progress / 5 > lastProgress / 5) {
                            lastProgress = progress;
                            downloadNotification(progress);
                        }
                    }

                    // Restores the download button and hides progress and cancel controls, so the
                    // user can try again.
                    @Override
                    public void downloadFailed() {
                        super.downloadFailed();
                        mediaDownloadBtn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        mediaCancelDownloadBtn.setVisibility(View.GONE);
                        mediaToDownload = null;
                        downloadNotificationManager.cancel(100);
                        // The toast is skipped when the fragment has already detached.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "خطا در دریافت فایل", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Asks the media controller to stop the download and restores the download button
        // immediately, without waiting for a callback.
        mediaCancelDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.cancelDownload(postMedia);
                mediaDownloadBtn.setVisibility(View.VISIBLE);
                mediaCancelDownloadBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        // Plays from vidUri[0] as it is at click time.
        mediaPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMedia(postMedia, content, vidUri);
            }
        });
    }

    /**
     * Shows the player area and builds or reuses a PlayableMedia in MediaPlayerController, then
     * starts playback. Audio reuses an existing shared player; video always gets a new MediaPlayer
     * bound to this fragment's surface.
     */
    private void playMedia(final Media postMedia, Content content, final Uri[] vidUri) {
        mediaActionsLayout.setVisibility(View.GONE);
        // Audio keeps the featured image visible behind a transparent container so the artwork
        // shows under the controller. Video hides the image to make room for the picture.
        if ((postMediaType & Media.TYPE_AUDIO) != 0) {
            vidView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.VISIBLE);
            featuredMedia.setVisibility(View.VISIBLE);
            videoContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            vidView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.VISIBLE);
            featuredMedia.setVisibility(View.GONE);
        }
        // For video, each ACTION_DOWN toggles the controller. For audio the controller is shown
        // without timeout and the touch is not consumed; other actions are consumed.
        vidView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    if ((postMediaType & Media.TYPE_VIDEO) != 0) {
                        if (!controller.isShowing()) {
                            controller.show();
                        } else {
                            controller.hide();
                        }
                        return true;
                    } else {
                        controller.show(0);
                        return false;
                    }
                return true;
            }
        });

        // The holder is taken before prepare. It is passed to a new PlayableMedia and, for video,
        // receives this fragment as callback so surfaceCreated can attach the display.
        videoHolder = vidView.getHolder();
        vidView.requestFocus();
        // Set before prepare because prepare branches on it to configure video or audio mode.
        postMediaType = postMedia.Type;
        prepare();
        mediaPlayerController = MediaPlayerController.getInstance();
        MediaPlayerController.PlayableMedia playableMedia = mediaPlayerController.mediaPlayableMediaMap.get(postMedia.MediaId);
        // An existing audio entry keeps its player and only gets this fragment's controller. A
        // missing entry, or any video, gets a new player whose fullscreen hooks call back into
        // this fragment. An existing entry with neither flag matches no branch here.
        if (playableMedia != null && (postMediaType & Media.TYPE_AUDIO) != 0) {
            player = playableMedia.mediaPlayer;
            playableMedia.setController(controller);
        } else if (playableMedia == null || (postMediaType & Media.TYPE_VIDEO) != 0) {
            player = new MediaPlayer();
            playableMedia = new MediaPlayerController.PlayableMedia(getActivity(), postMedia, player, controller, vidUri[0], featuredMedia, currentContent, videoHolder) {
                @Override
                public void setFullScreen(boolean isFullScreen) {
                    ContentItemFragment.this.setFullScreen(isFullScreen);
                }

                @Override
                public boolean isFullScreen() {
                    return ContentItemFragment.this.isFullScreen();
                }

                @Override
                public void toggleFullScreen() {
                    ContentItemFragment.this.toggleFullScreen();
                }
            };
            mediaPlayerController.init(getActivity(), playableMedia);
            playableMedia.setController(controller);
        }
        // Audio plays through the entry's own player. Video first registers the surface callback
        // so the display can be attached once the surface exists.
        if ((postMediaType & Media.TYPE_AUDIO) != 0) {
            mediaPlayerController.play(postMedia, playableMedia.mediaPlayer);
        } else if ((postMediaType & Media.TYPE_VIDEO) != 0) {
            videoHolder.addCallback(ContentItemFragment.this);
            mediaPlayerController.play(postMedia, player);
        }
        // Recorded so onPause and fragmentBecameInvisible can pause this media and no other.
        currentPlayingMedia = postMedia;
    }

    /**
     * Only the first result is checked. On a grant the download button is clicked again,
     * re-entering the permission check, which now passes and starts the download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ApplicationContext.getInstance().prepareDirectories();
            mediaDownloadBtn.performClick();
        }
    }

    private void updateLikeState(Content content) {
        if (content.isLiked)
            likeBtn.setImageResource(R.drawable.ic_liked_30dp);
        else
            likeBtn.setImageResource(R.drawable.ic_like_30dp);
    }

    private void updateBookmarkState(Content content) {
        if (content.isBookmarked)
            bookmarkBtn.setImageResource(R.drawable.ic_bookmarked_white_30dp);
        else
            bookmarkBtn.setImageResource(R.drawable.ic_bookmark_white_30dp);
    }

    /**
     * Bookmarks or unbookmarks according to isBookmarked on a background thread. It then refreshes
     * the icon from the returned object and broadcasts BookmarkDidUpdated.
     */
    private void bookmark(final Content content) {
        new AsyncTask<Content, Void, Content>() {
            @Override
            protected Content doInBackground(Content... content) {
                if (content[0].isBookmarked)
                    contentService.unBookmark(content[0]);
                else
                    contentService.bookmark(content[0]);
                return content[0];
            }

            @Override
            protected void onPostExecute(Content content) {
                updateBookmarkState(content);
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.BookmarkDidUpdated, content);
            }
        }.execute(content);
    }

    /**
     * Writes the shown featured bitmap as a quality-100 JPEG into the public pictures directory
     * and sends it with the post title through a chooser. Any exception is printed and nothing is
     * shared.
     */
    private void share(final Content content, ImageView imageView) {
        try {
            // A null drawable throws here and the catch below swallows it, so sharing silently
            // does nothing.
            Bitmap bitmap = ((BitmapDrawable) MediaController.shownDrawable(imageView)).getBitmap();
            if (bitmap != null) {
                // A fixed US locale keeps the file name's timestamp format independent of the
                // device locale.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                final String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File img = File.createTempFile(imageFileName, ".jpg", storageDir);
                if (img.exists()) {
                    img.delete();
                }
                OutputStream outStream = new FileOutputStream(img);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
                Intent share = new Intent(Intent.ACTION_SEND);
                // The wildcard type lets both text and image handlers appear in the chooser.
                share.setType("*/*");
                share.putExtra(Intent.EXTRA_TEXT, String.format("http://app-share.example/\n%s",
                        content.Title));
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(img));
                startActivity(Intent.createChooser(share, "ارسال به"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies src onto a new bitmap of the same size and config, then draws the logo scaled to 100
     * px wide at offset (20, 20).
     */
    private Bitmap addWaterMark(final Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();

        final Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Bitmap waterMark = BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_logo_manmamanam);
        // Keeps the logo's aspect ratio. For example, a 200x50 logo gives a ratio of 4 and is
        // scaled to 100x25.
        float ratio = (float) waterMark.getWidth() / waterMark.getHeight();
        waterMark = Bitmap.createScaledBitmap(waterMark, 100, (int) (100 / ratio), false);

        canvas.drawBitmap(waterMark, 20, 20, null);
        return result;

    }

    /**
     * Refreshes the icon from the current isLiked flag, then runs LikeTask to toggle it on the
     * server.
     */
    private void like(final Content content) {

        LikeTask likeTask = new LikeTask();
        updateLikeState(content);
        likeTask.execute(content);
    }

    /**
     * Derives header parallax, overlay fade, title position and FAB visibility from scrollY. For
     * example, with a 240 px header and 56 px action bar, flexibleRange is 184, so scrollY 92
     * gives overlay alpha 0.5.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        float flexibleRange = mFlexibleSpaceImageHeight - mActionBarSize;
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, maxScroll));
        // The image and media actions move at half the scroll speed, with integer halving, clamped
        // like the overlay.
        ViewHelper.setTranslationY(featuredMedia, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, maxScroll));
        ViewHelper.setTranslationY(mediaActionsLayout, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, maxScroll));
        // Change alpha of overlay
        float alpha = ScrollUtils.getFloat(scrollY / flexibleRange, 0, 1);
        if ((postMediaType & Media.TYPE_AUDIO) != 0) {
            // For audio, the controller container follows the scroll up to a floor below the
            // overlay, and the controller alpha never drops under 0.85.
            int min = minOverlayTransitionY + AndroidUtilities.dp(26) + mTabHeight;
            controller.setAlpha(Math.max(alpha, 0.85f));
            ViewHelper.setTranslationY(videoContainer, ScrollUtils.getFloat(-scrollY, min, 0));
        }
        ViewHelper.setAlpha(mOverlayView, alpha);
        // Media actions fade as the overlay appears, but their alpha never exceeds 0.85.
        ViewHelper.setAlpha(mediaActionsLayout, Math.min(1f - alpha, 0.85f));
        float scale = 1 + ScrollUtils.getFloat((flexibleRange - scrollY) / flexibleRange, 0, MAX_TEXT_SCALE_DELTA);
        ViewHelper.setPivotX(mTitleView, 0);
        ViewHelper.setPivotY(mTitleView, 0);
        ViewHelper.setScaleX(mTitleView, 1);
        ViewHelper.setScaleY(mTitleView, 1);
        // Translate title text
        int maxTitleTranslationY = (int) (mFlexibleSpaceImageHeight - mTitleView.getHeight());
        // The title height cancels out, leaving header + tab height - scrollY, floored at 0. With
        // a 240 px header and 56 px tab it sits at 296 and reaches 0 at scrollY 296.
        int titleTranslationY = Math.max(maxTitleTranslationY - scrollY + mTitleView.getHeight() + mTabHeight, 0);
        ViewHelper.setTranslationY(mTitleView, titleTranslationY);
        // A move of more than 10 px since the last callback decides the FAB. From 100 to 115 the
        // difference is -15, so it hides; from 115 to 100 it is 15, so it shows.
        if (showFab) {
            // Show/hide FAB
            if (lastScrollY - scrollY < -10) {
                hideFab();
            } else if (lastScrollY - scrollY > 10) {
                showFab();
            }
            lastScrollY = scrollY;
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * The flag guard avoids restarting the same animation. Cancelling first stops a running hide
     * from finishing over the show.
     */
    private void showFab() {
        if (!mFabIsShown) {
            mFab.animate().cancel();
            mFab.animate().scaleX(1).scaleY(1).setDuration(200).start();
            mFabIsShown = true;
        }
    }

    /**
     * Mirrors showFab, shrinking to scale 0 over 200 ms.
     */
    private void hideFab() {
        if (mFabIsShown) {
            mFab.animate().cancel();
            mFab.animate().scaleX(0).scaleY(0).setDuration(200).start();
            mFabIsShown = false;
        }
    }

    /**
     * Fullscreen is left first without closing. With no loaded content the activity just finishes.
     * Otherwise the bookmark state and post id are returned as RESULT_OK so the caller can update
     * its list.
     */
    private void onBackPressedFinalize() {
        if (isFullScreen()) {
            toggleFullScreen();
        } else if (currentContent == null) {
            ContentItemViewPagerActivity activity = (ContentItemViewPagerActivity) getActivity();
            if (activity != null)
                activity.finish();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("bookmarked", currentContent.isBookmarked);
            returnIntent.putExtra("content_id", currentContent.PostId);
            getActivity().setResult(StandardActivity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }

    /**
     * During a download this only shows a confirmation dialog. OK cancels the download and
     * finalizes; No closes the dialog. Without a download it finalizes at once. It returns the
     * host activity.
     */
    public FragmentActivity onBackPressed() {
        if (mediaToDownload != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
            TextView tv = (TextView) dialogView.findViewById(R.id.alertDescription);
            TextView txtTitleAlert = (TextView) dialogView.findViewById(R.id.txtAlertTitle);
            txtTitleAlert.setText("توجه");
            tv.setText("در صورت برگشت،عملیات دانلود کنسل می شود. آیا تمایل دارید؟");
            dialogBuilder.setView(dialogView);
            TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);
            TextView txtOk = (TextView) dialogView.findViewById(R.id.txtOk);
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaToDownload != null)
                        mediaController.cancelDownload(mediaToDownload);
                    onBackPressedFinalize();
                }
            });
            txtNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });
        } else if (mediaToDownload == null) {
            onBackPressedFinalize();
        }
        return getActivity();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The display is attached on every creation because a recreated surface needs it again. After
     * the first creation the controller is refreshed too. An IllegalStateException is printed and
     * leaves isCreated unchanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (!isCreated) {
                player.setDisplay(holder);

            } else {
                player.setDisplay(holder);
                if (isPlaying)
                    controller.updatePausePlay();
                if ((postMediaType & Media.TYPE_AUDIO) != 0)
                    controller.show(0);
                else if ((postMediaType & Media.TYPE_VIDEO) != 0) {
                    controller.show();
                }
            }
            // Set only after setDisplay succeeds.
            isCreated = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears keep-screen-on and pauses video under the same rule as fragmentBecameInvisible.
     */
    @Override
    public void onPause() {
        super.onPause();
        active = false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if ((postMediaType & Media.TYPE_VIDEO) != 0 && (player != null) && (currentPlayingMedia != null)) {
            if (mediaPlayerController.currentPlayingMedia.media.MediaId == currentPlayingMedia.MediaId) {
                mediaPlayerController.pause(currentPlayingMedia);
            }
        }
    }

    /**
     * Unregisters from CallbackCenter and removes notification 100 so it does not outlive the
     * fragment. getActivity must still return the activity here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackCenter.getInstance().unregisterAll(this);
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(100);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Anchors the controller to the video container and sets the mode from postMediaType. The
     * relayout is posted to the UI thread.
     */
    private void prepare() {
        prepared = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vidView.requestLayout();
                vidView.invalidate();
            }
        });
        controller.setAnchorView(videoContainer);
        controller.updatePausePlay();
        // Video lets the header translate down by up to its height and auto-hides the controller
        // after 3000 ms. It also allows fullscreen.
        if ((postMediaType & Media.TYPE_VIDEO) != 0) {
            maxScroll = mFlexibleSpaceImageHeight;
            controller.setDefaultTimeout(3000);
            controller.show();
            controller.setFullScreenEnabled(true);
        } else {
            // Audio hides the video surface by alpha and keeps the controller permanently visible,
            // since timeout 0 means no auto-hide. It disables fullscreen and pads the container by
            // the action bar height.
            vidView.setAlpha(0);
            controller.setDefaultTimeout(0);
            controller.show(0);
            controller.setFullScreenEnabled(false);
            videoContainer.setPadding(0, getResources().getDimensionPixelSize(R.dimen.actionBarSize), 0, 0);
        }
    }

    /**
     * Fullscreen
     */
    public boolean isFullScreen() {
        // Used by the PlayableMedia hooks and onBackPressedFinalize.
        return isFullScreen;
    }

    /**
     * Fullscreen locks landscape, fills the parent and sets the fullscreen window flag. Leaving it
     * locks portrait and restores the header height.
     */
    private void setFullScreen(boolean isFullScreen) {
        RelativeLayout.LayoutParams params;
        if (isFullScreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.flexible_space_header_height));
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Stored before updateFullScreen so the controller reads the new state.
        this.isFullScreen = isFullScreen;
        controller.updateFullScreen();
        videoContainer.setLayoutParams(params);
    }

    /**
     * Paging takes the value from before the toggle. Entering fullscreen (false to true) disables
     * paging; leaving it (true to false) enables it again.
     */
    public void toggleFullScreen() {
        ((ContentItemViewPagerActivity) getActivity()).setPagingEnabled(this.isFullScreen);
        setFullScreen(!isFullScreen);
    }

    /**
     * ShowCase View
     */
    private void setShowCase() {
        // Builds a touch-blocking tutorial over the bookmark button. The passed flag is saved
        // immediately, so the tutorial shows only once even if it is not finished.
        Button customButton = (Button) (getActivity().getLayoutInflater()).inflate(R.layout.showcase_custom_button, null);
        CustomShowcaseView showcaseDrawer = new CustomShowcaseView(getResources());
        float height = getResources().getDimension(R.dimen.custom_showcase_height);
        float width = getResources().getDimension(R.dimen.custom_showcase_width);
        showcaseDrawer.customShowcaseSize(width, height);
        showcaseView = new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(bookmarkBtn))
                .setShowcaseDrawer(showcaseDrawer)
                .blockAllTouches()
                .replaceEndButton(customButton)
                .build();
        // Saved as soon as the tutorial is built, before any step is completed.
        ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_CONTENTITEMACTIVITY", String.valueOf(true), false);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lps.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        int margin = AndroidUtilities.dp(16);
        lps.setMargins(0, 0, 0, margin);

        showcaseView.setButtonPosition(lps);

        // Click trace: counter 0 moves to like, 1 moves to comment and relabels the button, 2
        // falls through to hide. Counter ends at 4, so case 3 is not reached from case 2.
        showcaseView.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (counter) {
                    case 0:
                        showcaseView.setShowcase(new ViewTarget(likeBtn), true);
                        showcaseView.setContentText(getString(R.string.tutorialLikeText));
                        showcaseView.setContentTitle(getString(R.string.tutorialLikeTitle));
                        showcaseView.forceTextPosition(1);
                        break;
                    case 1:
                        showcaseView.setShowcase(new ViewTarget(commentBtn), true);
                        showcaseView.setContentTitle(getResources().getString(R.string.tutorialComment));
                        showcaseView.forceTextPosition(1);
                        showcaseView.setContentText(getString(R.string.tutorialCommentText));
                        showcaseView.setButtonText("بستن");
                        break;
                    case 2:
                        counter++;
                        // falls through
                    case 3:
                        showcaseView.setTarget(Target.NONE);
                        showcaseView.setContentTitle("");
                        showcaseView.hide();
                        break;
                }
                counter++;
            }
        });
        showcaseView.setButtonText(getString(R.string.tutorialNext));
        showcaseView.setContentText(getString(R.string.tutorialBookmarkText));
        showcaseView.setContentTitle(getString(R.string.tutorialBookmarkTitle));
        showcaseView.forceTextPosition(3);
    }

    /**
     * Get related Contents
     */
    private void loadRelatedContents(Content content) {
        // Fetches related posts by PostId in the background. An empty result hides the section; a
        // result with items installs a new adapter.
        new AsyncTask<Long, Void, RelatedContentsWrapper>() {
            @Override
            protected RelatedContentsWrapper doInBackground(Long... ids) {
                return contentService.getRelatedContents(ids[0]);
            }

            @Override
            protected void onPostExecute(RelatedContentsWrapper relatedContentsWrapper) {
                // On null or empty results, the list and its title are hidden and any old adapter
                // is emptied, so stale items from an earlier load do not remain.
                if (relatedContentsWrapper == null || relatedContentsWrapper.relatedContents == null || relatedContentsWrapper.relatedContents.isEmpty()) {
                    relatedList.setVisibility(View.GONE);
                    relatedListTitle.setVisibility(View.GONE);
                    if (relatedList.getAdapter() != null) {
                        RelatedContentsAdapter adapter = (RelatedContentsAdapter) relatedList.getAdapter();
                        adapter.getItems().clear();
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    relatedListTitle.setVisibility(View.VISIBLE);
                    // Removing before adding keeps the single click listener from being attached
                    // twice when related posts reload.
                    relatedList.removeOnItemTouchListener(itemClickListener);
                    relatedContents = relatedContentsWrapper.relatedContents;
                    RelatedContentsAdapter adapter = new RelatedContentsAdapter(relatedContentsWrapper.relatedContents);
                    relatedList.setAdapter(adapter);
                    // The listener is created once and reused across reloads. It reads the adapter
                    // and relatedContents at click time.
                    if (itemClickListener == null)
                        itemClickListener = new CRecyclerItemClickListener(getActivity(), relatedList, new CRecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int position) {
                                ContentListAdapter adapter = (ContentListAdapter) relatedList.getAdapter();
                                if (adapter != null) {
                                    Content content = (Content) adapter.getItem(position);
                                    if (content != null) {
                                        List<Long> viewPagerList = getContentViewPagerItems(content);
                                        itemClicked(relatedContents.get(position), viewPagerList);
                                    }

                                }
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {

                            }
                        });
                    relatedList.addOnItemTouchListener(itemClickListener);
                    // Horizontal with reverseLayout true, so items are laid out from the end
                    // toward the start.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
                    relatedList.setLayoutManager(layoutManager);
                }
            }
        }.execute(content.PostId);
    }

    /**
     * Lists the PostIds of relatedContents in order, so pager positions match related-list
     * positions.
     */
    protected List<Long> getContentViewPagerItems(Content content) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < relatedContents.size(); i++) {
            list.add(relatedContents.get(i).getPostId());
        }
        return list;
    }

    /**
     * Opens the clicked post in a new pager activity with the related ids. The current activity is
     * finished first, so back does not return to it.
     */
    protected void itemClicked(final Content item, final List<Long> list) {
        final Intent intent = new Intent(getActivity(), ContentItemViewPagerActivity.class);
        intent.putExtra("CONTENT_TO_SHOW", item.PostId);
        intent.putExtra("BASE_CONTENT_TO_SHOW", item);
        intent.putExtra("ViewpagerList", (Serializable) list);

        // A running download requires confirmation. OK cancels it and navigates; No only closes
        // the dialog.
        if (mediaToDownload == null) {
            getActivity().finish();
            startActivity(intent);
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
            TextView tv = (TextView) dialogView.findViewById(R.id.alertDescription);
            TextView txtTitleAlert = (TextView) dialogView.findViewById(R.id.txtAlertTitle);
            txtTitleAlert.setText("توجه");
            tv.setText("در صورت مشاهده مطلب جدید، عملیات دانلود کنسل می شود. آیا تمایل دارید؟");
            dialogBuilder.setView(dialogView);
            TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);
            TextView txtOk = (TextView) dialogView.findViewById(R.id.txtOk);
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaToDownload != null)
                        mediaController.cancelDownload(mediaToDownload);
                    getActivity().finish();
                    startActivity(intent);
                }
            });
            txtNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });
        }
    }

    /**
     * Tasks
     */
    public class LikeTask extends AsyncTask<Content, Void, Content> {
        /**
         * Toggles the like on the server according to isLiked, in the background. onPostExecute
         * refreshes the icon and logs a rating of 5 when liked and 1 otherwise.
         */
        @Override
        protected Content doInBackground(Content... content) {
            if (content[0].isLiked)
                contentService.unlike(content[0]);
            else
                contentService.like(content[0]);
            return content[0];
        }

        @Override
        protected void onPostExecute(Content content) {
            updateLikeState(content);
            try {
                String contentType;
                // Maps MainContentType to an analytics label. Unmatched values become "Unknown-"
                // plus the number, for example 8 gives "Unknown-8".
                switch (content.MainContentType) {
                    case 0:
                        contentType = "Text";
                        break;
                    case 2:
                        contentType = "Video";
                        break;
                    case 4:
                        contentType = "Audio";
                        break;
                    case 64:
                        contentType = "Voice";
                        break;
                    default:
                        contentType = "Unknown-" + content.MainContentType;
                        break;
                }
                // Analytics failures are caught and printed only in debug mode, so they never
                // break the like.
                Answers.getInstance().logRating(new RatingEvent().
                        putRating(content.isLiked ? 5 : 1).
                        putContentName(content.Title).
                        putContentType(contentType).
                        putContentId("article-" + content.PostId).
                        putCustomAttribute("PageTitle", content.Page.Name));
            } catch (Exception ex) {
                if (UserConfig.DEBUG_MODE) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Reuses the content task's result handling but fetches through the shop service. The override
     * compiles only because Product is a subtype of Content.
     */
    public class LoadProductItemTask extends LoadContentItemTask {
        @Override
        protected Product doInBackground(Long... ids) {
            return shopService.getProduct(ids[0]);
        }
    }

    /**
     * Fetches the full post in the background, then fills the page and wires its actions on the UI
     * thread.
     */
    public class LoadContentItemTask extends AsyncTask<Long, Void, Content> {
        @Override
        protected Content doInBackground(Long... ids) {
            return contentService.getContent(ids[0]);
        }

        @Override
        protected void onPostExecute(Content content) {
            // A detached fragment has no context, so the result is dropped before any view is
            // touched.
            if (getContext() == null) {
                return;
            }
            rootLayout.setVisibility(View.VISIBLE);
            viewpagerRotateLoading.stop();
            viewpagerRotateLoading.setVisibility(View.GONE);
            currentContent = content;
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
            // On failure the page and spinners are already updated, but the touch-blocking overlay
            // stays up because only the success path hides it.
            if (content == null) {
                Toast.makeText(getContext(), "خطا هنگام دریافت مطلب از سرور!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String contentType;
                    switch (content.MainContentType) {
                        case 0:
                            contentType = "Text";
                            break;
                        case 2:
                            contentType = "Video";
                            break;
                        case 4:
                            contentType = "Audio";
                            break;
                        case 64:
                            contentType = "Voice";
                            break;
                        default:
                            contentType = "Unknown-" + content.MainContentType;
                            break;
                    }
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName(content.Title)
                            .putContentType(contentType)
                            .putContentId("article-" + content.PostId)
                            .putCustomAttribute("PageTitle", content.Page.Name));
                } catch (Exception ex) {
                    if (UserConfig.DEBUG_MODE) {
                        ex.printStackTrace();
                    }
                }
                // Hiding the overlay enables the action buttons.
                contentActionsOverlay.setVisibility(View.GONE);
                setContent(content);
                // Posts with media take the media path, which uses only the first PostMedia. All
                // others show the featured image.
                if (content.PostMedias != null && !content.PostMedias.isEmpty()) {
                    prepareVideoContent(content);
                } else {
                    prepareImageContent(content);
                }

                // The asset base URL lets relative references in the HTML resolve against the
                // app's bundled assets.
                contentFullDescription.loadDataWithBaseURL("file:///android_asset/", content.Content, "text/html", "utf-8", null);

                updateLikeState(content);
                updateBookmarkState(content);


                // Scrolling to 1 and back to 0 after layout fires onScrollChanged with the final
                // heights, so the header starts correctly positioned.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, 1);
                        mScrollView.scrollTo(0, 0);
                    }
                });
                bookmarkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bookmark(content);
                    }
                });
                shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share(content, featuredMedia);
                    }
                });

                likeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        like(content);
                    }
                });

                commentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CommentActivity.class);
                        intent.putExtra("CONTENT_TO_SHOW_COMMENTS", content.PostId);
                        intent.putExtra("COMMENT_TYPE", CommentActivity.TYPE_POST_COMMENTS);
                        startActivity(intent);
                    }
                });

                User user = new User();
                user.FirstName = "همین";
                user.LastName = "دستگاه";
                user.Nickname = user.FirstName + " " + user.LastName;
                user.UserId = UserConfig.currentUserSession.getSessionID();

                // The FAB opens the same comment screen as the comment button.
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CommentActivity.class);
                        intent.putExtra("CONTENT_TO_SHOW_COMMENTS", content.PostId);
                        intent.putExtra("COMMENT_TYPE", CommentActivity.TYPE_POST_COMMENTS);
                        startActivity(intent);
                    }
                });
                // Related posts load last, after the main post is shown.
                loadRelatedContents(content);

            }
        }
    }
}
