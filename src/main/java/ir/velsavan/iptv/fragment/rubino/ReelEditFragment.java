/*
 * Edits one vertical video or photo before it moves on to post creation. The media plays through a
 * video player into a GL filter thread, which draws on a TextureView inside a rounded 9:16
 * container. The user can trim the video on a timeline, toggle mute, and draw or add entities in a
 * paint view, while the fragment supplies the filter parameters it holds. createView fills missing
 * size, trim and first-frame data on the entry on a computation thread, then initViews builds the
 * player and texture view on the main thread. Edit mode and paint mode share one animatorSet, so
 * one transition must end before the other can start. Next writes the editing state back into the
 * entry and opens the post creation screen with a copy, at once for photos and after the GL thread
 * delivers a rendered frame for video.
 */
package ir.velsavan.iptv.fragment.rubino;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import app.rbmain.a.R;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.components.SSHFilterGLThread;
import ir.jallavan.rghapp.components.SSHFilterShaders;
import ir.jallavan.rghapp.components.SSHLoadingDotsDrawable;
import ir.jallavan.rghapp.components.SSHPhotoEditColorView;
import ir.jallavan.rghapp.components.SSHPhotoEditTiltShiftView;
import ir.jallavan.rghapp.components.SSHPhotoEditView;
import ir.jallavan.rghapp.components.SSHPhotoFilterBlurControl;
import ir.jallavan.rghapp.components.SSHSeekBarView;
import ir.velsavan.iptv.fragment.rubino.newRubino.RubinoConstants;
import ir.jallavan.ui.view.RubinoPhotoPaintView;
import ir.velsavan.iptv.fragment.rubino.newRubino.RubinoPostCreateActivity;
import ir.jallavan.rubinonew.ui.RubinoVideoTimelinePlayView;
import ir.velsavan.iptv.helper.AppRubinoPreferences;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.Rubino;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLoader;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.ImageLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.messenger.SendMessagesHelper;
import org.melriria.messenger.SharedConfig;
import org.melriria.messenger.VideoEditedInfo;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.ActionBarAnimationType;
import org.melriria.ui.ActionBar.AlertDialog;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.Crop.CropView;
import org.melriria.ui.Components.CubicBezierInterpolator;
import org.melriria.ui.Components.KeyboardNotifier;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.PaintingOverlay;
import org.melriria.ui.Components.Point;
import org.melriria.ui.Components.RLottieDrawable;
import org.melriria.ui.Components.VideoPlayer;
import org.melriria.ui.Components.ViewHelper;
import org.melriria.ui.PhotoViewer;

/**
 * Acts as its own FilterShadersDelegate, so the GL thread reads every filter parameter through the
 * getters below, each mapping a stored slider value to the range the shader uses.
 */
public class ReelEditFragment extends BaseFragment implements SSHFilterShaders.FilterShadersDelegate {

	private BackupImageView previewImageView;
	private FrameLayout videoTimeLineContainer;
	private FrameLayout mainLayoutContainer;
	private FrameLayout mediaContainer;
	private FrameLayout containerView;

	private ImageView closeImageView;
	private TextView editButton;
	private TextView nextButton;
	private ImageView paintButton;

	private VideoInfoView videoInfoView;
	private RubinoVideoTimelinePlayView videoTimelineView;
	private ImageView muteButton;

	private SSHPhotoEditView photoEditView;
	private SSHPhotoEditColorView colorView;
	private SSHPhotoEditTiltShiftView tiltShiftView;
	private SSHPhotoFilterBlurControl blurControl;
	private SSHSeekBarView seekBarView;
	private SSHPhotoEditView.EditListItem selectedPhotoEditItem;

	private int translateX;
	private int translateY;

	private SSHLoadingDotsDrawable loading;
	private float currentMediaScale = 1.0f;

	private AlertDialog progressDialog;
	private AnimatorSet animatorSet;

	private boolean keepScreenOnFlagSet;

	/**
	 * The entry being edited; the constructor marks it as a reel and reads its saved state, and
	 * done() writes edits back into this same object before a copy of it is passed on.
	 */
	private final RGHMediaHelper.PhotoEntry currentMedia;

	/**
	 * Reused on each single-finger touch-down to test whether the finger lands inside the paint
	 * view's bounds, so no Rect is allocated per event.
	 */
	private Rect hitRect = new Rect();
	private ValueAnimator translateYAnimator;

	/**
	 * Set by send() for videos and cleared by the GL thread's frame callback, which then captures
	 * the cover bitmap and moves on; it links the asynchronous render to the Next action.
	 */
	private boolean finishVideoEditing = false;

	/**
	 * When it has a non-empty path, its decoded file becomes the cover instead of a frame taken
	 * from the texture view.
	 */
	private RGHMediaHelper.PhotoEntry currentSelectedCoverPhoto;
	/**
	 * Controls whether the paint button appears again after leaving edit mode or paint mode.
	 */
	private boolean showEdit = true;
	private final int cornerRadius = dp(16);
	/**
	 * Fraction of the available height the media container takes; animated between 1 and
	 * collapseRatio when edit mode opens or closes.
	 */
	private float currentMediaRatioSize = 1f;
	/**
	 * Fraction of the container height given to the timeline area: 0 when edit mode is closed, 0.5
	 * when it is open.
	 */
	private float currentTimelineRatioSize = 0f;
	/**
	 * Stays 0 until the first layout computes it, and openCloseEditMode does nothing while it is
	 * 0.
	 */
	private float collapseRatio = 0f;
	private boolean isEditMode = false;

	/**
	 * Paint entities shown by the overlay and handed to the paint view; applyCurrentEditMode
	 * replaces the list, and sets it to null when the paint view returns none.
	 */
	ArrayList<VideoEditedInfo.MediaEntity> mediaEntities = new ArrayList<>();
	private boolean isCurrentVideo = true;
	private PhotoViewer.EditState editState = new PhotoViewer.EditState();

	public ReelEditFragment(RGHMediaHelper.PhotoEntry currentMedia) {
		this.currentMedia = currentMedia;
		currentMedia.isReel = true;
		// Kept in a field so applyCurrentEditMode can choose where its thumbnail frame comes from.
		isCurrentVideo = currentMedia.isVideo;

		FragmentType type = FragmentType.Rubino;
		fragmentName = "RubinoEditMediaActivity";
		this.isSmallActionBar = true;
		this.swipeBackEnabled = false;
		this.needLockOrientation = true;
		this.isFullScreen = DimensionHelper.isShowstoryNeedFullScreen();

		dismissAnimationType = ActionBarAnimationType.ALPHA;
		presentAnimationType = ActionBarAnimationType.ALPHA;

		fragmentAnimationDuration = 150f;

		setInPreviewMode(true);

		// Every filter slider starts from the entry's saved filter state, so reopening the editor
		// resumes earlier adjustments.
		shadowsValue = currentMedia.savedFilterState.shadowsValue;
		highlightsValue = currentMedia.savedFilterState.highlightsValue;
		luxValue = currentMedia.savedFilterState.luxValue;
		brightnessValue = currentMedia.savedFilterState.brightnessValue;
		contrastValue = currentMedia.savedFilterState.contrastValue;
		warmthValue = currentMedia.savedFilterState.warmthValue;
		filterIdValue = currentMedia.savedFilterState.filterId;
		filterSizeValue = currentMedia.savedFilterState.filterSize;
		saturationValue = currentMedia.savedFilterState.saturationValue;
		sharpenValue = currentMedia.savedFilterState.sharpenValue;
		vignetteValue = currentMedia.savedFilterState.vignetteValue;
		fadeValue = currentMedia.savedFilterState.fadeValue;

		tintHighlightsColor = currentMedia.savedFilterState.tintHighlightsColor;
		tintShadowsColor = currentMedia.savedFilterState.tintShadowsColor;
		tintHighlightsIntensity = currentMedia.savedFilterState.tintHighlightsIntensity;
		tintShadowsIntensity = currentMedia.savedFilterState.tintShadowsIntensity;
		// The last* intensities are what onBackPressed restores when the tint panel is dismissed
		// without applying.
		lastTintHighlightsIntensity = currentMedia.savedFilterState.tintHighlightsIntensity;
		lastTintShadowsIntensity = currentMedia.savedFilterState.tintShadowsIntensity;
		// A stored intensity of 0 is replaced with 50, so a tint picked later starts at mid
		// strength; e.g. a saved 0 becomes 50, which getTintHighlightsIntensityValue turns into
		// 0.667 once a colour is set.
		tintHighlightsIntensity = tintHighlightsIntensity == 0 ? 50 : tintHighlightsIntensity;
		tintShadowsIntensity = tintShadowsIntensity == 0 ? 50 : tintShadowsIntensity;
		lastTintHighlightsIntensity = lastTintHighlightsIntensity == 0 ? 50 : lastTintHighlightsIntensity;
		lastTintShadowsIntensity = lastTintShadowsIntensity == 0 ? 50 : lastTintShadowsIntensity;

		blurAngle = currentMedia.savedFilterState.blurAngle;
		blurExcludeBlurSize = currentMedia.savedFilterState.blurExcludeBlurSize;
		blurExcludePoint = currentMedia.savedFilterState.blurExcludePoint;
		blurExcludeSize = currentMedia.savedFilterState.blurExcludeSize;
		blurType = currentMedia.savedFilterState.blurType;
		whiteSurfaceAlphaSize = currentMedia.savedFilterState.whiteSurfaceAlphaSize;

		// Mute and crop offsets come from the entry's editedInfo; getCurrentVideoEditedInfo writes
		// translateX and translateY back, and finishVideoEditing uses them as thumbnail offsets.
		muteVideo = currentMedia.editedInfo.muted;
		translateX = currentMedia.editedInfo.cropState.translateX;
		translateY = currentMedia.editedInfo.cropState.translateY;
		float scale = currentMedia.editedInfo.cropState.scale;
	}

	/**
	 * Runs on the main thread once background preparation has filled the entry. The player is
	 * prepared before the texture view, so videoPlayer already exists when the GL thread later
	 * hands over its video surface.
	 */
	private void initViews(Context context) {
		preparePlayer(Uri.fromFile(new File(currentMedia.path)), true);
		createTextureView(context);
	}
	/**
	 * Both helpers return 0 when no player exists; updateProgressRunnable divides one by the
	 * other, but it only does so after checking for a player.
	 */
	private float getVideoDuration() {
		if (videoPlayer == null) {
			return 0f;
		}
		return videoPlayer.getDuration();
	}
	private float getCurrentVideoPosition() {
		if (videoPlayer == null) {
			return 0f;
		}
		return videoPlayer.getCurrentPosition();
	}

