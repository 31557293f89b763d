/*
 * Builds the page as a vertical scroll of poster, title, play button, about cell and a horizontal
 * episode row, with a status line centred over it. A video passed in is shown at once, and
 * loadMedia still fetches the full record by mediaId. A successful reply replaces media and
 * redraws through showMedia. showMedia starts the episode load once, through a view model kept in
 * this fragment's own ViewModelStore and observed forever, so onFragmentDestroy must remove that
 * observer and clear the store. The about cell's actions are posted with sendAction, and a failure
 * only shows a short notice.
 */
package ir.jallavan.vod.ui.activity.videoDetail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;

import app.rbmain.a.R;
import ir.jallavan.vod.ui.activity.home.VodListObjectFragment;
import io.reactivex.observers.DisposableObserver;
import ir.jallavan.vod.domain.model.input.ActionOnMediaInput;
import ir.jallavan.vod.domain.model.input.GetPlayInfoInput;
import ir.jallavan.vod.domain.model.output.GetMediaListByIdInput;
import ir.jallavan.vod.domain.model.output.GetMediaListByIdOutput;
import ir.jallavan.vod.domain.model.output.GetPlaySuggestedEpisodeOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.ui.customViews.VodAboutVideoCell;
import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx;
import ir.velsavan.iptv.components.VodMovieCell;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.presenter.MainClickHandler;

/**
 * The page of one video: its poster and title, a play button, the about block (description,
 * like / wish list / follow / share, cast) and, for a series or an episode, the series'
 * episodes. The video is loaded by its id (getMediaListByIds); a video already at hand shows at
 * once. The user's actions go to the server with actionOnMedia.
 */
public class VodMediaDetailActivity extends BaseFragment {

    /**
     * The id sent to getMediaListByIds; the page loads by it even when a video was passed in.
     */
    private final String mediaId;
    /**
     * When true, the episode row uses the video's series id whatever its media type says.
     */
    private final boolean isEpisode;
    /**
     * Given to the video only when the video has no track id of its own.
     */
    private final String trackId;
    /**
     * Null until passed in or loaded; each successful reply replaces it.
     */
    private VodMediaEntity media;

    private ImageView posterView;
    private TextView titleView;
    private TextView playButton;
    private VodAboutVideoCell aboutVideoCell;
    private TextView episodesTitleView;
    private LinearLayout episodesRow;
    private TextView statusView;

    /**
     * A store owned by this page, not by the activity, so the episode view model lives and is
     * cleared with the page.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private VodPlaySuggestedEpisodeViewModel episodesViewModel;
    /**
     * Kept as one instance so onFragmentDestroy can remove the same reference that observeForever
     * added.
     */
    private final Observer<GetPlaySuggestedEpisodeOutput> episodesObserver = this::showEpisodes;

    public VodMediaDetailActivity(String mediaId, VodMediaEntity media, boolean isEpisode, String trackId) {
        this.mediaId = mediaId;
        this.media = media;
        this.isEpisode = isEpisode;
        this.trackId = trackId;
    }

