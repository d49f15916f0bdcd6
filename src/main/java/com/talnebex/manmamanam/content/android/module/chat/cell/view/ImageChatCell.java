/*
 * Shows an image chat message as a cell with a centred action icon over the picture; with actions
 * on, it also has a circular progress bar and a cancel icon at the same spot. bind first asks the
 * media controller for an upload task keyed by the message's hash code, then for a download task
 * for its media, and otherwise loads either the full image or only a thumbnail, depending on the
 * auto-download setting and whether the file exists locally. Task events reach the views through
 * the CustomProgressiveCallback held in downloadCallback. With actions on, setActions(true) must
 * run before bind, because only it creates the progress bar and cancel icon that bind uses.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belvotix.core.android.widget.CAspectRatioImageView;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.BitmapUploadTask;
import com.talnebex.manmamanam.content.android.DownloadTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.ProgressiveDownloadCallback;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.photo.ImageViewDialog;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.model.UserConfig;

public class ImageChatCell extends RelativeLayout implements BindingCell
{
	/**
	 * In bind, ASPECT_RATIO leaves the image view enabled, while CENTER_CROP disables it and sets
	 * its scale type to centre crop.
	 */
	public enum ScaleMode
	{
		CENTER_CROP,
		ASPECT_RATIO;
	}

	CAspectRatioImageView image;
	ImageView mediaActionIcon,mediaActionCancelIcon;
	ProgressBar progressBar;
	CustomProgressiveCallback downloadCallback;
	MediaController mediaController;
	/**
	 * True by default. bind takes the interactive upload and download path only while this is set;
	 * otherwise it just loads the image or its thumbnail.
	 */
	private boolean actions = true;
	/**
	 * Guards init so the image and action icon are created and added only once per instance,
	 * whichever constructor ran.
	 */
	boolean initiated = false;

	private ScaleMode scaleMode = ScaleMode.ASPECT_RATIO;

	/**
	 * Refreshed from the user's chat settings at the start of every bind. The callback reads it
	 * when an event arrives, so events follow the value from the latest bind.
	 */
	private boolean AUTOMATIC_DOWNLOAD_IMAGES = false;

	public ImageChatCell(Context context) {
		super(context);
		init();
	}

	public ImageChatCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		if(!initiated)
		{
			initiated = true;
			mediaController = MediaController.getInstance();

			image = new CAspectRatioImageView(getContext());
			LayoutParams lp = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			image.setMaxHeight(AndroidUtilities.dp(300));
			image.setMaxWidth(AndroidUtilities.dp(220));
			image.setMinimumWidth(AndroidUtilities.dp(220));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mediaActionIcon = new ImageView(getContext());
			mediaActionIcon.setAlpha(0.8f);
			// A 70dp square centred over the image. setActions later reuses this same params
			// object for the cancel icon.
			LayoutParams mediaActionLP = new LayoutParams(
					AndroidUtilities.dp(70),
					AndroidUtilities.dp(70));

			mediaActionLP.addRule(RelativeLayout.CENTER_IN_PARENT);

			// RelativeLayout draws children in the order they are added, so the icon added next
			// draws above the image.
			this.addView(image, lp);
			this.addView(mediaActionIcon, mediaActionLP);

			image.setBackgroundColor(Color.parseColor("#FFEEEEEE"));
			downloadCallback = null;
		}
	}

	/**
	 * Switches the cell between interactive and static modes. With true it adds an 84dp centred
	 * circular progress bar, turns the action icon into a download glyph and adds a cancel icon,
	 * all hidden until bind decides what to show. Each call with true adds another progress bar
	 * and cancel icon to the layout.
	 */
	public ImageChatCell setActions(boolean hasActions) {
		this.actions = hasActions;
		if(hasActions)
		{
			progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			LayoutParams progressBarLP = new LayoutParams(AndroidUtilities.dp(84), AndroidUtilities.dp(84));
			progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);

			progressBar.setBackgroundResource(R.drawable.circle_shape);
			progressBar.setMax(100);
			progressBar.setProgress(0);

			int progressBarPadding = AndroidUtilities.dp(5);

			progressBar.setPadding(progressBarPadding,progressBarPadding,progressBarPadding,progressBarPadding);
			Drawable progressDrawable;
			// The getDrawable overload that takes a Theme exists only from API 21; older devices
			// use the single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				progressDrawable = getResources().getDrawable(R.drawable.circular_progress_bar, null);
			else
				progressDrawable = getResources().getDrawable(R.drawable.circular_progress_bar);
			progressBar.setProgressDrawable(progressDrawable);

			progressBar.setVisibility(View.GONE);
			mediaActionIcon.setVisibility(View.GONE);
			// Added after the action icon so it draws above it; the cancel icon, added last, draws
			// on top of everything.
			addView(progressBar, progressBarLP);


			mediaActionIcon.setImageResource(R.drawable.ic_postmedia_download);
			mediaActionIcon.setPadding(progressBarPadding,progressBarPadding,progressBarPadding,progressBarPadding);


			mediaActionCancelIcon = new ImageView(getContext());
			mediaActionCancelIcon.setAlpha(0.8f);

			// This is the action icon's own LayoutParams object, so both icons share the 70dp
			// centred position, and a change to its fields moves both.
			LayoutParams cancelIconLP = (LayoutParams)mediaActionIcon.getLayoutParams();

			mediaActionCancelIcon.setImageResource(R.drawable.ic_postmedia_download_cancel);
			mediaActionCancelIcon.setPadding(progressBarPadding,progressBarPadding,progressBarPadding,progressBarPadding);
			this.addView(mediaActionCancelIcon,cancelIconLP);

			mediaActionCancelIcon.setVisibility(GONE);
		}

		return this;
	}

	/**
	 * Only acts when actions are off: it shows a small 26x21dp photo glyph in place of the 70dp
	 * action icon.
	 */
	public ImageChatCell setHasIcon(boolean hasIcon)
	{
		if(!actions && hasIcon)
		{
			mediaActionIcon.setVisibility(View.VISIBLE);
			mediaActionIcon.setImageResource(R.drawable.ic_photo_grey_24dp);

			LayoutParams mediaActionLP = new LayoutParams(
					AndroidUtilities.dp(26),
					AndroidUtilities.dp(21));

			mediaActionIcon.setLayoutParams(mediaActionLP);
			mediaActionLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		}

		return this;
	}

	@Override
	public void bind(final ChatMessage message)
	{
		// Snapshots the global setting so all of this bind, and the callback's later events, use
		// one value.
		this.AUTOMATIC_DOWNLOAD_IMAGES = UserConfig.chatSettings.isAutoDownloadEnabled;

		if(scaleMode.equals(ScaleMode.ASPECT_RATIO))
		{
			image.setEnabled(true);
		}
		else
		{
			image.setEnabled(false);
			if(scaleMode == ScaleMode.CENTER_CROP)
			{
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
		if(actions)
		{
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// Upload tasks are looked up by message.hashCode(), and the result is cast to
			// BitmapUploadTask.
			final BitmapUploadTask uploadTask = (BitmapUploadTask) mediaController.getUploadTaskForChat(message.hashCode());
			if (uploadTask != null) {
				// Shows the bitmap held by the upload task straight away, with no network load.
				image.setImageBitmap(uploadTask.getResource());
				//bypass upload
				if (message.messageStatus == ChatMessage.Status.NOT_SENT && message.media.MediaId == 0 && message.media.mGUID == null) {
					// An unsent message with no server MediaId and no GUID gets a retry icon
					// instead of progress; tapping it posts ChatMessage_toResend with this
					// message.
					progressBar.setVisibility(View.GONE);
					mediaActionCancelIcon.setVisibility(View.GONE);
					mediaActionIcon.setVisibility(View.VISIBLE);
					mediaActionIcon.setImageResource(R.drawable.ic_postmedia_upload);
					mediaActionIcon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toResend, message);
						}
					});
				} else {

					mediaActionCancelIcon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// cancel(false) asks the task to stop without interrupting a running
							// thread.
							uploadTask.cancel(false);
						}
					});

					mediaActionIcon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});

					// A new callback when the cell is rebound to a different message's media, as in
					// the download branch below; only the latest callback acts on this cell.
					if (downloadCallback == null || downloadCallback.media != message.media)
						downloadCallback = new CustomProgressiveCallback(progressBar, message.media);
					uploadTask.addDownloadCallback(downloadCallback);

					// If the task has not started, mode 1 shows the upload icon, and any other
					// mode shows an indeterminate bar with the cancel icon.
					if (!uploadTask.isStarted()) {
						if (uploadTask.getMode() == 1) {
							mediaActionIcon.setVisibility(View.VISIBLE);
							mediaActionIcon.setImageResource(R.drawable.ic_postmedia_upload);
							progressBar.setVisibility(View.GONE);
							mediaActionCancelIcon.setVisibility(View.GONE);
						} else {
							mediaActionIcon.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);
							mediaActionCancelIcon.setVisibility(View.VISIBLE);
							progressBar.setIndeterminate(true);
						}
					} else {
						// Once the task has started, the bar shows real progress; for example,
						// getProgress() of 40 fills 40 of 100.
						mediaActionIcon.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						mediaActionCancelIcon.setVisibility(View.VISIBLE);
						progressBar.setIndeterminate(false);
						progressBar.setMax(100);
						progressBar.setProgress(uploadTask.getProgress());
					}
				}
			} else {
				final DownloadTask downloadTask = mediaController.getDownloadTask(message.media);
				if (downloadTask != null) {
					// This compares MediaId, while the upload branch compares by object identity.
					// So a rebind with a different Media object that has the same id keeps the
					// current callback.
					if (downloadCallback == null || downloadCallback.media.MediaId != message.media.MediaId)
						downloadCallback = new CustomProgressiveCallback(progressBar, message.media);
					downloadTask.addDownloadCallback(downloadCallback);
					// In manual mode the user drives the download through the icons. In auto mode
					// all controls stay hidden and the callback's events take over.
					if (!AUTOMATIC_DOWNLOAD_IMAGES) {
						mediaActionIcon.setImageResource(R.drawable.ic_postmedia_download);
						mediaActionCancelIcon.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadTask.cancel(false);
							}
						});

						mediaActionIcon.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Starts the load with the progress bar, then rebinds so the
								// branches above run again against the task's new state.
								mediaController.loadImage(image, message.media, progressBar);
								bind(message);
							}
						});

						if (!downloadTask.isStarted()) {
							// With no mediaUrl there is nothing to fetch, so the download icon
							// stays hidden.
							if (message.media.mediaUrl != null) {
								mediaActionIcon.setVisibility(View.VISIBLE);
							} else {
								mediaActionIcon.setVisibility(View.GONE);
								mediaActionCancelIcon.setVisibility(View.GONE);
							}
							mediaActionCancelIcon.setVisibility(View.GONE);
							progressBar.setIndeterminate(true);
						} else {
							mediaActionIcon.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);
							mediaActionCancelIcon.setVisibility(View.VISIBLE);
							progressBar.setIndeterminate(false);
							progressBar.setMax(100);
							progressBar.setProgress(downloadTask.getProgress());
						}
					} else {
						progressBar.setVisibility(View.GONE);
						mediaActionIcon.setVisibility(View.GONE);
						mediaActionCancelIcon.setVisibility(View.GONE);
					}
				} else {
					// With no task and auto-download on, the full image loads at once, and tapping
					// it opens the photo.
					if (AUTOMATIC_DOWNLOAD_IMAGES) {
						mediaActionIcon.setVisibility(View.GONE);
						mediaActionCancelIcon.setVisibility(View.GONE);

						mediaController.loadImage(image, message.media);
						image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadPhoto(image, image.getWidth(), image.getHeight());
							}
						});

					} else {
						// In manual mode, a file that already exists locally is shown in full with
						// no download controls.
						if (mediaController.existsInLocal(message.media)) {
							mediaActionIcon.setVisibility(View.GONE);
							mediaActionCancelIcon.setVisibility(View.GONE);

							mediaController.loadImage(image, message.media);
							image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadPhoto(image, image.getWidth(), image.getHeight());
								}
							});
						} else {
							// Otherwise only the thumbnail is shown, and the download icon starts
							// the full load.
							mediaController.loadThumbnail(image, message.media);

							if (message.media.mediaUrl != null) {
								mediaActionIcon.setVisibility(View.VISIBLE);
							} else {
								mediaActionIcon.setVisibility(View.GONE);
								mediaActionCancelIcon.setVisibility(View.GONE);
							}

							mediaActionIcon.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mediaController.loadImage(image, message.media, progressBar);
									bind(message);
								}
							});
							progressBar.setVisibility(View.GONE);
							mediaActionCancelIcon.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else
		{

			// In static mode the full image loads only if it is local or auto-download is on;
			// otherwise only the thumbnail is shown.
			if (mediaController.existsInLocal(message.media) || AUTOMATIC_DOWNLOAD_IMAGES)
				mediaController.loadImage(image, message.media, null, null, false);
			else
				mediaController.loadThumbnail(image, message.media);
		}
	}

	/**
	 * Opens an ImageViewDialog over imageView, but only once image has a drawable, so a tap before
	 * anything has loaded does nothing.
	 */
	private void loadPhoto(ImageView imageView, int width, int height)
	{
		if(image.getDrawable() != null)
		{
			ImageViewDialog dialog = new ImageViewDialog(getContext(),imageView);
			dialog.show();
		}
	}


	/**
	 * Inner class that updates the outer cell's views on download events, on top of the base
	 * progress handling. A callback the cell has since replaced ignores the events of its task.
	 */
	private class CustomProgressiveCallback extends ProgressiveDownloadCallback
	{
		/**
		 * bind checks this to decide whether the current callback can be reused for the message
		 * being bound.
		 */
		public Media media;
		public CustomProgressiveCallback(ProgressBar progressBar, Media media) {
			super(progressBar);
			this.media = media;
		}
		@Override
		public void downloadProgress(int downloadProgress) {
			if (downloadCallback != this)
				return;
			super.downloadProgress(downloadProgress);

		}
		@Override
		public void downloadStarted() {
			if (downloadCallback != this)
				return;
			super.downloadStarted();

			// In auto mode a started download shows no controls. In manual mode it shows a
			// determinate bar with the cancel icon.
			if(AUTOMATIC_DOWNLOAD_IMAGES)
			{
				progressBar.setVisibility(GONE);
				mediaActionIcon.setVisibility(GONE);
				mediaActionCancelIcon.setVisibility(GONE);
			}
			else
			{
				mediaActionIcon.setVisibility(GONE);
				progressBar.setVisibility(VISIBLE);
				mediaActionCancelIcon.setVisibility(VISIBLE);
				progressBar.setIndeterminate(false);
			}

		}
		@Override
		public void downloadCompleted() {
			if (downloadCallback != this)
				return;
			super.downloadCompleted();
			mediaActionIcon.setVisibility(GONE);
			mediaActionCancelIcon.setVisibility(GONE);
			// Once the download completes, tapping the image opens the photo.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPhoto(image, image.getWidth(), image.getHeight());
				}
			});
		}

		@Override
		public void downloadFailed() {
			if (downloadCallback != this)
				return;
			super.downloadFailed();


			// In manual mode a failure brings the download icon back so the user can retry; in
			// auto mode all controls stay hidden.
			if(AUTOMATIC_DOWNLOAD_IMAGES)
			{
				progressBar.setVisibility(GONE);
				mediaActionIcon.setVisibility(GONE);
				mediaActionCancelIcon.setVisibility(GONE);
			}
			else
			{
				mediaActionIcon.setVisibility(VISIBLE);
				progressBar.setVisibility(GONE);
				mediaActionCancelIcon.setVisibility(GONE);
			}

			// Replaces any tap-to-open listener with one that does nothing.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		}
	}

	/**
	 * Takes effect at the next bind, which reads the mode there.
	 */
	public void setScaleMode(ScaleMode scaleMode) {
		this.scaleMode = scaleMode;
	}

	public ScaleMode getScaleMode() {
		return scaleMode;
	}
}