	/**
	 * Builds the view tree with no action bar: a 9:16 main layout holding the rounded media
	 * container, plus a bottom timeline container whose height is animated. The player, texture
	 * view and buttons are added later by initViews.
	 */
	@Override
	public View createView(Context context) {

		actionBar = null;
		fragmentView = containerView = new FrameLayout(context);


		mainLayoutContainer = new FrameLayout(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Height is forced to width / 0.5625, which makes a 9:16 box; e.g. a width of 1080
				// gives a height of 1920.
				int width = View.MeasureSpec.getSize(widthMeasureSpec);
				int height = (int) (width / 0.5625f);
				super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

			}
		};

		// Half a dp; the same value is the border thickness and, halved again, the inset that
		// keeps the stroke inside the view.
		final float STROKE_WIDTH = dp(1) / 2.0f;


		// border of the preview view
		Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cornerPaint.setStyle(Paint.Style.STROKE);
		cornerPaint.setColor(Color.WHITE);
		cornerPaint.setStrokeWidth(STROKE_WIDTH);

		// Holds the texture view and the painting overlay. It sizes itself from
		// currentMediaRatioSize, scales its children for paint mode, and forwards touches to the
		// paint view while paint mode is on.
		mediaContainer = new RoundFrameLayout(context, cornerRadius) {
			private final RectF cornerRect = new RectF();

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Height is the given height times currentMediaRatioSize, and width keeps 9:16;
				// e.g. 1920 × 0.609 gives 1169 high by 657 wide.
				int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
				int height = (int) (maxHeight * currentMediaRatioSize);
				int width = (int) (height * 0.5625f);
				super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			}