    @Override
    public View createView(Context context) {
        VodListObjectFragment.setUpDarkActionBar(this);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xff101010);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        posterView = new ImageView(context);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        content.addView(posterView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 220));

        titleView = new TextView(context);
        titleView.setTextColor(0xfff1f1f1);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setGravity(Gravity.RIGHT);
        content.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 12, 16, 8));

        playButton = new TextView(context);
        playButton.setText(LocaleController.getString("VodPlay", R.string.VodPlay));
        playButton.setTextColor(Color.WHITE);
        playButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        playButton.setGravity(Gravity.CENTER);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setCornerRadius(AndroidUtilities.dp(8));
        buttonBackground.setColor(0xffe50914);
        playButton.setBackground(buttonBackground);
        playButton.setOnClickListener(v -> {
            // Until a video is at hand a tap does nothing, so pressing play during the first load
            // is ignored.
            if (media != null) {
                MainClickHandler.openPlayerByMedia(media, GetPlayInfoInput.TypeEnum.Main);
            }
        });
        content.addView(playButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 16, 4, 16, 12));

        aboutVideoCell = new VodAboutVideoCell(context);
        aboutVideoCell.setActionOnMediaListener(new VodAboutVideoCell.ActionOnMediaListener() {
            @Override
            public void likeMedia(ActionOnMediaInput.Action action) {
                // Each action the cell reports is posted for the video currently in media.
                sendAction(action);
            }

            @Override
            public void downloadClicked() {
                // Downloads are not offered; the button only shows a notice.
                ToastiLikeSnack.showS(getParentActivity(), LocaleController.getString("VodDownloadNotAllowed", R.string.VodDownloadNotAllowed));
            }
        });
        content.addView(aboutVideoCell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        episodesTitleView = new TextView(context);
        episodesTitleView.setText(LocaleController.getString("VodEpisodes", R.string.VodEpisodes));
        episodesTitleView.setTextColor(0xfff1f1f1);
        episodesTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        episodesTitleView.setGravity(Gravity.RIGHT);
        // Hidden until showEpisodes gets at least one episode.
        episodesTitleView.setVisibility(View.GONE);
        content.addView(episodesTitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 16, 16, 8));
        HorizontalScrollView episodesScroll = new HorizontalScrollView(context);
        episodesScroll.setHorizontalScrollBarEnabled(false);
        episodesRow = new LinearLayout(context);
        episodesRow.setOrientation(LinearLayout.HORIZONTAL);
        // RTL makes the first episode sit at the right end of the row, with later ones to its
        // left.
        episodesRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        episodesScroll.addView(episodesRow);
        content.addView(episodesScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 8, 0, 8, 16));

        scrollView.addView(content);
        frameLayout.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        statusView = new TextView(context);
        statusView.setTextColor(0xff8a8a8a);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        statusView.setGravity(Gravity.CENTER);
        // Added after the scroll view, so it draws over the content until showMedia hides it.
        frameLayout.addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        fragmentView = frameLayout;
        // With a video at hand it shows at once; without one the loading text stays until
        // loadMedia answers.
        if (media != null) {
            showMedia();
        } else {
            statusView.setText(LocaleController.getString("VodLoading", R.string.VodLoading));
        }
        // Loads even when a video was passed in, so the passed copy is replaced by the server's
        // full record.
        loadMedia();
        return fragmentView;
    }

    /** Asks the server for the whole video (description, cast, the user's state). */
    private void loadMedia() {
        GetMediaListByIdInput input = new GetMediaListByIdInput();
        input.media_ids.add(mediaId);
        compositeDisposable.add(ApiRequestMessangerRx.getInstance(currentAccount).getMediaListByIds(input)
                .subscribeWith(new DisposableObserver<MessangerOutput<GetMediaListByIdOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetMediaListByIdOutput> output) {
                        // An OK reply with at least one video replaces media; only the first is
                        // used, since one id was asked for. Any other reply keeps a video already
                        // shown and shows not-found only when there is none.
                        if (output.status == MessangerOutput.EnumStatus.OK && output.data != null
                                && output.data.media != null && !output.data.media.isEmpty()) {
                            media = output.data.media.get(0);
                            showMedia();
                        } else if (media == null) {
                            statusView.setText(LocaleController.getString("VodMediaNotFound", R.string.VodMediaNotFound));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request also leaves an already shown video in place.
                        if (media == null) {
                            statusView.setText(LocaleController.getString("VodMediaNotFound", R.string.VodMediaNotFound));
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void showMedia() {
        // The passed track id only fills a gap; a track id the loaded video already has is kept.
        if (media.getTrackId() == null) {
            media.setTrackId(trackId);
        }
        statusView.setVisibility(View.GONE);
        actionBar.setTitle(media.getTitle() != null ? media.getTitle() : "");
        titleView.setText(media.getTitle());
        GlideHelper.loadWithColorPlaceHolder(getParentActivity(), posterView, media.getPosterUrl(), 0xff262626);
        // A series itself has no play button.
        playButton.setVisibility(media.getMediaType() == VodMediaEntity.MediaType.SERIES ? View.GONE : View.VISIBLE);
        aboutVideoCell.setData(media);
        // Runs on every showMedia, but loadEpisodes starts the request at most once.
        loadEpisodes();
    }

    /** The episodes of the series this page is (or whose episode it is). */
    private void loadEpisodes() {
        // An episode (by flag or type) gives its series id, a series gives its own id, and any
        // other type gives null, which stops the load. For example, a SERIES with id s1 and
        // isEpisode false gives s1.
        String seriesId = isEpisode || media.getMediaType() == VodMediaEntity.MediaType.EPISODE ? media.getSeriesId()
                : media.getMediaType() == VodMediaEntity.MediaType.SERIES ? media.getMediaId() : null;
        // A set view model means the load has already started, so the second showMedia after
        // loadMedia does not observe twice.
        if (TextUtils.isEmpty(seriesId) || episodesViewModel != null) {
            return;
        }
        // The factory carries the series id into the view model; the page's own store holds the
        // single instance.
        episodesViewModel = new ViewModelProvider(viewModelStore,
                new VodPlaySuggestedEpisodeViewModel.VodPlaySuggestedEpisodeViewModelFactory(seriesId))
                .get(VodPlaySuggestedEpisodeViewModel.class);
        // observeForever ignores lifecycle, so this observer stays until onFragmentDestroy removes
        // it.
        episodesViewModel.getPlaySuggestedEpisodeUseCase().getPage().observeForever(episodesObserver);
        episodesViewModel.getPlaySuggestedEpisodeUseCase().loadFirstPage();
    }

    private void showEpisodes(GetPlaySuggestedEpisodeOutput output) {
        // Each page delivered replaces the row's contents instead of adding to them.
        episodesRow.removeAllViews();
        // No output or no episodes hides the title; the row was already emptied above.
        if (output == null || output.getEpisodes() == null || output.getEpisodes().isEmpty()) {
            episodesTitleView.setVisibility(View.GONE);
            return;
        }
        episodesTitleView.setVisibility(View.VISIBLE);
        int width = AndroidUtilities.dp(110);
        for (VodMediaEntity episode : output.getEpisodes()) {
            VodMovieCell cell = new VodMovieCell(getParentActivity());
            // Episode posters are 110dp wide and 1.4 times as tall, that is 154dp.
            cell.setMainImageSize(width, (int) (width * 1.4f));
            cell.setMediaEntity(episode);
            cell.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            cell.setOnClickListener(v -> {
                // Tapping the episode this page already shows does nothing; any other opens its
                // own detail page.
                if (episode.getMediaId() != null && !episode.getMediaId().equals(media.getMediaId())) {
                    MainClickHandler.onMediaDeatilClick(this, episode);
                }
            });
            episodesRow.addView(cell);
        }
    }

    private void sendAction(ActionOnMediaInput.Action action) {
        // Needs media set, since it sends the current video's id with the action.
        compositeDisposable.add(ApiRequestMessangerRx.getInstance(currentAccount)
                .actionOnMedia(new ActionOnMediaInput(media.getMediaId(), action))
                .subscribeWith(new DisposableObserver<MessangerOutput<Object>>() {
                    @Override
                    public void onNext(MessangerOutput<Object> output) {
                        // A reply that is not OK and a failed request show the same notice;
                        // success shows nothing.
                        if (output.status != MessangerOutput.EnumStatus.OK) {
                            ToastiLikeSnack.showS(getParentActivity(), LocaleController.getString("vod_request_failed", R.string.vod_request_failed));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastiLikeSnack.showS(getParentActivity(), LocaleController.getString("vod_request_failed", R.string.vod_request_failed));
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Null when the video had no series id, so nothing was observed.
        if (episodesViewModel != null) {
            episodesViewModel.getPlaySuggestedEpisodeUseCase().getPage().removeObserver(episodesObserver);
        }
        // Clearing the store ends the episode view model together with the page.
        viewModelStore.clear();
    }
}