			@Override
			protected void dispatchDraw(Canvas canvas) {
				canvas.save();
				// The scale is around the centre, so 0.8 on a 1080 × 1920 box leaves 108 px free
				// on each side; below 0.95 the content is also shifted up 16dp.
				if (currentMediaScale < 0.95) {
					canvas.translate(0, dp(-16));
				}
				canvas.scale(currentMediaScale, currentMediaScale, getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f);
				super.dispatchDraw(canvas);
				canvas.restore();

				// The white rounded border shows only in edit mode and not while painting; it is
				// drawn after restore, so it is neither scaled nor shifted.
				if (isEditMode && !paintMode) {
					float stroke_width = STROKE_WIDTH;
					float offset = stroke_width / 2;
					cornerRect.set(offset, offset, getWidth() - offset, getHeight() - offset);
					canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, cornerPaint);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Outside paint mode, touches go to normal click handling, which toggles playback.
				if (!paintMode) {
					return super.onTouchEvent(event);
				}
				// paintViewTouched tracks routing: 0 means no gesture is forwarded, 1 means a
				// single finger is being forwarded to the paint view, and 2 means that gesture was
				// cancelled because a second finger came down.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
					if (event.getPointerCount() == 2) {
						// A second finger ends the stroke already forwarded by sending a synthetic
						// ACTION_CANCEL, so the paint view stops drawing with the first finger.
						if (paintViewTouched == 1) {
							MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
							photoPaintView.onTouch(e);
							e.recycle();
							paintViewTouched = 2;
						}
					} else if (event.getPointerCount() == 1 && paintViewTouched == 0) {
						View view = photoPaintView.getView();
						view.getHitRect(hitRect);
						// Only a touch-down inside the paint view's hit rect starts forwarding;
						// the event is copied and shifted by the view's position because the paint
						// view works in its own coordinates.
						if (hitRect.contains((int) event.getX(), (int) event.getY())) {
							MotionEvent e = MotionEvent.obtain(event);
							e.offsetLocation(-view.getX(), -view.getY());
							photoPaintView.onTouch(e);
							e.recycle();
							paintViewTouched = 1;
						}
					}
				} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					// Moves are forwarded only for a single-finger gesture that began inside the
					// paint view, and they are consumed so click handling does not see them.
					if (event.getPointerCount() == 1 && paintViewTouched == 1 && photoPaintView != null) {
						View view = photoPaintView.getView();
						MotionEvent e = MotionEvent.obtain(event);
						e.offsetLocation(-view.getX(), -view.getY());
						photoPaintView.onTouch(e);
						e.recycle();

						return true;
					}
				} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
					// The closing up or cancel of a forwarded gesture is delivered too, then the
					// state returns to 0; any other release just resets the state.
					if (paintViewTouched == 1) {
						if (photoPaintView != null) {
							View view = photoPaintView.getView();
							MotionEvent e = MotionEvent.obtain(event);
							e.offsetLocation(-view.getX(), -view.getY());
							photoPaintView.onTouch(e);
							e.recycle();
						}
						paintViewTouched = 0;
						return true;
					} else {
						paintViewTouched = 0;
					}
				}

				return super.onTouchEvent(event);
			}
		};
		mediaContainer.setWillNotDraw(false);
		// A tap on the media toggles play and pause.
		mediaContainer.setOnClickListener(v -> toggleVideoPlayer());
		// On Lollipop and later the container is clipped to a rounded outline with the same radius
		// as the edit-mode border.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaContainer.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
				}
			});

			mediaContainer.setClipToOutline(true);
		}
		paintingOverlay = new PaintingOverlay(context);
		// The overlay sits above the media and starts with the current mediaEntities list.
		paintingOverlay.setData(null, mediaEntities, true, false, true);
		mediaContainer.addView(paintingOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP));

		mainLayoutContainer.addView(mediaContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0f, 0f, 0f, 0f));

		containerView.addView(mainLayoutContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

		videoTimeLineContainer = new FrameLayout(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int height = View.MeasureSpec.getSize(heightMeasureSpec);
				// Height is a fraction of the space given: ratio 0 collapses the timeline area
				// completely, and 0.5 in edit mode gives it half of the container.
				height = (int) (height * currentTimelineRatioSize);
				super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			}
		};

		videoTimeLineContainer.setClipChildren(false);

		videoInfoView = new VideoInfoView(context);
		videoTimeLineContainer.addView(videoInfoView, LayoutHelper.createFrame(-1, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

		containerView.addView(videoTimeLineContainer, LayoutHelper.createFrame(-1, -1, Gravity.BOTTOM));

		containerView.setBackgroundColor(Theme.getColor(Theme.key_rubinoWindowBackgroundBlack));

		// Runs after the first layout, when measured sizes exist. collapseRatio = h / w × 0.5625 ×
		// 0.5; e.g. 2340 / 1080 × 0.5625 × 0.5 ≈ 0.609, so the collapsed media is about 61% of its
		// full 9:16 height.
		containerView.post(() -> {
			int h = containerView.getMeasuredHeight();
			int w = containerView.getMeasuredWidth();
			float ratio = 1f * h / w;
			collapseRatio = ratio * 0.5625f * 0.5f;
		});

		// Fills missing data on the entry off the main thread, then builds the player and texture
		// view on the main thread. The subscription goes into compositeDisposable, so once
		// destroy() disposes it the result no longer reaches initViews.
		compositeDisposable.add(Observable.just(currentMedia)
				.observeOn(Schedulers.computation())
				.doOnNext(new Consumer<RGHMediaHelper.PhotoEntry>() {
					@Override
					public void accept(RGHMediaHelper.PhotoEntry photoEntry) throws Exception {
						// Sizes are recomputed only while width, result width or, for video,
						// transform width is still 0, so an entry edited earlier keeps its sizes.
						if (photoEntry.width == 0 || photoEntry.editedInfo.resultWidth == 0 || (photoEntry.isVideo && photoEntry.editedInfo.cropState.transformWidth == 0)) {
							MediaController.setMediaInfo(photoEntry);
							int resultWidth = currentMedia.width;
							int resultHeight = currentMedia.height;
							int orientation = currentMedia.orientation;
							// Rotated media swaps width and height; e.g. 1920 × 1080 at 90 degrees
							// becomes a 1080 × 1920 result.
							if (orientation == 90 || orientation == 270) {
								int i = resultWidth;
								resultWidth = resultHeight;
								resultHeight = i;
							}

							photoEntry.editedInfo.resultWidth = resultWidth;
							photoEntry.editedInfo.resultHeight = resultHeight;
							// The crop area covers the whole frame, so the saved crop state uses
							// scale 1 and the full result size.
							MediaController.getInstance().setAddPostCropArea(0, 0, resultWidth, resultHeight);
							MediaController.setMediaInfo(photoEntry);
							MediaController.setSavedCropStateOnPhotoEntry(photoEntry, 1.f, 1.f, 1.f, MediaController.getInstance().getAddPostCropArea().width(), MediaController.getInstance().getAddPostCropArea().height());
						}

						if (photoEntry.isVideo) {
							// With no saved trim, the end fraction is 1 when the video fits the
							// maximum length and max / duration otherwise; e.g. a duration of
							// 90000 against a maximum of 60000 gives 0.667. Start and end times
							// are these fractions times duration times 1000.
							if (photoEntry.editedInfo.end == 0) {
								if (photoEntry.duration <= getMaxVideoDuration()) {
									photoEntry.editedInfo.end = 1f;
								} else {
									photoEntry.editedInfo.end = getMaxVideoDuration() / (float) photoEntry.duration;
								}

								photoEntry.editedInfo.startTime = (long) (photoEntry.editedInfo.start * photoEntry.duration * 1000f);
								photoEntry.editedInfo.endTime = (long) (photoEntry.editedInfo.end * photoEntry.duration * 1000f);
							}
							// first frame and bitrate of the video
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							try {
								retriever.setDataSource(photoEntry.path);
								// getFrameAtTime takes microseconds, and OPTION_CLOSEST_SYNC
								// returns the sync frame nearest that time. This frame becomes the
								// entry's bitmap, which the GL thread is later given.
								photoEntry.bitmap = retriever.getFrameAtTime(photoEntry.editedInfo.startTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

								try {
									// A missing or non-numeric bitrate is only logged, and
									// originalBitrate keeps its earlier value.
									photoEntry.editedInfo.originalBitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
								} catch (Exception e) {
									FileLog.e(e);
								}
							} finally {
								// release sits in finally, so the retriever is freed even when
								// reading the file fails.
								retriever.release();
							}
						} else {
							// Photos are decoded at full size and rotated upright. Orientation is
							// then reset to 0 so the rotation is not applied twice, and a
							// thumbnail at the result size becomes the entry's bitmap.
							originalBitmap = BitmapFactory.decodeFile(photoEntry.path);
							if (photoEntry.orientation != 0) {
								Matrix matrix = new Matrix();
								matrix.postRotate(photoEntry.orientation);
								photoEntry.orientation = 0;
								originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
							}

							photoEntry.bitmap = ImageLoader.generateThumbnail(originalBitmap, photoEntry.cropState, photoEntry.editedInfo.resultWidth, photoEntry.editedInfo.resultHeight);
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<RGHMediaHelper.PhotoEntry>() {
					@Override
					public void onNext(RGHMediaHelper.PhotoEntry photoEntry) {
						// Runs on the main thread because observeOn switched back to it, as view
						// creation requires.
						initViews(context);
					}

					@Override
					public void onError(Throwable e) {
						// After an error the player and texture view are not created; the error is
						// only printed.
						e.printStackTrace();
					}

					@Override
					public void onComplete() {
					}
				}));
		isForceBlackTheme = true;
		return fragmentView;
	}


	/**
	 * Filtering smooths the down-scaling that mergeImages performs when it draws into the smaller
	 * result.
	 */
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/*FILTER VALUES*/

	@Override
	public float getShadowsValue() {
		// Maps the slider to a multiplier around 1 with (v × 0.55 + 100) / 100, so 0 gives 1, 100
		// gives 1.55 and −100 gives 0.45.
		return ((shadowsValue * 0.55f) + 100) / 100;
	}

	@Override
	public float getHighlightsValue() {
		// Same shape with factor 0.75: 100 gives 1.75 and −100 gives 0.25.
		return ((highlightsValue * 0.75f) + 100) / 100;
	}

	@Override
	public float getLuxValue() {
		// Lux, brightness, warmth, filter size, vignette and fade are simply divided by 100, so 50
		// becomes 0.5.
		return luxValue / 100.0f;
	}

	@Override
	public float getBrightnessValue() {
		return brightnessValue / 100.0f;
	}

	@Override
	public float getContrastValue() {
		// Contrast maps to 1 ± 0.3: 100 gives 1.3 and −100 gives 0.7.
		return (float) (contrastValue / 100.0f * 0.3f) + 1;
	}

	@Override
	public float getWarmthValue() {
		return warmthValue / 100.0f;
	}

	@Override
	public int filterId() {
		return filterIdValue;
	}

	@Override
	public float filterSize() {
		return filterSizeValue / 100.0f;
	}

	@Override
	public float getVignetteValue() {
		return vignetteValue / 100.0f;
	}

	@Override
	public float getSharpenValue() {
		// Sharpen never drops below 0.11: 0 gives 0.11 and 100 gives 0.71.
		return 0.11f + (float) (sharpenValue / 100.0f * 0.6f);
	}

	@Override
	public float getFadeValue() {
		return fadeValue / 100.0f;
	}

	@Override
	public float getTintHighlightsIntensityValue() {
		// Intensity counts only when a colour is set. A colour of 0 yields 0 whatever the
		// intensity; otherwise the result is intensity / 75, e.g. 50 gives 0.667.
		return tintHighlightsColor == 0 ? 0.0f : tintHighlightsIntensity / 75.0f;
	}

	@Override
	public float getTintShadowsIntensityValue() {
		return tintShadowsColor == 0 ? 0.0f : tintShadowsIntensity / 75.0f;
	}

	@Override
	public float getSaturationValue() {
		// Positive saturation is boosted by 5%: 50 gives 1 + 0.525 = 1.525, while −50 gives 0.5.
		float value = saturationValue / 100.0f;
		if (value > 0) {
			value *= 1.05f;
		}
		return 1.0f + value;
	}

	@Override
	public int getTintHighlightsColor() {
		return tintHighlightsColor;
	}

	@Override
	public int getTintShadowsColor() {
		return tintShadowsColor;
	}

	@Override
	public int getBlurType() {
		return blurType;
	}

	@Override
	public float getWhiteSurfaceAlphaSize() {
		return whiteSurfaceAlphaSize;
	}

	@Override
	public float getBlurExcludeSize() {
		return blurExcludeSize;
	}

	@Override
	public float getBlurExcludeBlurSize() {
		return blurExcludeBlurSize;
	}

	@Override
	public float getBlurAngle() {
		return blurAngle;
	}

	@Override
	public Point getBlurExcludePoint() {
		return blurExcludePoint;
	}
	/*END FILTER VALUES*/

	@Override
	public boolean shouldShowOriginal() {
		// Tells the GL thread to render the unfiltered image while showOriginal is true.
		return showOriginal;
	}


	/**
	 * originalBitrate is the source bitrate; bitrate is what getCurrentVideoEditedInfo stores
	 * unless the video is muted.
	 */
	private int originalBitrate;
	private int bitrate;

	private int videoFramerate;
	/**
	 * Trim range as fractions from 0 to 1 of the video duration, taken from the timeline handles.
	 */
	private float videoCutStart;
	private float videoCutEnd;
	private int textureViewHeight;
	private int textureViewWidth;

	private boolean paintMode;
	private PaintingOverlay paintingOverlay;
	private KeyboardNotifier paintKeyboardNotifier;
	private AnimatorSet paintKeyboardAnimator;
	/**
	 * Gesture routing state for paint mode, read and set by the media container's touch handler.
	 */
	private int paintViewTouched;

	/**
	 * Called when the paint view's Done is pressed. It collects the drawing and entities, saves
	 * the drawing to the file cache and updates the overlay. It then writes a paint PNG and a
	 * merged cover thumbnail for the entry. Nothing is saved unless paint mode is on and the paint
	 * view returns a bitmap.
	 */
	private void applyCurrentEditMode() {
		ArrayList<VideoEditedInfo.MediaEntity> newEntities = null;
		List<?> mask = null;
		Bitmap newPaintBitmap = null;
		Bitmap[] newPaintThumb = new Bitmap[1];
		boolean isPaintingChanged = paintMode;
		if (isPaintingChanged) {
			// PAINT DATA START *****************************
			newEntities = new ArrayList<>();
			boolean hasChanges = photoPaintView.hasChanges();
			mask = photoPaintView.getMasks();
			// getBitmap fills newEntities and may place a full thumbnail in newPaintThumb[0]; the
			// one-element array is how that second bitmap comes back.
			Bitmap paintBitmap = photoPaintView.getBitmap(newEntities, newPaintThumb);
			photoPaintView.onCleanupEntities();
			newPaintBitmap = paintBitmap;
			// PAINT DATA END *****************************
		}

		if (newPaintBitmap == null) {
			return;
		}

		if (isPaintingChanged) {
			// Old paint files are deleted before new ones are saved. The full path is deleted
			// separately only when it differs from paintPath, since both can name the same file.
			if (currentMedia.paintPath != null) {
				File file = new File(currentMedia.paintPath);
				file.delete();
				if (!currentMedia.paintPath.equals(currentMedia.fullPaintPath)) {
					file = new File(currentMedia.fullPaintPath);
					file.delete();
				}
			}
			/// start saving paint data
			TLRPC.PhotoSize photoSize = ImageLoader.scaleAndSaveImage(newPaintBitmap, Bitmap.CompressFormat.PNG, AndroidUtilities.getPhotoSize(), AndroidUtilities.getPhotoSize(), 87, false, 101, 101);
			List<?> entitiesCopy = null;
			if (mask != null) {
				entitiesCopy = new ArrayList<>(mask);
			}
			currentMedia.paintPath = editState.paintPath = FileLoader.getInstance(currentAccount).getPathToAttach(photoSize, true).toString();
			// An empty entity list is stored as null, so the overlay gets no entities rather than
			// an empty list.
			mediaEntities = newEntities != null && !newEntities.isEmpty() ? newEntities : null;
			paintingOverlay.setEntities(mediaEntities, true, true, true);

			editState.averageDuration = photoPaintView.getLcm();

			// A separate full paint file is saved only when the entry already has media entities
			// and a thumbnail was produced; otherwise fullPaintPath points to the same file as
			// paintPath.
			if (currentMedia.mediaEntities != null && newPaintThumb[0] != null) {
				photoSize = ImageLoader.scaleAndSaveImage(newPaintThumb[0], Bitmap.CompressFormat.PNG, AndroidUtilities.getPhotoSize(), AndroidUtilities.getPhotoSize(), 87, false, 101, 101);
				currentMedia.fullPaintPath = FileLoader.getInstance(currentAccount).getPathToAttach(photoSize, true).toString();
			} else {
				currentMedia.fullPaintPath = currentMedia.paintPath;
			}
			paintingOverlay.setBitmap(newPaintBitmap);
			/// end saving paint data

			if (currentMedia.cropState != null && currentMedia.cropState.initied) {
				String path = CropView.getCopy(editState.paintPath);
				if (editState.croppedPaintPath != null) {
					File file = new File(editState.croppedPaintPath);
					file.delete();
					editState.croppedPaintPath = null;
				}
				editState.croppedPaintPath = path;
				if (editState.mediaEntities != null && !editState.mediaEntities.isEmpty()) {
					editState.croppedMediaEntities = new ArrayList<>(editState.mediaEntities.size());
					for (int a = 0, N = editState.mediaEntities.size(); a < N; a++) {
						editState.croppedMediaEntities.add(editState.mediaEntities.get(a).copy());
					}
				} else {
					editState.croppedMediaEntities = null;
				}

				Bitmap newBitmap = Bitmap.createBitmap((int) currentMedia.cropState.width, (int) currentMedia.cropState.height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(newBitmap);
				newBitmap.recycle();
			}

			// use the full paint thumbnail when available
			if (newPaintThumb[0] != null) {
				newPaintBitmap = newPaintThumb[0];
			}

			Bitmap mainThumb;
			Bitmap firstFrame = currentMedia.bitmap;
			// For video, the thumbnail frame is read from the file rather than taken from the
			// stored bitmap.
			if (isCurrentVideo) {
				firstFrame = SendMessagesHelper.createVideoThumbnailAtTime(currentMedia.path, videoPlayer.getDuration() * 0 * 1000L);
			}

			VideoEditedInfo video = currentMedia.editedInfo;
			int transformWidth = video.cropState.transformWidth;
			int transformHeight = video.cropState.transformHeight;
			// The base thumbnail is generated at the crop transform size, with scale 1 and no
			// offset.
			mainThumb = ImageLoader.generateThumbnail(firstFrame, 1f, 0, 0, transformWidth, transformHeight);

			int paintWidth = newPaintBitmap.getWidth();
			// The paint bitmap keeps its width and takes the transform's aspect ratio; e.g. width
			// 1080 with a 720 × 1280 transform gives height 1920, so it lines up with the base
			// thumbnail when merged.
			newPaintBitmap = Bitmap.createScaledBitmap(newPaintBitmap, paintWidth, (int) (paintWidth * (1f * transformHeight / transformWidth)), true);
			// The scaled paint layer is written as PNG for the edited info, and the frame merged
			// with the paint becomes the entry's thumbPath, capped at 512 px on its longer side.
			currentMedia.editedInfo.paintPath = getTempFileAbsolutePath();
			writeBitmap(newPaintBitmap, currentMedia.editedInfo.paintPath);
			currentMedia.thumbPath = getTempFileAbsolutePath();
			mergeImages(currentMedia.thumbPath, null, mainThumb, newPaintBitmap, 512, false);

			if (isCurrentVideo) {
				if (mainThumb != null) {
					mainThumb.recycle();
				}
			}

		}
	}
	/**
	 * Writes the bitmap as lossless PNG and returns true on success. An IOException is printed and
	 * gives false, while other failures close the stream and are rethrown.
	 */
	private boolean writeBitmap(Bitmap bitmap, String path) {
		FileOutputStream os;
		try {
			os = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
			} catch (Throwable x) {
				if (os != null) {
					try {
						os.close();
					} catch (Throwable ignore) {
					}
				}
				throw x;
			}

			if (os != null) {
				os.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	private String getTempFileAbsolutePath() {
		return new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), SharedConfig.getLastLocalId() + "_temp.jpg").getAbsolutePath();
	}

	/**
	 * Draws bitmap over the base image (under it when mergeUrl is true) into a new ARGB image no
	 * larger than max on its longer side, then writes it to dst as JPEG. The base is original2
	 * when given, otherwise it is decoded from the original path and recycled afterwards; any
	 * failure is only logged.
	 */
	private void mergeImages(String dst, String original, Bitmap original2, Bitmap bitmap, float max, boolean mergeUrl) {
		try {
			Bitmap originalBitmap;
			if (original2 == null) {
				originalBitmap = BitmapFactory.decodeFile(original);
			} else {
				originalBitmap = original2;
			}
			int w = originalBitmap.getWidth();
			int h = originalBitmap.getHeight();
			// Scale brings the longer side down to max; e.g. 1080 × 1920 with max 512 gives scale
			// 3.75 and a 288 × 512 result.
			if (w > max || h > max) {
				float scale = Math.max(w, h) / max;
				h /= scale;
				w /= scale;
			}
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Rect rect = new Rect(0, 0, w, h);
			if (mergeUrl) {
				canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
				canvas.drawBitmap(originalBitmap, null, rect, bitmapPaint);
			} else {
				canvas.drawBitmap(originalBitmap, null, rect, bitmapPaint);
				canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
			}
			FileOutputStream stream = new FileOutputStream(new File(dst));
			// Quality is 83 at the 512 thumbnail size and 87 for any other size.
			result.compress(getCompressFormat(), max == 512 ? 83 : 87, stream);
			try {
				stream.close();
			} catch (Exception e) {
				FileLog.e(e);
			}
			if (original2 == null) {
				originalBitmap.recycle();
			}
			result.recycle();
		} catch (Throwable e) {
			FileLog.e(e);
		}
	}

	private Bitmap.CompressFormat getCompressFormat() {
		return Bitmap.CompressFormat.JPEG;
	}
	/**
	 * Before playing, a position at the right trim handle (within 0.01) or at the very end is
	 * moved back to the left handle, so playback restarts from the trim start instead of ending at
	 * once.
	 */
	private void toggleVideoPlayer() {
		if (videoPlayer == null) {
			return;
		}
		if (isPlaying) {
			pauseVideo();
		} else {
			if (videoTimelineView != null && Math.abs(videoTimelineView.getProgress() - videoTimelineView.getRightProgress()) < 0.01f) {
				seekPlayerTo((long) (videoTimelineView.getLeftProgress() * videoPlayer.getDuration()));
			} else {
				if (videoPlayer != null) {
					long position = videoPlayer.getCurrentPosition();
					if (position == videoPlayer.getDuration()) {
						seekPlayerTo((long) (videoTimelineView.getLeftProgress() * videoPlayer.getDuration()));
					}
				}
			}
			playVideo();
		}

		containerView.invalidate();
	}

	private void pauseVideo() {
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
	}

	private void playVideo() {
		if (videoPlayer != null) {
			videoPlayer.play();
		}
	}

	private boolean isVideoPlaying() {
		return videoPlayer != null && videoPlayer.isPlaying();
	}

	/**
	 * Also refreshes the time label, since timeline seeks arrive through this method.
	 */
	private void seekPlayerTo(long pos) {
		if (videoPlayer != null) {
			videoPlayer.seekTo(pos);
		}
		if (videoInfoView != null) {
			videoInfoView.updateCurrentTime();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (videoPlayer != null && videoPlayer.isPlaying()) {
			loading.stop();
			videoPlayer.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoPlayer == null && currentMedia != null && currentMedia.isVideo) {
			preparePlayer(Uri.fromFile(new File(currentMedia.path)), true);
		}

		if (currentMedia != null && currentMedia.bitmap != null) {
			createTextureView(getParentActivity());
		}

		switchToPaintMode(false);
		if (eglThread != null) {
			eglThread.requestRender(true, true, false);
		}

		if (photoPaintView != null) {
			photoPaintView.onResume();
		}
	}

	@Override
	public void onFragmentDestroy() {
		destroy(false);

		super.onFragmentDestroy();

		if (photoPaintView != null) {
			photoPaintView.shutdown();
			photoPaintView = null;
		}
	}

	@Override
	public boolean onBackPressed() {
		if (tiltShiftView != null && tiltShiftView.getVisibility() == View.VISIBLE) {
			blurType = lastBlurType;
			blurExcludeSize = lastBlurExcludeSize;
			blurExcludePoint = lastBlurExcludePoint;
			blurExcludeBlurSize = lastBlurExcludeBlurSize;
			blurAngle = lastBlurAngle;
			blurControl.centerPoint = blurExcludePoint;
			blurControl.falloff = blurExcludeBlurSize;
			blurControl.size = blurExcludeSize;
			blurControl.angle = blurAngle;
			// blurType 2 maps to control type 0, and any other value maps to 1.
			blurControl.setType(blurType == 2 ? 0 : 1, false);
			whiteSurfaceAlphaSize = 0;
			if (eglThread != null) {
				eglThread.requestRender(false);
			}

			tiltShiftView.setSelectedPosition(blurType);
			photoEditView.setVisibility(View.VISIBLE);
			tiltShiftView.setVisibility(View.GONE);
			blurControl.setVisibility(View.GONE);
			// The blur item shows as selected only while some blur type other than 0 is set.
			selectedPhotoEditItem.selected = blurType != 0;
			photoEditView.updateSelectedFilter(selectedPhotoEditItem.id);
			return false;
		} else if (colorView != null && colorView.getVisibility() == View.VISIBLE) {
			tintShadowsColor = lastTintShadowsColor;
			tintShadowsIntensity = lastTintShadowsIntensity;
			tintHighlightsColor = lastTintHighlightsColor;
			tintHighlightsIntensity = lastTintHighlightsIntensity;
			if (eglThread != null) {
				eglThread.requestRender(true);
			}

			photoEditView.setVisibility(View.VISIBLE);
			colorView.setVisibility(View.GONE);
			colorView.setSelectedColor(0, tintShadowsColor, tintHighlightsColor);
			// Tint counts as set when either colour is non-zero.
			selectedPhotoEditItem.selected = !(tintShadowsColor == 0 && tintHighlightsColor == 0);
			photoEditView.updateSelectedFilter(selectedPhotoEditItem.id);
			return false;
		} else if (seekBarView != null && seekBarView.getVisibility() == View.VISIBLE) {
			seekBarView.setVisibility(View.GONE);
			return false;
		}
		return super.onBackPressed();
	}

	/*FILTER VALUES*/
	private float shadowsValue;
	private float highlightsValue;
	private float luxValue;
	private float brightnessValue;
	private float contrastValue;
	private float warmthValue;
	private int filterIdValue;
	private float filterSizeValue;
	private float vignetteValue;
	private float sharpenValue;
	private float fadeValue;
	private int tintHighlightsColor;
	private int tintShadowsColor;
	private int tintHighlightsIntensity;
	private int tintShadowsIntensity;
	private int lastTintHighlightsIntensity;
	private int lastTintShadowsIntensity;
	private float blurAngle;
	private float blurExcludeBlurSize;
	private Point blurExcludePoint;
	private float blurExcludeSize;
	private int blurType;
	private float whiteSurfaceAlphaSize;
	private float saturationValue;
	private boolean showOriginal;

	/**
	 * Blur and tint values that onBackPressed restores when their panel is dismissed.
	 */
	private Point lastBlurExcludePoint;
	private float lastBlurExcludeSize;
	private float lastBlurExcludeBlurSize;
	private float lastBlurAngle;
	private int lastTintShadowsColor;
	private int lastTintHighlightsColor;
	private int lastBlurType;

	/**
	 * Toggled by the mute button; it is applied to the player and, on Next, makes the edited
	 * bitrate -1.
	 */
	private boolean muteVideo;
	/**
	 * Always releases the player. With emptyCurrentMedia it also recycles the decoded photo and
	 * resets the entry for a new post. Disposing compositeDisposable keeps background preparation
	 * from reaching initViews afterwards.
	 */
	public void destroy(boolean emptyCurrentMedia) {

		releasePlayer();
		if (emptyCurrentMedia) {
			if (originalBitmap != null && !originalBitmap.isRecycled()) {
				originalBitmap.recycle();
				originalBitmap = null;
			}
			currentMedia.resetForAddPost();
		}
		compositeDisposable.dispose();
	}

	/**
	 * Stops the GL thread; releasePlayer calls this before removing the texture view.
	 */
	public void shutdown() {
		if (eglThread != null) {
			eglThread.shutdown();
			eglThread = null;
		}
	}

	/**
	 * Stops progress updates first, then releases the player, the GL thread, the texture view and
	 * its aspect-ratio frame. Finally it clears the keep-screen-on flag if this fragment set it.
	 * Nulling these fields lets preparePlayer and createTextureView build fresh ones on resume.
	 */
	private void releasePlayer() {
		isPlaying = false;
		AndroidUtilities.cancelRunOnUIThread(updateProgressRunnable);
		try {
			if (videoPlayer != null) {
				videoPlayer.releasePlayer(true);
				videoPlayer = null;
			}
			if (aspectRatioFrameLayout != null) {
				if (textureView != null) {
					shutdown();
					aspectRatioFrameLayout.removeView(textureView);
					textureView = null;
				}

				try {
					mediaContainer.removeView(aspectRatioFrameLayout);
				} catch (Throwable ignore) {

				}

				aspectRatioFrameLayout = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (keepScreenOnFlagSet) {
			try {
				getParentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				keepScreenOnFlagSet = false;
			} catch (Exception e) {
				FileLog.e(e);
			}

		}
	}

	/**
	 * Filter, video and crop state are written into the entry first, because send() passes on a
	 * copy of it.
	 */
	private void done() {
		if (currentMedia == null) {
			return;
		}

		getSavedFilterState();
		getCurrentVideoEditedInfo();
		getSavedCropState();

		needShowProgress();
		send();
	}

	/**
	 * Copies the current filter values into the entry's saved filter state, the counterpart of the
	 * loading done in the constructor; the tint intensities may be the 50 defaults that replaced
	 * stored zeros.
	 */
	public void getSavedFilterState() {
		RGHMediaHelper.SavedFilterState state = currentMedia.savedFilterState;
		state.luxValue = luxValue;
		state.brightnessValue = brightnessValue;
		state.contrastValue = contrastValue;
		state.warmthValue = warmthValue;
		state.saturationValue = saturationValue;
		state.fadeValue = fadeValue;
		state.tintShadowsColor = tintShadowsColor;
		state.tintShadowsIntensity = tintShadowsIntensity;
		state.tintHighlightsColor = tintHighlightsColor;
		state.tintHighlightsIntensity = tintHighlightsIntensity;
		state.highlightsValue = highlightsValue;
		state.shadowsValue = shadowsValue;
		state.vignetteValue = vignetteValue;
		state.blurType = blurType;
		state.sharpenValue = sharpenValue;
		state.blurExcludeSize = blurExcludeSize;
		state.blurExcludePoint = blurExcludePoint;
		state.blurExcludeBlurSize = blurExcludeBlurSize;
		state.blurAngle = blurAngle;
		state.filterId = filterIdValue;
		state.filterSize = filterSizeValue;
	}

	/**
	 * Resets the crop to the full frame, sets the result size to the entry's size adjusted by
	 * fixVideoWidthHeight, and stores a crop state at scale 1.
	 */
	public void getSavedCropState() {
		MediaController.getInstance().setAddPostCropArea(0, 0, currentMedia.width, currentMedia.height);
		RectF value = new RectF();
		value.set(MediaController.getInstance().getAddPostCropArea());
		currentMedia.editedInfo.resultWidth = currentMedia.width;
		currentMedia.editedInfo.resultHeight = currentMedia.height;
		int[] sizes = MediaController.fixVideoWidthHeight(currentMedia.editedInfo.resultWidth, currentMedia.editedInfo.resultHeight);

		currentMedia.editedInfo.resultWidth = sizes[0];
		currentMedia.editedInfo.resultHeight = sizes[1];
		MediaController.setSavedCropStateOnPhotoEntry(currentMedia, 1.f, 1.f, 1.f, MediaController.getInstance().getAddPostCropArea().width(), MediaController.getInstance().getAddPostCropArea().height());
	}

	/**
	 * For videos only, stores the trim both as fractions and as times (fraction × duration ×
	 * 1000), the size reported by the player, and estimates of the trimmed size and duration.
	 */
	private void getCurrentVideoEditedInfo() {
		RGHMediaHelper.PhotoEntry entry = currentMedia;
		if (entry.isVideo) {
			entry.editedInfo.cropState.translateX = translateX;
			entry.editedInfo.cropState.translateY = translateY;
			entry.editedInfo.swipeX = videoTimeLineSwipeX;
			entry.editedInfo.startTime = (long) (videoCutStart * videoDuration * 1000f);
			entry.editedInfo.endTime = (long) (videoCutEnd * videoDuration * 1000f);
			entry.editedInfo.start = videoCutStart;
			entry.editedInfo.end = videoCutEnd;
			entry.editedInfo.rotationValue = 0;
			entry.editedInfo.originalWidth = originalWidth;
			entry.editedInfo.originalHeight = originalHeight;
			entry.editedInfo.originalPath = entry.path;
			// Size scales by kept duration over full duration; e.g. a 20 MB file with duration
			// 60000, trimmed from 0.25 to 0.75, keeps ceil(30000) / 60000 = half, about 10 MB, and
			// estimatedDuration becomes 30000 × 1000.
			entry.editedInfo.estimatedSize = (long)(entry.size * (Math.ceil((videoDuration * (videoCutEnd - videoCutStart)))/videoDuration));
			entry.editedInfo.estimatedDuration = (long)Math.ceil((videoDuration * (videoCutEnd - videoCutStart))) * 1000;
			entry.editedInfo.framerate = videoFramerate;
			entry.editedInfo.originalDuration = (long) (1000 * videoDuration);
			if (bitrate != 0) {
				bitrate = MediaController.makeVideoBitrate(originalHeight, originalWidth, originalBitrate, resultHeight, resultWidth);
			}
			// A muted video gets bitrate -1.
			currentMedia.editedInfo.bitrate = muteVideo ? -1 : bitrate;
			currentMedia.editedInfo.muted = muteVideo;
		}
	}

	/**
	 * Photos continue at once. Videos first need a rendered frame, so this triggers one, and the
	 * GL thread's frame callback in createTextureView then calls finishVideoEditing.
	 */
	private void send() {
		RGHMediaHelper.PhotoEntry entry = currentMedia;
		if (entry.isVideo) {
			finishVideoEditing = true;
			// coverPhotoTime is divided by 1000 to compare with the player position. If the player
			// is already there, a render is requested directly; otherwise seeking there produces a
			// new frame.
			if (entry.editedInfo.coverPhotoTime / 1000 == videoPlayer.getCurrentPosition()) {
				if (eglThread != null) {
					eglThread.requestRender(true, true, true);
				}
			} else {
				videoPlayer.seekTo(0);
				videoPlayer.seekTo(entry.editedInfo.coverPhotoTime / 1000);
			}
		} else {
			// The photo thumbnail has 150 on its shorter side; e.g. 1080 × 1920 gives scale 0.139
			// and a 150 × 266 thumbnail.
			float previewSize = 150;
			float scale = previewSize / Math.min(entry.editedInfo.resultWidth, entry.editedInfo.resultHeight);
			// The image is read back from the GL thread, so the applied filters become part of the
			// entry's bitmap.
			currentMedia.bitmap = eglThread.getTexture();
			currentMedia.thumbBitmap = ImageLoader.generateThumbnail(currentMedia.bitmap, 1f, 0, 0, (int) (currentMedia.editedInfo.resultWidth * scale), (int) (currentMedia.editedInfo.resultHeight * scale));
			needHideProgress();
			presentFragment(new RubinoPostCreateActivity(RubinoDraftManager.getInstance(currentAccount).createSendingReels(currentMedia.copy(), Rubino.ShowType.Reels, AppRubinoPreferences.getInstance(currentAccount).getRubinoCurrentProfileObject().id)));
		}
	}

	/**
	 * Loads trim, bitrate and size from the entry and creates the player once, with looping and a
	 * delegate. It then prepares the uri, seeks to the trim start and applies mute. The loading
	 * dots are added once, a quarter of the screen height down.
	 */
	private void preparePlayer(Uri uri, boolean playWhenReady) {
		videoDuration = currentMedia.duration;
		bitrate = currentMedia.editedInfo.originalBitrate;
		originalBitrate = currentMedia.editedInfo.originalBitrate;
		videoFramerate = currentMedia.editedInfo.framerate;
		// A saved trim is reused only when duration and end are both non-zero; otherwise the end
		// is 1 or max / duration, as in createView's preparation.
		if (videoDuration != 0 && currentMedia.editedInfo.end != 0) {
			videoCutStart = currentMedia.editedInfo.start;
			videoCutEnd = currentMedia.editedInfo.end;
			videoTimeLineSwipeX = currentMedia.editedInfo.swipeX;
		} else {
			videoCutEnd = currentMedia.editedInfo.end;
			if (videoDuration <= getMaxVideoDuration()) {
				videoCutEnd = 1f;
			} else {
				videoCutEnd = getMaxVideoDuration() / videoDuration;
			}
		}

		originalWidth = currentMedia.editedInfo.originalWidth;
		originalHeight = currentMedia.editedInfo.originalHeight;
		if (videoPlayer == null) {
			videoPlayer = new VideoPlayer();
			videoPlayer.setLooping(true);
			videoPlayer.setDelegate(new VideoPlayer.VideoPlayerDelegate() {
				@Override
				public void onStateChanged(boolean playWhenReady, int playbackState) {
					updatePlayerState(playWhenReady, playbackState);
				}

				@Override
				public void onError(VideoPlayer player, Exception e) {
					if (videoPlayer != null) {
						FileLog.e(e);
					}
				}

				@Override
				public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
					// Rotated streams swap width and height, and the size reported here replaces
					// the original and result sizes used for bitrate and paint scaling. A height
					// of 0 falls back to an aspect ratio of 1.
					if (aspectRatioFrameLayout != null) {
						if (unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270) {
							int temp = width;
							width = height;
							height = temp;
						}

						resultWidth = originalWidth = width;
						resultHeight = originalHeight = height;

						aspectRatioFrameLayout.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height, unappliedRotationDegrees);
						if (eglThread != null) {
							eglThread.setVideoSize((int) (width * pixelWidthHeightRatio), height);
						}
					}
				}

				@Override
				public void onRenderedFirstFrame() {
				}

				@Override
				public boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture) {
					return false;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
				}
			});
		}
		videoPlayer.preparePlayer(uri, "other");
		// videoDuration × videoCutStart starts playback at the trim start.
		videoPlayer.seekTo((long) (videoDuration * videoCutStart));
		videoPlayer.setMute(muteVideo);
		videoPlayer.setPlayWhenReady(playWhenReady);
		if (loading == null) {
			View blurLoadingView = new View(getParentActivity());
			blurLoadingView.setBackground(loading = new SSHLoadingDotsDrawable());
			containerView.addView(blurLoadingView, LayoutHelper.createFrame(100, 20, Gravity.CENTER_HORIZONTAL, 0, AndroidUtilities.displayMetrics.heightPixels / 4.0f / AndroidUtilities.density - 15, 0, 0));
		}
	}
	/**
	 * Reads the trim from the timeline and syncs the mute icon and player. It sets the cover time
	 * to the trim start × 1000, which send() divides back by 1000 when seeking.
	 */
	private void updateVideoInfo() {
		videoCutStart = videoTimelineView.getLeftProgress();
		videoCutEnd = videoTimelineView.getRightProgress();
		if (muteVideo) {
			muteButton.setImageResource(R.drawable.msg_mute);
		} else {
			muteButton.setImageResource(R.drawable.msg_unmute);
		}
		if (videoPlayer != null) {
			videoPlayer.setMute(muteVideo);
		}

		currentMedia.editedInfo.coverPhotoTime = (long) (videoDuration * videoCutStart * 1000f);
	}

	/**
	 * Keeps the screen on only while play is requested and the state is neither ended nor idle,
	 * and starts or stops the progress loop as playback starts or stops.
	 */
	private void updatePlayerState(boolean playWhenReady, int playbackState) {
		if (videoPlayer == null) {
			return;
		}
		// playback state 4 is ended, 1 is idle
		if (aspectRatioFrameLayout != null) {
			aspectRatioFrameLayout.setKeepScreenOn(playWhenReady && playbackState != 4 && playbackState != 1);
		}

		if (playWhenReady && playbackState != 4 && playbackState != 1) {
			try {
				getParentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				keepScreenOnFlagSet = true;
			} catch (Exception e) {
				FileLog.e(e);
			}
		} else {
			try {
				getParentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				keepScreenOnFlagSet = false;
			} catch (Exception e) {
				FileLog.e(e);
			}
		}

		// The progress loop is posted only on the change to playing, so it is never queued twice;
		// ended playback resets the timeline to 0 unless a drag is in progress.
		if (videoPlayer != null && videoPlayer.isPlaying() && playbackState != 4) {
			if (!isPlaying) {
				isPlaying = true;
				AndroidUtilities.runOnUIThread(updateProgressRunnable);
			}
		} else {
			if (isPlaying || playbackState == 4) {
				isPlaying = false;
				AndroidUtilities.cancelRunOnUIThread(updateProgressRunnable);
				if (playbackState == 4 && !videoTimelineView.isDragging()) {
					videoTimelineView.setProgress(0);
				}
			}
		}

		if (videoInfoView != null) {
			videoInfoView.updatePlayPauseIcon();
			videoInfoView.updateCurrentTime();
		}
	}
	
	/**
	 * Play/pause button and time label for the timeline area; it reads the fragment's player and
	 * timeline directly.
	 */
	private class VideoInfoView extends FrameLayout {
		private final TextView timeTextView;
		private final ImageView playPauseButton;
		private int[] videoPlayerCurrentTime = new int[2];
		private int[] videoPlayerTotalTime = new int[2];
		private boolean isDragging;

		public VideoInfoView(Context context) {
			super(context);
			playPauseButton = new ImageView(context);
			playPauseButton.setBackground(Theme.createCircleDrawable(dp(32), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), 178)));
			playPauseButton.setPadding(dp(10), dp(10), dp(10), dp(10));
			addView(playPauseButton, LayoutHelper.createFrame(32, 32, Gravity.CENTER_VERTICAL | Gravity.LEFT, 8, 8, 0, 0));
			playPauseButton.setOnClickListener(v -> toggleVideoPlayer());
			timeTextView = ViewHelper.createTextViewGrayRubino(context, 14, false);
			timeTextView.setMaxLines(1);
			addView(timeTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 8, 0, 0));
			updatePlayPauseIcon();
		}
		private void updatePlayPauseIcon() {
			if (!isPlaying) {
				playPauseButton.setImageResource(R.drawable.ic_vod_play);
			} else {
				playPauseButton.setImageResource(R.drawable.ic_vod_pause);
			}
		}

		/**
		 * With the timeline visible, times are relative to the trim range; e.g. progress 0.5 with
		 * handles at 0.2 and 0.8 on 60000 gives 18 of 36 seconds, shown as 00:18 / 00:36.
		 */
		private void updateCurrentTime() {
			Arrays.fill(videoPlayerCurrentTime, 0);
			Arrays.fill(videoPlayerTotalTime, 0);
			if (videoPlayer != null) {
				long current = Math.max(0, videoPlayer.getCurrentPosition());
				long duration = Math.max(0, videoPlayer.getDuration());
				if (videoTimelineView != null && videoTimelineView.getVisibility() == VISIBLE) {
					current = (long) ((videoTimelineView.getProgress() - videoTimelineView.getLeftProgress()) * duration);
					duration = Math.round(duration * (videoTimelineView.getRightProgress() - videoTimelineView.getLeftProgress()));
					if (current > duration) {
						current = duration;
					}
				}
				current /= 1000;
				duration /= 1000;
				videoPlayerCurrentTime[0] = (int) (current / 60);
				videoPlayerCurrentTime[1] = (int) (current % 60);
				videoPlayerTotalTime[0] = (int) (duration / 60);
				videoPlayerTotalTime[1] = (int) (duration % 60);
			}
			// An hour or more switches to the three-part form; e.g. 75 minutes 5 seconds becomes
			// 01:15:05.
			String timeText = videoPlayerCurrentTime[0] >= 60 ? format(videoPlayerCurrentTime[0] / 60, videoPlayerCurrentTime[0] % 60, videoPlayerCurrentTime[1]) : format(videoPlayerCurrentTime[0], videoPlayerCurrentTime[1]);
			String totalTimeText = videoPlayerTotalTime[0] >= 60 ? format(videoPlayerTotalTime[0] / 60, videoPlayerTotalTime[0] % 60, videoPlayerTotalTime[1]) : format(videoPlayerTotalTime[0], videoPlayerTotalTime[1]);
			// While a handle is dragged, only the trimmed length is shown.
			if (isDragging) {
				timeTextView.setText(totalTimeText);
			} else {
				timeTextView.setText(timeText + " / " + totalTimeText);
			}
		}
		/**
		 * Each part is clamped to 99, so it always fits two digits.
		 */
		private String format(int h, int m, int s) {
			if (h >= 100) h = 99;
			if (m >= 100) m = 99;
			if (s >= 100) s = 99;
			char[] format = new char[8];
			format[0] = (char) ('0' + h / 10);
			format[1] = (char) ('0' + h % 10);
			format[2] = ':';
			format[3] = (char) ('0' + m / 10);
			format[4] = (char) ('0' + m % 10);
			format[5] = ':';
			format[6] = (char) ('0' + s / 10);
			format[7] = (char) ('0' + s % 10);

			return new String(format);
		}
		private String format(int m, int s) {
			if (m >= 100) m = 99;
			if (s >= 100) s = 99;
			char[] format = new char[5];
			format[0] = (char) ('0' + m / 10);
			format[1] = (char) ('0' + m % 10);
			format[2] = ':';
			format[3] = (char) ('0' + s / 10);
			format[4] = (char) ('0' + s % 10);

			return new String(format);
		}
		/**
		 * The yellow colour marks a handle drag; the label is redrawn right away in the matching
		 * format.
		 */
		public void setIsDragging(boolean isDragging) {
			this.isDragging = isDragging;
			if (isDragging) {
				timeTextView.setTextColor(Theme.getColor(Theme.key_color_yellow));
			} else {
				timeTextView.setTextColor(Theme.getColor(Theme.key_dialogTextGray3));
			}
			updateCurrentTime();
		}
	}

	/**
	 * Copied from the entry and compared with getMaxVideoDuration(), which is seconds × 1000.
	 */
	private float videoDuration;
	private int videoTimeLineSwipeX;
	private int editMode = -1;
	/**
	 * Replaced by the player's reported size in onVideoSizeChanged; getPaintModeScale divides by
	 * originalWidth and originalHeight.
	 */
	private int originalWidth = 1;
	private int originalHeight = 1;
	private int resultWidth = 1;
	private int resultHeight = 1;
	private TextureView textureView;
	private boolean isPlaying;
	private VideoPlayer videoPlayer;
	private SSHFilterGLThread eglThread;

	private boolean isMirrored;
	private AspectRatioFrameLayout aspectRatioFrameLayout;

	private Bitmap originalBitmap;

	/**
	 * Runs about every 17 ms while playing. It mirrors the player position on the timeline and
	 * jumps back to the left handle once the right handle is reached, so playback stays inside the
	 * trim range.
	 */
	private final Runnable updateProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (videoPlayer != null && videoTimelineView != null && !videoTimelineView.isDragging()) {
				float progress = getCurrentVideoPosition() / getVideoDuration();
				if (progress >= videoTimelineView.getRightProgress()) {
					videoTimelineView.setProgress(videoTimelineView.getLeftProgress());
					videoPlayer.seekTo((int) (videoTimelineView.getLeftProgress() * getVideoDuration()));
					containerView.invalidate();
				} else {
					videoTimelineView.setProgress(progress);
				}
				if (videoInfoView != null) {
					videoInfoView.updateCurrentTime();
				}
			}
			if (isPlaying) {
				AndroidUtilities.runOnUIThread(updateProgressRunnable, 17);
			}
		}
	};
	/**
	 * Maximum reel length; it caps the trim length and sets the default end fraction for long
	 * videos.
	 */
	public int getMaxVideoDuration() {
		return RubinoConstants.MaxReelDurationInSecond * 1000;
	}

	/**
	 * Creates the aspect-ratio frame and the buttons once, then a TextureView whose surface starts
	 * the GL thread. For video the GL thread gets two callbacks: one routes the player into its
	 * input surface, and a per-frame one finishes Next. Photos render the entry's bitmap.
	 */
	private void createTextureView(Context context) {
		if (textureView != null) {
			return;
		}

		if (aspectRatioFrameLayout == null) {

			aspectRatioFrameLayout = new AspectRatioFrameLayout(context);
			// RESIZE_MODE_FIXED_WIDTH keeps the full width and derives the height from the aspect
			// ratio the player reports.
			aspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
			// Index 0 places the video beneath the painting overlay.
			mediaContainer.addView(aspectRatioFrameLayout, 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

			createButtonsView(context);
		}

		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				textureViewWidth = width;
				textureViewHeight = height;
				if (eglThread == null && surface != null) {
					if (currentMedia.isVideo) {
						eglThread = new SSHFilterGLThread(0, context, surface, true, currentMedia.bitmap, currentMedia.orientation, isMirrored, videoSurfaceTexture -> {
							// The player draws into the GL thread's input texture, and the
							// filtered frames appear in the TextureView.
							Surface s = new Surface(videoSurfaceTexture);
							videoPlayer.setSurface(s);
						}, t -> {
							// Work from the frame callback is moved to the UI thread before it
							// touches views.
							AndroidUtilities.runOnUIThread(() -> {
								if (textureView != null) {
									textureViewWidth = textureView.getWidth();
									textureViewHeight = textureView.getHeight();
								}

								// Only the first frame after send() is used; the flag is cleared
								// at once, so later frames do nothing here.
								if (finishVideoEditing) {
									finishVideoEditing = false;
									if (currentSelectedCoverPhoto != null && !TextUtils.isEmpty(currentSelectedCoverPhoto.path)) {
										Bitmap bitmap = BitmapFactory.decodeFile(currentSelectedCoverPhoto.path);
										currentMedia.editedInfo.coverPhotoBitmap = bitmap;
									} else {
										// Without a chosen cover file, the current texture
										// content, passed through cropOrPadToReel, becomes the
										// cover.
										currentMedia.editedInfo.coverPhotoBitmap = MediaController.getInstance().cropOrPadToReel(textureView.getBitmap());
									}
									finishVideoEditing();
								}
							});
						});
					} else {
						eglThread = new SSHFilterGLThread(0, context, surface, false, currentMedia.bitmap, 0, isMirrored, null, null);
					}
					// Filter values reach the GL thread through this fragment's delegate getters.
					eglThread.setFilterGLThreadDelegate(ReelEditFragment.this);
					eglThread.setSurfaceTextureSize(width, height);
					eglThread.requestRender(true, true, false);
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				textureViewWidth = width;
				textureViewHeight = height;
				if (eglThread != null) {
					eglThread.setSurfaceTextureSize(width, height);
					eglThread.requestRender(false, true, false);
					// After a size change a second render request is queued through the GL
					// thread's runnable queue, in addition to the immediate one.
					eglThread.postRunnable(() -> {
						if (eglThread != null) {
							eglThread.requestRender(false, true, false);
						}
					});
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				if (eglThread != null) {
					eglThread.shutdown();
					eglThread = null;
				}
				// Returning true lets the TextureView release the SurfaceTexture after the GL
				// thread has stopped.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {

			}
		});

		textureView.setPivotX(0);
		textureView.setPivotY(0);
		textureView.setOpaque(false);

		previewImageView = new BackupImageView(context);
		previewImageView.setVisibility(View.GONE);

		aspectRatioFrameLayout.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP));

		containerView.addView(previewImageView, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, MediaController.getRubinoContainerViewHeight(), Gravity.TOP));
	}

	private RubinoPhotoPaintView photoPaintView;

	/**
	 * Takes the smaller of container width over video width and screen height minus 120dp over
	 * video height; e.g. 1080 / 1080 = 1 against (2340 − 315) / 1920 ≈ 1.05 gives 1.
	 */
	private float getPaintModeScale() {
		return Math.min(ReelEditFragment.this.mediaContainer.getMeasuredWidth() / (float) originalWidth, (AndroidUtilities.displaySize.y - AndroidUtilities.dp(120)) / (float) originalHeight);
	}

	/**
	 * Built once, on the first switch into edit mode. The handles can span at most the maximum
	 * reel length (e.g. 60000 / 90000 = 0.667 of the track) and at least 1 unit of duration.
	 */
	private void prepareTimelineView() {
		if (videoTimelineView != null) {
			return;
		}
		videoTimelineView = new RubinoVideoTimelinePlayView(getContext());
		videoTimelineView.setVideoPath(currentMedia.path, videoCutStart, videoCutEnd);
		videoTimelineView.setMaxProgressDiff(1f * getMaxVideoDuration() / currentMedia.duration);
		videoTimelineView.setMinProgressDiff(1f / currentMedia.duration);
		videoTimelineView.setDelegate(new RubinoVideoTimelinePlayView.VideoTimelineViewDelegate() {
			@Override
			public void onLeftProgressChanged(float progress) {
				if (videoPlayer == null) {
					return;
				}
				if (videoPlayer.isPlaying()) {
					videoPlayer.pause();
					containerView.invalidate();
				}
				updateVideoInfo();
			}

			@Override
			public void onRightProgressChanged(float progress) {
				if (videoPlayer == null) {
					return;
				}
				if (videoPlayer.isPlaying()) {
					videoPlayer.pause();
					containerView.invalidate();
				}
				updateVideoInfo();
			}

			@Override
			public void onPlayProgressChanged(float progress) {
				if (videoPlayer == null) {
					return;
				}
				seekTo(progress);
			}

			private int seekTo;
			private Runnable seekToRunnable;

			// seekTo is overwritten on every call, so the delayed seek uses the newest position;
			// e.g. three drag updates within 100 ms produce one seek, to the last position.
			private void seekTo(float progress) {
				seekTo = (int) (videoDuration * progress);
				// high performance devices seek immediately, others are throttled
				if (SharedConfig.getDevicePerformanceClass() == 2) {
					seekPlayerTo(seekTo);
					seekToRunnable = null;
				} else {
					if (seekToRunnable == null) {
						AndroidUtilities.runOnUIThread(seekToRunnable = () -> {
							seekPlayerTo(seekTo);
							seekToRunnable = null;
						}, 100);
					}
				}
			}

			@Override
			public void didStartDragging(int type) {
				if (type == RubinoVideoTimelinePlayView.TYPE_PROGRESS) {
					if (isVideoPlaying()) {
						pauseVideo();
						containerView.invalidate();
					}
				} else if (videoInfoView != null) {
					videoInfoView.setIsDragging(true);
					try {
						if (videoTimelineView.isHapticFeedbackEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							Vibrator vibrator = AndroidUtilities.getVibrator();
							VibrationEffect effect = VibrationEffect.createWaveform(new long[]{75, 10, 5, 10}, new int[]{5, 20, 110, 20}, -1);
							vibrator.cancel();
							vibrator.vibrate(effect);
						}
					} catch (Exception ignore) {
					}
				}
			}

			@Override
			public void didStopDragging(int type) {
				// A pending throttled seek runs at once on release, so the final position is not
				// lost.
				if (seekToRunnable != null) {
					AndroidUtilities.cancelRunOnUIThread(seekToRunnable);
					seekToRunnable.run();
				}
				if (videoInfoView != null) {
					videoInfoView.setIsDragging(false);
				}
			}
		});

		videoTimeLineContainer.setClipChildren(false);
		// The 80dp margins at top and bottom keep the timeline centred in its area.
		videoTimeLineContainer.addView(videoTimelineView, LayoutHelper.createFrame(-1, -1, Gravity.CENTER, 0, 80, 0, 80));

		muteButton = new ImageView(getContext());
		muteButton.setPadding(dp(6), dp(6), dp(6), dp(6));
		// Flips mute and reapplies it through updateVideoInfo, which also updates the icon.
		muteButton.setOnClickListener(v -> {
			muteVideo = !muteVideo;
			updateVideoInfo();
		});
		videoTimeLineContainer.addView(muteButton, LayoutHelper.createFrame(32, 32, Gravity.CENTER_VERTICAL | Gravity.LEFT, 24, 0, 0, 0));
		updateVideoInfo();

	}

	/**
	 * Animates the media height between full and collapseRatio and the timeline height between 0
	 * and half, over 200 ms. isEditMode flips only when the animation ends or is cancelled.
	 * Nothing happens while another transition runs or before collapseRatio has been measured.
	 */
	private void openCloseEditMode() {
		if(animatorSet == null && collapseRatio != 0) {
			float mediaEndSize = isEditMode ? 1 : collapseRatio;
			ValueAnimator mediaRatioAnimator = ValueAnimator.ofFloat(currentMediaRatioSize, mediaEndSize);
			mediaRatioAnimator.addUpdateListener(animation -> {
				currentMediaRatioSize = (float) animation.getAnimatedValue();
				mediaContainer.requestLayout();
			});

			float timelineEndSize = isEditMode ? 0 : 0.5f;
			ValueAnimator timelineRatioAnimator = ValueAnimator.ofFloat(currentTimelineRatioSize, timelineEndSize);
			timelineRatioAnimator.addUpdateListener(animation -> {
				currentTimelineRatioSize = (float) animation.getAnimatedValue();
				videoTimeLineContainer.requestLayout();
			});

			animatorSet = new AnimatorSet();
			animatorSet.playTogether(mediaRatioAnimator, timelineRatioAnimator);
			boolean finalEditMode = !isEditMode;
			if (finalEditMode) {
				// Entering edit mode builds the timeline before its area grows, and hides the
				// paint button.
				setIsAboutToSwitchEditMode(true);
				paintButton.setVisibility(View.GONE);
			} else if (showEdit) {
				paintButton.setVisibility(View.VISIBLE);
			}
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					if (finalEditMode) {
						// In edit mode the close button shows a down arrow, which collapses edit
						// mode instead of closing the fragment.
						closeImageView.setImageResource(R.drawable.arrow_down);
					} else {
						closeImageView.setImageResource(R.drawable.close_white);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isEditMode = finalEditMode;
					currentMediaRatioSize = mediaEndSize;
					mediaContainer.requestLayout();
					currentTimelineRatioSize = timelineEndSize;
					videoTimeLineContainer.requestLayout();
					animatorSet = null;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					isEditMode = finalEditMode;
					currentMediaRatioSize = mediaEndSize;
					mediaContainer.requestLayout();
					currentTimelineRatioSize = timelineEndSize;
					videoTimeLineContainer.requestLayout();
					animatorSet = null;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			animatorSet.setDuration(200);
			animatorSet.start();
		}
	}

	private void setIsAboutToSwitchEditMode(boolean about) {
		if (about) {
			prepareTimelineView();
		}
	}

	/**
	 * Hides the progress dialog and makes a thumbnail with 150 on its shorter side from the cover,
	 * using the crop offsets. It then releases the player and opens post creation. Without a cover
	 * bitmap it only hides the progress dialog.
	 */
	private void finishVideoEditing() {
		needHideProgress();
		if (currentMedia.editedInfo.coverPhotoBitmap != null) {
			float previewSize = 150;
			float scale = previewSize / Math.min(currentMedia.editedInfo.cropState.transformWidth, currentMedia.editedInfo.cropState.transformHeight);
			currentMedia.thumbBitmap = ImageLoader.generateThumbnail(currentMedia.editedInfo.coverPhotoBitmap, 1f, translateX, translateY, (int) (currentMedia.editedInfo.cropState.transformWidth * scale), (int) (currentMedia.editedInfo.cropState.transformHeight * scale));
			releasePlayer();
			presentFragment(new RubinoPostCreateActivity(RubinoDraftManager.getInstance(currentAccount).createSendingPost(currentMedia.copy(), Rubino.ShowType.Reels, AppRubinoPreferences.getInstance(currentAccount).getRubinoCurrentProfileObject().id)));
		}
	}

	/**
	 * A non-cancellable dialog, created once; needHideProgress clears the field after dismissing
	 * it.
	 */
	private void needShowProgress() {
		if (progressDialog != null) {
			return;
		}
		progressDialog = new AlertDialog(getParentActivity(), 3);
		progressDialog.setCanCancel(false);
		progressDialog.show();
	}

	/**
	 * Dismissal is posted to the UI thread with a 500 ms delay, so callers on any thread end up
	 * dismissing on the UI thread.
	 */
	protected void needHideProgress() {
		AndroidUtilities.runOnUIThread(() -> {
			if (progressDialog == null) {
				return;
			}
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				FileLog.e(e);
			}
			progressDialog = null;
		}, 500);
	}

	/**
	 * Built once, guarded by closeImageView. Close leaves edit mode if it is open and otherwise
	 * closes the fragment; Next runs done().
	 */
	private void createButtonsView(Context context) {
		if (closeImageView != null) {
			return;
		}

		closeImageView = new ImageView(context);
		closeImageView.setBackground(Theme.createCircleDrawable(dp(40), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), 178)));
		closeImageView.setPadding(dp(6), dp(6), dp(6), dp(6));
		closeImageView.setImageResource(R.drawable.close_white);
		mainLayoutContainer.addView(closeImageView, LayoutHelper.createFrame(40, 40, Gravity.TOP | Gravity.LEFT, 8, 16, 0, 0));
		closeImageView.setOnClickListener(v -> {
			if (isEditMode) {
				openCloseEditMode();
			} else {
				finishFragment();
			}
		});
		editButton = ViewHelper.createTextViewRubino(context, 13, Theme.getColor(Theme.key_rubinoWhiteText), false);
		editButton.setText(LocaleController.getString("EditVideo", R.string.EditVideo));
		editButton.setBackground(Theme.createRoundRectDrawable(dp(32), Theme.getColor(Theme.key_rubinoDarkIconBackground)));
		editButton.setPadding(dp(12), dp(12), dp(12), dp(12));
		editButton.setOnClickListener(v -> openCloseEditMode());
		containerView.addView(editButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 16, 0, 0, 16));

		nextButton = ViewHelper.createTextViewRubino(context, 13, Theme.getColor(Theme.key_rubinoWhiteText), false);
		nextButton.setText(LocaleController.getString("Next", R.string.Next));
		nextButton.setBackground(Theme.createRoundRectDrawable(dp(32), Theme.getColor(Theme.key_rubinoBlueBackground)));
		nextButton.setPadding(dp(12), dp(12), dp(12), dp(12));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		containerView.addView(nextButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 16, 16));


		paintButton = new ImageView(context);
		paintButton.setImageResource(R.drawable.story_drawing_tools_filled);
		paintButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		paintButton.setPadding(dp(4), dp(4), dp(4), dp(4));
		paintButton.setBackgroundDrawable(Theme.createRoundRectDrawable(dp(8), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), 178)));

		containerView.addView(paintButton, LayoutHelper.createFrame(34, 36, Gravity.BOTTOM | Gravity.LEFT, 16, 0, 0, 100));
		paintButton.setOnClickListener(v -> switchToPaintMode(true));
		paintButton.setVisibility(View.GONE);
		if (showEdit) {
			paintButton.setVisibility(View.VISIBLE);
		} else {
			paintButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the paint view once, sized to the container times the paint-mode scale. It reuses the
	 * overlay's bitmap or a new transparent one, and wires up keyboard handling and the done and
	 * cancel buttons.
	 */
	private void createPaintView() {
		if (photoPaintView == null) {
			int bitmapWidth = (int) (mediaContainer.getMeasuredWidth() * getPaintModeScale());
			int bitmapHeight = (int) (mediaContainer.getMeasuredHeight() * getPaintModeScale());
			Bitmap photo = paintingOverlay.getBitmap();
			if (photo == null) {
				Bitmap afterScreenshot = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				photo = afterScreenshot;
			}

			MediaController.CropState state = new MediaController.CropState();

			// On each keyboard height change the paint tools slide up, and the tabs and buttons
			// fade out once the keyboard is taller than 20dp. Selected text is lifted so it sits
			// 80dp above the keyboard.
			paintKeyboardNotifier = new KeyboardNotifier(containerView, height -> {
				photoPaintView.keyboardVisible = paintKeyboardNotifier.keyboardVisible();
				containerView.invalidate();


				Integer keyboardHeight = Math.max(height, photoPaintView.getEmojiPadding(false));
				float translateT = 0;
				if (photoPaintView.isCurrentText() && keyboardHeight > 0) {
					int keyboardHeightOnScreen = AndroidUtilities.displaySize.y - keyboardHeight;
					// E.g. screen 2340 with keyboard 900 leaves 1440; with 80dp = 210 px and the
					// text bottom at 1500, the paint view shifts by −270.
					translateT = (keyboardHeightOnScreen - dp(80) - photoPaintView.getSelectedEntityBottom());
				}
				translateY(translateT);

				// An earlier keyboard animation is cancelled, so only the latest target is
				// animated.
				if (paintKeyboardAnimator != null) {
					paintKeyboardAnimator.cancel();
				}

				ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
				animator.addUpdateListener(animation -> {
					if (photoPaintView != null) {
						photoPaintView.overlayLayout.invalidate();
					}
				});

				paintKeyboardAnimator = new AnimatorSet();
				paintKeyboardAnimator.playTogether(
						ObjectAnimator.ofFloat(photoPaintView.weightChooserView, View.TRANSLATION_Y, -keyboardHeight / 2.5f),
						ObjectAnimator.ofFloat(photoPaintView.bottomLayout, View.TRANSLATION_Y, Math.min(0, -keyboardHeight + dp(40))),
						ObjectAnimator.ofFloat(photoPaintView.tabsLayout, View.ALPHA, keyboardHeight > dp(20) ? 0.0f : 1.0f),
						ObjectAnimator.ofFloat(photoPaintView.cancelButton, View.ALPHA, keyboardHeight > dp(20) ? 0.0f : 1.0f),
						ObjectAnimator.ofFloat(photoPaintView.doneButton, View.ALPHA, keyboardHeight > dp(20) ? 0.0f : 1.0f),
						animator
				);
				paintKeyboardAnimator.setDuration(320);
				paintKeyboardAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
				paintKeyboardAnimator.start();

				photoPaintView.updatePlusEmojiKeyboardButton();
			});


			photoPaintView = new RubinoPhotoPaintView(getParentActivity(), getParentActivity(), currentAccount, photo, null, 0, mediaEntities, null, cornerRadius, bitmapHeight, () -> {
				paintingOverlay.hideBitmap();
			}, null) {
				@Override
				protected void onOpenCloseStickersAlert(boolean open) {
					if (videoPlayer == null) {
						return;
					}
					if (open) {
						// The sticker sheet pauses the video while it is open and resumes it when
						// closed.
						videoPlayer.pause();
					} else {
						videoPlayer.play();
					}
				}

				@Override
				protected int getPKeyboardHeight() {
					if (paintKeyboardNotifier != null) {
						return paintKeyboardNotifier.getKeyboardHeight();
					}
					return 0;
				}


				@Override
				protected void onEmojiViewCloseByClick() {
					if (paintKeyboardNotifier != null) {
						paintKeyboardNotifier.awaitKeyboard();
					}
				}

				@Override
				protected void updateKeyboard() {
					if (paintKeyboardNotifier != null) {
						paintKeyboardNotifier.fire();
					}
				}

				@Override
				protected void onTextAdd() {

				}

				@Override
				protected void didSetAnimatedSticker(RLottieDrawable drawable) {
					VideoPlayer player = videoPlayer;
				}
			};
			containerView.addView(photoPaintView.getView(), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
			// Done saves the drawing before leaving paint mode; cancel leaves without saving.
			photoPaintView.setOnDoneButtonClickedListener(() -> {
				applyCurrentEditMode();
				switchToPaintMode(false);
			});
			photoPaintView.getCancelView().setOnClickListener(v -> {
				switchToPaintMode(false);
			});
			// Starts 126dp down and 12dp to the left, the offsets that switchToPaintMode animates
			// from when entering.
			photoPaintView.setOffsetTranslationY(dp(126), 0, 0, false);
			photoPaintView.setOffsetTranslationX(-dp(12));
		}
		if (photoPaintView != null) {
			photoPaintView.entitiesView.setClipChildren(true);
			photoPaintView.setClipChildren(true);
		}
	}
	/**
	 * Cancels any unfinished shift, then animates the paint view's vertical shift over 320 ms with
	 * the same easing as the keyboard animation.
	 */
	private void translateY(float translateY) {
		if (translateYAnimator != null) {
			translateYAnimator.cancel();
			translateYAnimator = null;
		}
		translateYAnimator = ValueAnimator.ofFloat(this.translateY, translateY);
		translateYAnimator.addUpdateListener(animation -> {
			if (photoPaintView != null) {
				photoPaintView.translateY((int) (float) animation.getAnimatedValue());
			}
			containerView.invalidate();
		});
		translateYAnimator.setDuration(320);
		translateYAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
		translateYAnimator.start();
	}

	/**
	 * Toggles paint mode with a 200 ms animation of the media scale and the paint view offsets. It
	 * uses the same animatorSet as edit mode, so the two never overlap. Entering creates the paint
	 * view and hides the main buttons; leaving shows them again.
	 */
	private void switchToPaintMode(boolean value) {
		if (value == paintMode) {
			return;
		}
		// If a transition is already running the request is dropped, and paintMode keeps its
		// value.
		if (animatorSet == null) {
			paintMode = value;
			if (value) {
				createPaintView();
				editButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				closeImageView.setVisibility(View.GONE);
				paintButton.setVisibility(View.GONE);
			} else {
				editButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				closeImageView.setVisibility(View.VISIBLE);
				if (showEdit) {
					paintButton.setVisibility(View.VISIBLE);
				}
			}
			animatorSet = new AnimatorSet();
			// Entering scales the media to getPaintModeScale(); leaving returns it to 1.
			float toScale = value ? getPaintModeScale() : 1.0f;
			float currentScale = currentMediaScale;
			ValueAnimator scaleAnimator = ValueAnimator.ofFloat(currentScale, toScale);
			scaleAnimator.addUpdateListener(animation -> {
				currentMediaScale = (float) animation.getAnimatedValue();
				mediaContainer.requestLayout();
			});

			ValueAnimator translationAnimator1;
			ValueAnimator translationAnimator2;
			if (value) {
				translationAnimator1 = ValueAnimator.ofFloat(dp(126), 0);
				translationAnimator2 = ValueAnimator.ofFloat(-dp(12), 0);
			} else {
				translationAnimator1 = ValueAnimator.ofFloat(photoPaintView.getOffsetTranslationY(), dp(126));
				translationAnimator2 = ValueAnimator.ofFloat(0, -dp(12));

				containerView.invalidate();
			}
			translationAnimator1.addUpdateListener(animation -> photoPaintView.setOffsetTranslationY((float) animation.getAnimatedValue(), 0, 0, false));
			translationAnimator2.addUpdateListener(animation -> photoPaintView.setOffsetTranslationX((float) animation.getAnimatedValue()));


			boolean finalValue = value;
			photoPaintView.onAnimationStateChanged(true);
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					// The container is centred while painting and returned to top-centre
					// afterwards.
					if (finalValue) {
						((FrameLayout.LayoutParams) mediaContainer.getLayoutParams()).gravity = Gravity.CENTER;
					} else {
						paintingOverlay.showAll();
						photoPaintView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!paintMode) {
						((FrameLayout.LayoutParams) mediaContainer.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					}

					currentMediaScale = toScale;
					mediaContainer.requestLayout();
					animatorSet = null;
					photoPaintView.onAnimationStateChanged(false);
					paintKeyboardNotifier.ignore(finalValue);
					if (finalValue) {
						// When entering, the paint view is initialised after the animation and the
						// overlay hides its entities while the paint view shows them. When
						// leaving, the paint view is shut down, removed and set to null, so the
						// next entry builds a new one.
						photoPaintView.init();
						paintingOverlay.hideEntities();
					} else {
						photoPaintView.shutdown();
						try {
							containerView.removeView(photoPaintView.getView());
						} catch (Exception e) {
							FileLog.e(e);
						}
						photoPaintView = null;
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					if (!paintMode) {
						((FrameLayout.LayoutParams) mediaContainer.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					}
					currentMediaScale = toScale;
					mediaContainer.requestLayout();
					animatorSet = null;
					photoPaintView.onAnimationStateChanged(false);
					paintKeyboardNotifier.ignore(finalValue);
					if (finalValue) {
						photoPaintView.init();
						paintingOverlay.hideEntities();
					} else {
						paintingOverlay.showAll();
						photoPaintView.shutdown();
						try {
							containerView.removeView(photoPaintView.getView());
						} catch (Exception e) {
							FileLog.e(e);
						}
						photoPaintView = null;
					}

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			animatorSet.playTogether(scaleAnimator, translationAnimator1, translationAnimator2);

			animatorSet.setDuration(200);
			animatorSet.start();
		}
	}
}
