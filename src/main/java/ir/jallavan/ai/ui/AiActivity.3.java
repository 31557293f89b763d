package ir.jallavan.ai.ui;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import syviRel.utilites.AppFavorUtils;
import syviRel.utilites.MessengerLinkHandler;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.AiListItemAnimator;
import androidx.recyclerview.widget.ChatListItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;
import ir.jallavan.ai.model.SessionObject;
import ir.jallavan.ai.ui.components.AiContextView;
import ir.jallavan.ai.ui.components.AinEnterTopView;
import ir.jallavan.ai.ui.components.RadialGradientBackgroundDrawable;
import ir.jallavan.ai.ui.components.SearchView;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.BuildVars;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.SharedConfig;
import org.melriria.tgnet.TLRPC$TL_channels_sendAsPeers;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.SimpleTextView;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.AiTextSelectionHelper;
import org.melriria.ui.Cells.ChatActionCell;
import org.melriria.ui.Cells.ChatMessageCell;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.CombinedDrawable;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RadialProgressView;
import org.melriria.ui.Components.RecyclerAnimationScrollHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.Components.chat.ChatListViewPaddingsAnimator;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {
	/**
	 * Selection helpers are shared across instances through this static list. createView takes the
	 * first cached one, or makes a new one when the list is empty or null.
	 */
	private static ArrayList<ChatActivityTextSelectionHelper> textSelectionHelpersCache;
	private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();
	private final ArrayList<AiChatMessageCell> chatMessageCellsCache = new ArrayList<>();
	private final ArrayList<MessageObject> messages = new ArrayList<>();
	private boolean isFollowingBottom = true;
	private boolean waitingForSendingMessageLoad;
	private boolean isStreaming;
	private boolean isLoadingForStream;
	private boolean canShowPagedownButton;
	private boolean pagedownButtonShowedByScroll;
	private boolean invalidateChatListViewTopPadding;
	private TextView warningTextView;
	private View scrimView;
	private Paint scrimPaint;
	private float scrimViewAlpha = 1.0f;
	private float scrimPaintAlpha = 0.0f;
	private View welcomeView;
	private AiDrawerLayout drawerLayoutContainer;
	private AinEnterTopView ainEnterTopView;
	private String sessionId;
	private SessionObject sessionObject;
	private AiEnterView aiEnterView;
	private MessageObject editingMessageObject;
	private Animator messageEditTextAnimator;
	private ImageView pagedownButtonImage;
	private ImageView pagedownButtonArrow;
	private AiContextView fragmentContextView;
	private ValueAnimator changeBoundAnimator;
	private SizeNotifierFrameLayout frameLayoutContainer;
	private AiChatAdapter sideMenuAdapter;
	private FrameLayout progressView;
	private View progressView2;
	private RadialProgressView progressBar;
	private RecyclerAnimationScrollHelper chatScrollHelper;
	private RecyclerListView chatListView;
	private FrameLayout pagedownButton;
	private AiListItemAnimator chatListItemAnimator;
	private ChatListAdapter chatListAdapter;
	private LinearLayoutManager chatLayoutManager;
	private ImageView replyIconImageView;
	private ImageView replyCloseImageView;
	private SimpleTextView replyObjectTextView;
	private SimpleTextView replyNameTextView;
	private RecyclerListView sideMenu;
	private FrameLayout sideMenuContainer;
	private LinearLayoutManager sideMenuLayoutManager;
	private int chatActivityEnterViewAnimateFromTop;
	private int chatListViewPaddingTop;
	private int inputFieldHeight;
	private int lastHeight;
	private int scrollAnimationIndex;
	private int fieldPanelShown;
	/**
	 * Empty list, so no notifications are allowed while list animations are running.
	 */
	private final int[] allowedNotificationsDuringChatListAnimations = new int[0];
	private ChatListViewPaddingsAnimator chatListViewPaddingsAnimator;
	private ChatActivityTextSelectionHelper textSelectionHelper;
	private TextView addNewSessionButton;
	private SearchView searchview;

	@Override
	public View createView(Context context) {
		transparentBackground = true;
		setOpenAndDismissAnimation();

		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override
			public void onItemClick(int id) {
				// Only item id -1 closes the fragment, and swipe-down is re-enabled before
				// finishing.
				if (id == -1) {
					swipeDownEnabled = true;
					finishFragment();
				}
			}
		});

		// A helper is picked only once per instance. Later createView calls reuse the one already
		// held.
		if (textSelectionHelper == null) {
			if (textSelectionHelpersCache != null && !textSelectionHelpersCache.isEmpty()) {
				textSelectionHelper = textSelectionHelpersCache.remove(0);
			} else {
				textSelectionHelper = new ChatActivityTextSelectionHelper();
			}

			// The helper is bound to this activity whether it came from the cache or was just
			// created.
			textSelectionHelper.setAiActivity(this);
		}

		chatListAdapter = new ChatListAdapter(context);

		drawerLayoutContainer = new AiDrawerLayout(context);
		drawerLayoutContainer.setParentActionBarLayout(getParentLayout());
		drawerLayoutContainer.setWillNotDraw(false);
		fragmentView = drawerLayoutContainer;

		scrimPaint = new Paint();

		RadialGradientBackgroundDrawable customDrawable = new RadialGradientBackgroundDrawable(
				Color.parseColor("#0C112A"),
				new int[] {
						ColorUtils.setAlphaComponent(Color.parseColor("#1A108A"), (int) (0.6 * 255)),
						ColorUtils.setAlphaComponent(Color.parseColor("#6C43C3"), (int) (0.2 * 255)),
						ColorUtils.setAlphaComponent(Color.parseColor("#2C50AA"), (int) (0.5 * 255))
				});

		frameLayoutContainer = new SizeNotifierFrameLayout(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int widthSize = MeasureSpec.getSize(widthMeasureSpec);
				int heightSize = MeasureSpec.getSize(heightMeasureSpec);

				// The container's height excludes its top padding.
				int measuredHeight = heightSize - getPaddingTop();

				setMeasuredDimension(widthSize, measuredHeight);
				// Keyboard height is measured again only when the incoming height differs from the
				// previous pass. lastHeight is updated at the end of onMeasure.
				if (lastHeight != heightSize) {
					measureKeyboardHeight();
				}

				int keyboardSize = getKeyboardHeight();

				if (actionBar != null) {
					measureChildWithMargins(actionBar, widthMeasureSpec, 0, heightMeasureSpec, 0);
				}
				int childCount = getChildCount();
				// The enter view is measured before the loop because its height feeds the chat
				// list and overlay heights. The loop skips it for that reason.
				measureChildWithMargins(aiEnterView, widthMeasureSpec, 0, heightMeasureSpec, 0);
				inputFieldHeight = aiEnterView.getMeasuredHeight();
				for (int i = 0; i < childCount; i++) {
					View child = getChildAt(i);
					if (child == null || child.getVisibility() == GONE || child == aiEnterView || child == actionBar) {
						continue;
					}
					if (child == chatListView) {
						int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
						// Chat list height is what is left after the enter view, a 12 dp gap, the
						// action bar, the top padding and the warning text with its 8 dp margin,
						// and is never less than 10 dp. At 3x density: 2000 - 150 - 36 - 168 - 0 -
						// (40 + 24) = 1582 px.
						int maxHeight = measuredHeight - inputFieldHeight - dp(12) - actionBar.getMeasuredHeight() - chatListViewPaddingTop - (warningTextView.getMeasuredHeight() + dp(8));
						int h = Math.max(dp(10), maxHeight);
						child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

					} else if (child == textSelectionHelper.getOverlayView(getContext())) {
						int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
						int childHeightMeasureSpec = measuredHeight - inputFieldHeight - dp(12) - actionBar.getMeasuredHeight() - chatListViewPaddingTop - (warningTextView.getMeasuredHeight() + dp(8));
						// The selection overlay grows by the keyboard height only when the
						// keyboard is taller than 20 dp and this container's layout height is
						// MATCH_PARENT or WRAP_CONTENT (both negative). Otherwise the helper is
						// told the keyboard size is 0.
						if (keyboardSize > AndroidUtilities.dp(20) && getLayoutParams().height < 0) {
							childHeightMeasureSpec += keyboardSize;
							textSelectionHelper.setKeyboardSize(keyboardSize);
						} else {
							textSelectionHelper.setKeyboardSize(0);
						}
						child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(childHeightMeasureSpec, MeasureSpec.EXACTLY));
					} else {
						measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
					}
				}
				lastHeight = heightSize;
			}

			@Override
			protected void dispatchDraw(Canvas canvas) {
				// The enter view's animation check runs before the children draw, so the chat list
				// translation it sets is already in place for this frame.
				aiEnterView.checkAnimation();
				super.dispatchDraw(canvas);

				// Padding and page-down position are recalculated after every frame of children.
				updateChatListViewTopPadding();
				updatePagedownButtonsPosition();

				// With no scrim view the full scrim is drawn at scrimPaintAlpha. With one, it is
				// drawn scaled by scrimViewAlpha under the highlighted view, and the remainder is
				// drawn over it below. With scrimPaintAlpha 0.5 and scrimViewAlpha 0.4 that is
				// alpha 51 below and 76 above.
				scrimPaint.setAlpha((int) (scrimPaintAlpha * 255 * (scrimView != null ? scrimViewAlpha : 1f)));
				canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), scrimPaint);

				if (scrimView != null) {
					// The scrim redraw band starts 4 dp above the chat list's top.
					float welcomeViewTop = chatListView.getY() - dp(4);
					MessageObject.GroupedMessages group = null;
					if (scrimView instanceof AiChatMessageCell) {
						AiChatMessageCell cell = ((AiChatMessageCell) scrimView);
						group = cell.getCurrentMessagesGroup();
					}
					// Only message-cell scrims are redrawn by walking the list, together with
					// every cell of the same group. Other scrim views are drawn once in the else
					// branch.
					boolean drawSingleMessage = scrimView instanceof AiChatMessageCell;

					if (drawSingleMessage) {
						int count = chatListView.getChildCount();

						boolean groupBackgroundDrawn = false;
						for (int a = 0; a < count; a++) {
							View child = chatListView.getChildAt(a);
							MessageObject.GroupedMessages messageGroup = null;
							AiChatMessageCell messageCell = null;
							if (child instanceof AiChatMessageCell) {
								messageCell = (AiChatMessageCell) child;
								messageGroup = messageCell.getCurrentMessagesGroup();
								messageCell.getCurrentPosition();
							}

							// Fully transparent children are skipped, even when they are the scrim
							// view or in its group.
							if ((child == scrimView || group != null && group == messageGroup) && child.getAlpha() != 0) {
								// the group background is drawn once, before its first visible cell
								if (!groupBackgroundDrawn && messageCell != null && group != null) {
									ChatMessageCell cell2 = group.transitionParams.cell;
									if (cell2 != null) {
										float originalTranslationX = cell2.getNonAnimationTranslationX(true);
										float l = group.transitionParams.left + originalTranslationX + group.transitionParams.offsetLeft;
										float t = group.transitionParams.top + group.transitionParams.offsetTop;
										float r = group.transitionParams.right + originalTranslationX + group.transitionParams.offsetRight;
										float b = group.transitionParams.bottom + group.transitionParams.offsetBottom;

										// Unless the group background is animating its bounds, it
										// follows the vertical translation of the group's
										// transition cell.
										if (!group.transitionParams.backgroundChangeBounds) {
											t += group.transitionParams.cell.getTranslationY();
											b += group.transitionParams.cell.getTranslationY();
										}

										// The group background may reach at most 20 dp below the
										// list's measured height.
										if (b > chatListView.getMeasuredHeight() + dp(20)) {
											b = chatListView.getMeasuredHeight() + dp(20);
										}

										canvas.save();
										// Group backgrounds are clipped 9 dp above the container's
										// bottom.
										float welcomeViewBottom = (getMeasuredHeight() - dp(9));
										canvas.clipRect(0, welcomeViewTop, getMeasuredWidth(), welcomeViewBottom);
										canvas.translate(0, chatListView.getY());
										group.transitionParams.cell.drawBackground(canvas, (int) l, (int) t, (int) r, (int) b, group.transitionParams.pinnedTop, group.transitionParams.pinnedBotton, true, 0);
										canvas.restore();
										groupBackgroundDrawn = true;
									}
								}

								// The cell is drawn from this container, so the container keeps
								// invalidating itself for as long as the cell's photo animation
								// runs.
								if (messageCell != null && messageCell.getPhotoImage().isAnimationRunning()) {
									invalidate();
								}

								float l = chatListView.getLeft();
								float r = chatListView.getRight();
								// Bottom limit is the enter view top minus 12 dp, the same line
								// drawChild uses to clip the chat list.
								float b = getMeasuredHeight() - aiEnterView.getMeasuredHeight() - dp(12);
								float t;
								// Cells that animate inner background bounds get the whole band
								// from welcomeViewTop down. Any other cell is clipped to its own
								// bounds intersected with that band.
								if (messageCell != null && messageCell.getTransitionParams().animateBackgroundBoundsInner) {
									t = welcomeViewTop;
								} else {
									l = Math.max(l, chatListView.getLeft() + child.getX());
									t = Math.max(welcomeViewTop, chatListView.getY() + child.getY());
									r = Math.min(r, chatListView.getLeft() + child.getX() + child.getMeasuredWidth());
									b = Math.min(b, chatListView.getY() + child.getY() + child.getMeasuredHeight());
								}

								// Cells that end up entirely outside the band give an empty
								// rectangle and are not drawn.
								if (t < b) {
									int restoreToCount = -1;
									// An offscreen layer is only allocated when the child is
									// translucent. Otherwise a plain save is enough.
									if (child.getAlpha() != 1.0f) {
										restoreToCount = canvas.saveLayerAlpha(l, t, r, b, (int) (255 * child.getAlpha()), Canvas.ALL_SAVE_FLAG);
									} else {
										restoreToCount = canvas.save();
									}
									if (messageCell != null) {
										// While drawn here the cell invalidates its parent, so its
										// own redraws reach this container. It is turned off again
										// after drawing.
										messageCell.setInvalidatesParent(true);
									}
									canvas.clipRect(l, t, r, b);
									canvas.translate((chatListView.getLeft() + child.getX()), chatListView.getY() + child.getY());
									if (messageCell != null && group == null && messageCell.drawBackgroundInParent()) {
										messageCell.drawBackgroundInternal(canvas, true);
									}
									child.draw(canvas);

									if (messageCell != null) {
										if (messageCell.hasOutboundsContent()) {
											messageCell.drawOutboundsContent(canvas);
										}
									}

									if (restoreToCount >= 0) {
										canvas.restoreToCount(restoreToCount);
									}
									if (messageCell != null) {
										messageCell.setInvalidatesParent(false);
										// The scrim reaction is cleared after every draw of a cell
										// here.
										messageCell.setScrimReaction(null);
									}
								}

							}
						}

					} else {
						int l = (int) (scrimView.getLeft());
						// A non-cell scrim view is placed in coordinates below the action bar, so
						// its box is shifted down by the action bar height.
						int t = (int) (actionBar.getMeasuredHeight() + scrimView.getTop());
						int r = (int) (scrimView.getRight());
						int b = (int) (actionBar.getMeasuredHeight() + scrimView.getBottom());

						if (t < b) {
							int restoreToCount = -1;
							if (scrimView.getAlpha() != 1.0f) {
								restoreToCount = canvas.saveLayerAlpha(l, t, r, b, (int) (255 * scrimView.getAlpha()), Canvas.ALL_SAVE_FLAG);
							} else {
								restoreToCount = canvas.save();
							}

							canvas.clipRect(l, t, r, b);
							canvas.translate(scrimView.getX(), actionBar.getMeasuredHeight() + scrimView.getY());
							scrimView.draw(canvas);

							if (restoreToCount >= 0) {
								canvas.restoreToCount(restoreToCount);
							}
						}
					}

					// Second scrim pass over the highlighted view, so the view fades out as
					// scrimViewAlpha drops toward 0.
					if (scrimViewAlpha < 1f) {
						scrimPaint.setAlpha((int) (scrimPaintAlpha * 255 * (1f - scrimViewAlpha)));
						canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), scrimPaint);
					}
				}
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				final int count = getChildCount();

				int actionBarHeight = actionBar.getMeasuredHeight();
				if (actionBar != null) {
					actionBar.layout(0, 0, actionBar.getMeasuredWidth(), actionBar.getMeasuredHeight());
				}

				for (int i = 0; i < count; i++) {
					final View child = getChildAt(i);
					if (child == null || child.getVisibility() == GONE || child == actionBar) {
						continue;
					}
					final LayoutParams lp = (LayoutParams) child.getLayoutParams();

					final int width = child.getMeasuredWidth();
					final int height = child.getMeasuredHeight();

					int childLeft;
					int childTop;

					int gravity = lp.gravity;
					// Gravity -1 means no gravity was set and is treated as top-left. Only TOP
					// gravity adds the container's top padding.
					if (gravity == -1) {
						gravity = Gravity.TOP | Gravity.LEFT;
					}

					final int absoluteGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
					final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

					switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
						case Gravity.CENTER_HORIZONTAL:
							childLeft = (r - l - width) / 2 + lp.leftMargin - lp.rightMargin;
							break;
						case Gravity.RIGHT:
							childLeft = r - width - lp.rightMargin;
							break;
						case Gravity.LEFT:
						default:
							childLeft = lp.leftMargin;
					}

					switch (verticalGravity) {
						case Gravity.TOP:
							childTop = lp.topMargin + getPaddingTop();
							break;
						case Gravity.CENTER_VERTICAL:
							childTop = (b - t - height) / 2 + lp.topMargin - lp.bottomMargin;
							break;
						case Gravity.BOTTOM:
							childTop = (b - t) - height - lp.bottomMargin;
							break;
						default:
							childTop = lp.topMargin;
					}

					// The background view is pinned to the top, whatever its gravity or margins.
					if (child == backgroundView) {
						childTop = 0;
					} else if (child == pagedownButton) {
						if (!inPreviewMode) {
							// In preview mode the page-down button keeps its gravity position.
							// Otherwise it is lifted by the enter view height less 28 dp.
							childTop -= (aiEnterView.getMeasuredHeight() - dp(28));
						}
					} else if (aiEnterView != null && (child == aiEnterView || child == aiEnterView.getRecordCircle() || child == aiEnterView.recordedAudioPanel)) {
						// The enter view and its record parts sit above the warning text. At 3x
						// density with a 40 px warning line they move up by 36 + 40 + 24 = 100 px.
						childTop -= (dp(12) + warningTextView.getMeasuredHeight() + dp(8));
					} else if (child == welcomeView || child == fragmentContextView) {
						childTop += actionBarHeight;
					} else if (child == chatListView) {
						// The chat list starts below the action bar and its top padding, pulled up
						// by the padding animator's current extra height.
						childTop += actionBarHeight - chatListViewPaddingsAnimator.getCurrentAdditionalHeight() + chatListViewPaddingTop;
					} else if (child == textSelectionHelper.getOverlayView(getContext())) {
						childTop += actionBarHeight;
					}

					child.layout(childLeft, childTop, childLeft + width, childTop + height);
				}
				// After every layout the chat list top padding is marked for recalculation, and
				// height listeners are notified.
				invalidateChatListViewTopPadding();

				notifyHeightChanged();
			}

			@Override
			protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
				if (child == chatListView) {
					canvas.save();
					int bottom = getMeasuredHeight() - (aiEnterView.getMeasuredHeight() + dp(12));
					int top = actionBar != null ? actionBar.getMeasuredHeight() : 0;
					top += getFragmentContextViewBottom();
					canvas.clipRect(0, top, getMeasuredWidth(), bottom);
					boolean result = super.drawChild(canvas, child, drawingTime);
					canvas.restore();
					return result;
				}
				if (child == fragmentContextView) {
					canvas.save();
					int top = actionBar != null ? actionBar.getMeasuredHeight() : 0;
					int size = top + getFragmentContextViewBottom();
					canvas.clipRect(0, top, getMeasuredWidth(), size);
					boolean result = super.drawChild(canvas, child, drawingTime);
					canvas.restore();
					return result;
				}
				if (child == welcomeView) {
					canvas.save();
					int top = actionBar != null ? actionBar.getMeasuredHeight() : 0;
					top += getFragmentContextViewBottom();
					int bottom = top + welcomeView.getMeasuredHeight();
					canvas.clipRect(0, top, getMeasuredWidth(), bottom);
					boolean result = super.drawChild(canvas, child, drawingTime);
					canvas.restore();
					return result;
				}

				return super.drawChild(canvas, child, drawingTime);
			}

			@Override
			protected Drawable getNewDrawable() {
				return customDrawable;
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// The event is moved into overlay coordinates so the overlay can take it first
				// while text is selected, then moved back before anything else sees it.
				AiTextSelectionHelper.TextSelectionOverlay overlayView = textSelectionHelper.getOverlayView(getContext());
				ev.offsetLocation(-overlayView.getX(), -overlayView.getY());
				if (textSelectionHelper.isInSelectionMode()) {
					if (overlayView.onTouchEvent(ev)) {
						return true;
					}
				}
				ev.offsetLocation(overlayView.getX(), overlayView.getY());
				// If checkOnTap returns true, the event goes on to the children as ACTION_CANCEL.
				if (overlayView.checkOnTap(ev)) {
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}

				// While selecting, a down event above or below the chat list goes to the overlay.
				// It reaches the children only if the overlay accepts it; otherwise it is
				// swallowed here.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					if (textSelectionHelper.isInSelectionMode() && (ev.getY() < chatListView.getTop() || ev.getY() > (chatListView.getBottom()))) {
						ev.offsetLocation(-overlayView.getX(), -overlayView.getY());
						if (textSelectionHelper.getOverlayView(getContext()).onTouchEvent(ev)) {
							ev.offsetLocation(overlayView.getX(), overlayView.getY());
							return super.dispatchTouchEvent(ev);
						} else {
							return true;
						}
					}
				}

				return super.dispatchTouchEvent(ev);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// Touches that reach the container are consumed so they do not pass to views
				// beneath the fragment.
				return true;
			}
		};
		frameLayoutContainer.setBackgroundImage(customDrawable, false);
		// Children may draw outside their bounds.
		frameLayoutContainer.setClipChildren(false);
		drawerLayoutContainer.addView(frameLayoutContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

		chatListView = new RecyclerListView(context) {

			@Override
			public void setTranslationY(float translationY) {
				// Top padding is only recalculated when the translation actually changes.
				if (translationY != getTranslationY()) {
					super.setTranslationY(translationY);
					invalidateChatListViewTopPadding();
				}
			}

			@Override
			protected void dispatchDraw(Canvas canvas) {
				// Bubble backgrounds that are drawn in the parent go under the children, so they
				// paint before super.dispatchDraw.
				drawChatBackgroundElements(canvas);
				super.dispatchDraw(canvas);
				drawChatForegroundElements(canvas);
			}

			protected void drawChatBackgroundElements(Canvas canvas) {
				int count = getChildCount();
				MessageObject.GroupedMessages lastDrawnGroup = null;
				for (int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if (child.getVisibility() == View.INVISIBLE || child.getVisibility() == View.GONE) {
						continue;
					}
					if (child instanceof AiChatMessageCell) {
						AiChatMessageCell cell = (AiChatMessageCell) child;
						MessageObject.GroupedMessages group = cell.getCurrentMessagesGroup();
						if (group == null || group != lastDrawnGroup) {
							cell.getCurrentPosition();
							cell.getBackgroundDrawable();
							lastDrawnGroup = group;
						}
						// Only ungrouped cells that draw their background in the parent are
						// handled. A scale is applied about the cell's pivot X and its vertical
						// centre.
						if (group == null && cell.drawBackgroundInParent()) {
							canvas.save();
							canvas.translate(cell.getX(), cell.getY());
							if (cell.getScaleX() != 1.0f) {
								canvas.scale(cell.getScaleX(), cell.getScaleY(), cell.getPivotX(), cell.getHeight() >> 1);
							}
							cell.drawBackgroundInternal(canvas, true);
							canvas.restore();
						}
					} else if (child instanceof ChatActionCell) {
						ChatActionCell cell = (ChatActionCell) child;
						if (cell.hasGradientService()) {
							canvas.save();
							canvas.translate(cell.getX(), cell.getY());
							canvas.scale(cell.getScaleX(), cell.getScaleY(), cell.getMeasuredWidth() / 2f, cell.getMeasuredHeight() / 2f);
							cell.drawBackground(canvas, true);
							canvas.restore();
						}
					}
				}
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				if (textSelectionHelper != null && textSelectionHelper.isInSelectionMode()) {
					textSelectionHelper.invalidate();
				}
			}

			protected void drawChatForegroundElements(Canvas canvas) {

			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent e) {
				// Every touch, intercepted or not, lets the selection helper decide whether to
				// cancel the selection.
				textSelectionHelper.checkSelectionCancel(e);
				return super.onInterceptTouchEvent(e);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				textSelectionHelper.checkSelectionCancel(e);
				return super.onTouchEvent(e);
			}
		};
		chatListView.setVerticalScrollBarEnabled(false);
		chatListView.setAccessibilityEnabled(false);
		chatListView.setNestedScrollingEnabled(false);
		chatListView.setInstantClick(true);
		chatListView.setDisableHighlightState(true);
		chatListView.setTag(1);
		chatListView.setAdapter(chatListAdapter);

		// This replaces the scrollbar setting made above: scrollbars are shown only when chat blur
		// is off.
		chatListView.setVerticalScrollBarEnabled(!SharedConfig.chatBlurEnabled());
		chatListView.setClipToPadding(false);
		chatListView.setAnimateEmptyView(true, 1);
		chatListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		chatListViewPaddingsAnimator = new ChatListViewPaddingsAnimator(chatListView);
		chatListViewPaddingTop = 0;

		chatListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			private float totalDy = 0;
			// Threshold for the scroll distance that shows or hides the page-down button: 100 dp,
			// accumulated across onScrolled calls in totalDy.
			private int scrollValue = dp(100);

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Heavy operations are paused and resumed (mask 512) only when the device
				// performance class is 0. Spoilers are paused and resumed on every device.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (SharedConfig.getDevicePerformanceClass() == 0) {
						NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.startAllHeavyOperations, 512);
					}
					NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.startSpoilers);
					chatListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
					textSelectionHelper.stopScrolling();
					updateVisibleRows();
					// Following the bottom resumes only when position 0 is visible and the list
					// cannot scroll further in the positive direction.
					if (chatLayoutManager.findFirstVisibleItemPosition() == 0 && !recyclerView.canScrollVertically(1)) {
						isFollowingBottom = true;
					}
				} else {
					// Any drag or fling during a stream stops following the bottom.
					if (isStreaming) {
						isFollowingBottom = false;
					}
					if (SharedConfig.getDevicePerformanceClass() == 0) {
						NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.stopAllHeavyOperations, 512);
					}
					NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.stopSpoilers);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				chatListView.invalidate();
				int firstVisibleItem = chatLayoutManager.findFirstVisibleItemPosition();

				if (firstVisibleItem != RecyclerView.NO_POSITION) {
					chatListAdapter.getItemCount();
					// With position 0 in view and dy of 0 or more, the button is hidden.
					if (firstVisibleItem == 0) {
						if (dy >= 0) {
							canShowPagedownButton = false;
							updatePagedownButtonVisibility(true);
						}
					} else {
						if (dy > 0) {
							// A null tag on the button is the state in which positive dy is
							// counted toward showing it. Once more than 100 dp is counted, the
							// button is shown and the count restarts.
							if (pagedownButton.getTag() == null) {
								totalDy += dy;
								if (totalDy > scrollValue) {
									totalDy = 0;
									canShowPagedownButton = true;
									updatePagedownButtonVisibility(true);
									pagedownButtonShowedByScroll = true;
								}
							}
						} else {
							// The button is only hidden by scrolling back if scrolling showed it
							// in the first place.
							if (pagedownButtonShowedByScroll && pagedownButton.getTag() != null) {
								totalDy += dy;
								if (totalDy < -scrollValue) {
									canShowPagedownButton = false;
									updatePagedownButtonVisibility(true);
									totalDy = 0;
								}
							}
						}
					}
				}
				textSelectionHelper.onParentScrolled();
				checkScrollForLoad(true);
			}
		});

		textSelectionHelper.setCallback(new AiTextSelectionHelper.Callback() {
			@Override
			public void onStateChanged(boolean isSelected) {
				// Swipe-back is disabled while text is selected.
				swipeBackEnabled = !isSelected;
				updatePagedownButtonVisibility(true);
			}

			@Override
			public void onTextCopied() {
				showToastMessage(LocaleController.getString("TextCopied", R.string.TextCopied));
			}
		});

		View overlayView = textSelectionHelper.getOverlayView(context);
		if (overlayView != null) {
			// A cached helper's overlay may still be attached to an earlier container, so it is
			// detached before being added here.
			if (overlayView.getParent() instanceof ViewGroup) {
				((ViewGroup) overlayView.getParent()).removeView(overlayView);
			}
			frameLayoutContainer.addView(overlayView);
		}

		textSelectionHelper.setParentView(chatListView);

		// The layout is reversed, so adapter position 0 sits at the bottom and the last adapter
		// position is the topmost item.
		chatLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true) {

			// When the last adapter item is on screen, dy is replaced by its top minus 4 dp
			// whenever its top minus dy would stay above 4 dp. With top 100 px, 4 dp = 12 px and
			// dy 30, the list scrolls by 88 px. Otherwise dy passes through unchanged.
			@Override
			public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
				int n = chatListView.getChildCount();

				// ایتنجا در صفحه شاخی رو پیدا میکنه که آخرین ایتم هست
				boolean found = false;
				int za = 0;
				for (int i = 0; i < n; i++) {
					View child = chatListView.getChildAt(i);
					float min = dp(4);
					int adapterPosition = chatListView.getChildAdapterPosition(child);
					if (adapterPosition == chatListAdapter.getItemCount() - 1) {
						found = true;
						if (child.getTop() - dy > min) {
							za = super.scrollVerticallyBy((int) (child.getTop() - min), recycler, state);
						} else {
							za = super.scrollVerticallyBy(dy, recycler, state);
						}
						break;
					}
				}
				if (!found) {
					za = super.scrollVerticallyBy(dy, recycler, state);
				}
				// Overscroll mode is reset to ALWAYS after every scroll step.
				chatListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

				return za;
			}

		};
		chatListView.setLayoutManager(chatLayoutManager);

		chatScrollHelper = new RecyclerAnimationScrollHelper(chatListView, chatLayoutManager);

		frameLayoutContainer.addView(chatListView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 2, 0, 0));
		chatListView.setOnItemClickListener((view, position, x, y) -> {
			createMenu(view, x, y);
		});

		createWelcomeView();

		fragmentContextView = new AiContextView(context);
		fragmentContextView.setDelegate(new AiContextView.StylesDelegate() {
			@Override
			public void openStylesMenu(View v) {
				showStylesMenu(v);
			}

			@Override
			public void onCloseSupportMode() {
				setSupportMode(0, true);
			}

			@Override
			public void onCloseStyleImageMode() {
				setSupportMode(0, true);
			}
		});

		frameLayoutContainer.addView(fragmentContextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.TOP | Gravity.LEFT));
		// Starts in support mode 0 with no animation. The context view then sits 56 dp up, its
		// full height above its slot.
		setSupportMode(0, false);
		fragmentContextView.setTranslationY(-dp(56));

		warningTextView = new TextView(getContext());
		warningTextView.setTextColor(Color.parseColor("#505A72"));
		warningTextView.setText("روبی ممکن است اشتباه کند؛ صحت اطلاعات را بررسی کنید.");
		warningTextView.setTypeface(Theme.getAiTypeFaceRegular());
		warningTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		warningTextView.setGravity(Gravity.CENTER);
		// The 8 dp bottom margin here is the dp(8) added to the warning height in measure and
		// layout.
		frameLayoutContainer.addView(warningTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 16, 0, 16, 8));

		aiEnterView = new AiEnterView(getParentActivity(), frameLayoutContainer, null, false, resourcesProvider) {
			private int messageEditTextPredrawHeigth;
			private int messageEditTextPredrawScrollY;
			private int lastContentViewHeight;

			@Override
			public void checkAnimation() {
				if (actionBar.isActionModeShowed()) {
					if (messageEditTextAnimator != null) {
						messageEditTextAnimator.cancel();
					}
					if (changeBoundAnimator != null) {
						changeBoundAnimator.cancel();
					}
					chatActivityEnterViewAnimateFromTop = 0;
					shouldAnimateEditTextWithBounds = false;
				} else {
					int fromTop = getBackgroundTop();
					// Animates only when a start top was recorded, the background top actually
					// moved, and the container height equals the last checked height. A change
					// from a keyboard resize is not animated.
					if (chatActivityEnterViewAnimateFromTop != 0 && fromTop != chatActivityEnterViewAnimateFromTop && lastContentViewHeight == frameLayoutContainer.getMeasuredHeight()) {
						// The offset adds up across back-to-back changes. If the enter view's
						// background top moves from 1500 to 1400 px while animatedTop is 0, the
						// list is pushed down 100 px and then animated back to 0.
						animatedTop = chatActivityEnterViewAnimateFromTop - fromTop + animatedTop;
						if (changeBoundAnimator != null) {
							// Listeners are removed before cancel because cancel() runs
							// onAnimationEnd, which would reset animatedTop to 0 and drop the
							// offset being carried into the new animation.
							changeBoundAnimator.removeAllListeners();
							changeBoundAnimator.cancel();
						}
						chatListView.setTranslationY(animatedTop);
						changeBoundAnimator = ValueAnimator.ofFloat(animatedTop, 0);
						changeBoundAnimator.addUpdateListener(valueAnimator -> {
							float value = (Float) valueAnimator.getAnimatedValue();
							animatedTop = (int) value;
							chatListView.setTranslationY(value);
							invalidateChatListViewTopPadding();
							invalidate();
						});
						changeBoundAnimator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								animatedTop = 0;
								chatListView.setTranslationY(0);
								changeBoundAnimator = null;
							}
						});
						changeBoundAnimator.setDuration(250);
						changeBoundAnimator.setInterpolator(ChatListItemAnimator.DEFAULT_INTERPOLATOR);
						// The animator is built and the list already translated, but it is not
						// started while waitingForSendingMessageLoad is set.
						if (!waitingForSendingMessageLoad) {
							changeBoundAnimator.start();
						}

						invalidateChatListViewTopPadding();
						chatActivityEnterViewAnimateFromTop = 0;
					} else {
						// The container height changed, so a recorded start top is dropped instead
						// of being animated against a different layout.
						if (lastContentViewHeight != frameLayoutContainer.getMeasuredHeight()) {
							chatActivityEnterViewAnimateFromTop = 0;
						}
					}

					if (shouldAnimateEditTextWithBounds) {
						// The edit text is shifted by its height change plus its scroll change. If
						// its predraw height was 120 px and is now 180 px with no scroll change,
						// dy is -60, so the offset grows by 60 and then animates back to 0.
						float dy = (messageEditTextPredrawHeigth - messageEditText.getMeasuredHeight()) + (messageEditTextPredrawScrollY - messageEditText.getScrollY());
						messageEditText.setOffsetY(messageEditText.getOffsetY() - dy);
						ValueAnimator messageEditTextAnimator = ValueAnimator.ofFloat(messageEditText.getOffsetY(), 0);
						messageEditTextAnimator.addUpdateListener(valueAnimator -> messageEditText.setOffsetY((Float) valueAnimator.getAnimatedValue()));
						// The local animator shadows the field. The previous field animator is
						// cancelled before the new one replaces it.
						if (AiActivity.this.messageEditTextAnimator != null) {
							AiActivity.this.messageEditTextAnimator.cancel();
						}
						AiActivity.this.messageEditTextAnimator = messageEditTextAnimator;
						messageEditTextAnimator.setDuration(250);
						messageEditTextAnimator.setInterpolator(ChatListItemAnimator.DEFAULT_INTERPOLATOR);
						messageEditTextAnimator.start();
						shouldAnimateEditTextWithBounds = false;
					}
					lastContentViewHeight = frameLayoutContainer.getMeasuredHeight();
				}
			}

			@Override
			protected void onLineCountChanged(int oldLineCount, int newLineCount) {
				if (aiEnterView != null) {
					shouldAnimateEditTextWithBounds = true;
					messageEditTextPredrawHeigth = messageEditText.getMeasuredHeight();
					messageEditTextPredrawScrollY = messageEditText.getScrollY();
					frameLayoutContainer.invalidate();

					// The background top is recorded here and consumed by checkAnimation on the
					// next container draw, which frameLayoutContainer.invalidate() above
					// schedules.
					chatActivityEnterViewAnimateFromTop = aiEnterView.getBackgroundTop();
				}
			}
		};

		aiEnterView.setDelegate(new AiEnterView.ChatActivityEnterViewDelegate() {
			@Override
			public void onMessageSend(CharSequence message, boolean notify, int scheduleDate) {

			}

			@Override
			public void onSwitchRecordMode(boolean video) {

			}

			@Override
			public void onPreAudioVideoRecord() {

			}

			@Override
			public void onWindowSizeChanged(int size) {

			}

			@Override
			public void onStickersTab(boolean opened) {

			}

			@Override
			public void didPressAttachButton() {
				openAttachMenu();
			}

			@Override
			public void needStartRecordVideo(int state, boolean notify, int scheduleDate, int ttl) {

			}

			@Override
			public void needChangeVideoPreviewState(int state, float seekProgress) {

			}

			@Override
			public void onSendMessage(String message) {
				sendMessage(message, true);
			}

			@Override
			public void onTextChanged(CharSequence text, boolean bigChange, boolean fromDraft) {

			}

			@Override
			public void needSendTyping() {

			}

			@Override
			public void onAttachButtonHidden() {

			}

			@Override
			public void onAttachButtonShow() {

			}

			@Override
			public void onAudioVideoInterfaceUpdated() {

			}

			@Override
			public void onUpdateSlowModeButton(View button, boolean show, CharSequence time) {

			}

			@Override
			public void onStickersExpandedChange() {

			}

			@Override
			public void onTextSelectionChanged(int start, int end) {

			}

			@Override
			public void onTextSpansChanged(CharSequence text) {

			}

			@Override
			public void needStartRecordAudio(int state) {

			}

			@Override
			public void needShowMediaBanHint() {

			}

			@Override
			public void onMessageEditEnd(boolean loading) {
				if (chatListItemAnimator != null) {
					chatActivityEnterViewAnimateFromTop = aiEnterView.getBackgroundTop();
				}
				if (!loading) {
					if (editingMessageObject != null) {
						// The field panel is closed 30 ms later and only while a message is being
						// edited.
						AndroidUtilities.runOnUIThread(() -> showFieldPanel(false, null, true), 30);
					}
					boolean keyboardVisible = aiEnterView.isPopupShowing();
					if (keyboardVisible) {
						aiEnterView.setFieldFocused();
					}
					aiEnterView.setAllowStickersAndGifs(true, true, true, keyboardVisible);
					updateVisibleRows();
				}
			}

			@Override
			public void toggleVideoRecordingPause() {

			}

			@Override
			public boolean isStreaming() {
				return isStreaming;
			}

			@Override
			public void stopStreaming() {
				// A pending load placeholder is cleared and the rows refreshed before the flag is
				// reset and both the general and per-session streams are stopped.
				if (isLoadingForStream) {
					isLoadingForStream = false;
					chatListAdapter.updateRowsSafe();
				}
				isStreaming = false;
				getAiController().stopStreaming();
				getAiController().stopSessionStream(sessionId);
			}

			@Override
			public void onKeyboardRequested() {
				checkAdjustResize();
			}

			@Override
			public TLRPC$TL_channels_sendAsPeers getSendAsPeers() {
				// The default method runs, but null is returned whatever it produced.
				AiEnterView.ChatActivityEnterViewDelegate.super.getSendAsPeers();
				return null;
			}
		});

		frameLayoutContainer.addView(aiEnterView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 12, 0, 12, 0));
		ainEnterTopView = new AinEnterTopView(context) {
			@Override
			public void setTranslationY(float translationY) {
				super.setTranslationY(translationY);
				if (aiEnterView != null) {
					aiEnterView.invalidate();
				}
				// The progress view and padding follow this view's translation only while it is
				// not GONE. Hiding it resets the progress view to 0.
				if (getVisibility() != GONE) {
					RecyclerListView listView = chatListView;
					if (progressView != null) {
						progressView.setTranslationY(translationY);
					}

					invalidateChatListViewTopPadding();

					if (fragmentView != null) {
						fragmentView.invalidate();
					}
				}
			}

			@Override
			public void setVisibility(int visibility) {
				super.setVisibility(visibility);
				if (visibility == GONE) {
					RecyclerListView listView = chatListView;
					if (progressView != null) {
						progressView.setTranslationY(0);
					}

				}
			}

			@Override
			public boolean hasOverlappingRendering() {
				return false;
			}
		};

		aiEnterView.addTopView(ainEnterTopView, 48);
		FrameLayout replyLayout = new FrameLayout(context);
		ainEnterTopView.addReplyView(replyLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 52, 0, 0, 0));
		replyIconImageView = new ImageView(context);
		replyIconImageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
		replyIconImageView.setScaleType(ImageView.ScaleType.CENTER);
		replyLayout.addView(replyIconImageView, LayoutHelper.createFrame(52, 46, Gravity.TOP | Gravity.RIGHT));

		replyCloseImageView = new ImageView(context);
		replyCloseImageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
		replyCloseImageView.setImageResource(R.drawable.input_clear);
		replyCloseImageView.setScaleType(ImageView.ScaleType.CENTER);
		if (Build.VERSION.SDK_INT >= 21) {
			replyCloseImageView.setBackgroundDrawable(Theme.createSelectorDrawable(getThemedColor(Theme.key_inappPlayerClose) & 0x19ffffff, 1, dp(18)));
		}
		ainEnterTopView.addView(replyCloseImageView, LayoutHelper.createFrame(52, 46, Gravity.TOP | Gravity.LEFT, 0, 0.5f, 0, 0));
		replyCloseImageView.setOnClickListener(v -> {
			// Closing clears the edited message only when fieldPanelShown is not 2, 3 or 4.
			if (fieldPanelShown != 2 && fieldPanelShown != 3 && fieldPanelShown != 4) {
				editingMessageObject = null;
				showFieldPanel(false, null, true);
			}
		});

		replyNameTextView = new SimpleTextView(context);
		replyNameTextView.setTextSize(14);
		replyNameTextView.setTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 127));
		replyNameTextView.setGravity(Gravity.RIGHT);
		replyNameTextView.setTypeface(Theme.getAiTypeFaceRegular());
		replyLayout.addView(replyNameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.TOP | Gravity.RIGHT, 0, 6, 52, 0));

		replyObjectTextView = new SimpleTextView(context);
		replyObjectTextView.setTextSize(14);
		replyObjectTextView.setTypeface(Theme.getAiTypeFaceRegular());
		replyObjectTextView.setTextColor(Color.WHITE);
		replyObjectTextView.setGravity(Gravity.RIGHT);
		replyLayout.addView(replyObjectTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.TOP | Gravity.RIGHT, 0, 24, 52, 0));

		pagedownButton = new FrameLayout(context);
		pagedownButton.setVisibility(View.INVISIBLE);
		pagedownButton.setOnClickListener(view1 -> onPageDownClicked());

		pagedownButtonImage = new ImageView(context);
		pagedownButtonImage.setPadding(0, dp(2), 0, 0);
		Drawable drawable1;
		// Before API 21 the button gets a plain circle with no outline or selector.
		if (Build.VERSION.SDK_INT >= 21) {
			pagedownButtonImage.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setOval(0, 0, dp(42), dp(42));
				}
			});
			drawable1 = Theme.createSimpleSelectorCircleDrawable(dp(42), getThemedColor(Theme.key_chat_goDownButton), getThemedColor(Theme.key_listSelector));
		} else {
			drawable1 = Theme.createCircleDrawable(dp(42), getThemedColor(Theme.key_chat_goDownButton));
		}
		// Mutated so the colour filter does not reach other users of the same drawable resource.
		Drawable drawable2 = context.getResources().getDrawable(R.drawable.pagedown_shadow).mutate();
		drawable2.setColorFilter(new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY));
		CombinedDrawable combinedDrawable = new CombinedDrawable(drawable2, drawable1, 0, 0);
		combinedDrawable.setIconSize(dp(42), dp(42));
		pagedownButtonImage.setBackground(combinedDrawable);
		pagedownButton.addView(pagedownButtonImage, LayoutHelper.createFrame(46, 46, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
		pagedownButton.setContentDescription(LocaleController.getString("AccDescrPageDown", R.string.AccDescrPageDown));

		pagedownButtonArrow = new ImageView(context);
		pagedownButtonArrow.setImageResource(R.drawable.pagedown);
		pagedownButtonArrow.setScaleType(ImageView.ScaleType.CENTER);
		pagedownButtonArrow.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_chat_goDownButtonIcon), PorterDuff.Mode.MULTIPLY));
		pagedownButtonArrow.setPadding(0, dp(2), 0, 0);
		pagedownButtonArrow.setPivotX(dp(23));
		pagedownButtonArrow.setPivotY(dp(33));
		pagedownButton.addView(pagedownButtonArrow, LayoutHelper.createFrame(46, 46, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

		// The item animator exists only when the view_animations setting is on. Otherwise
		// chatListItemAnimator stays null, and onMessageEditEnd skips recording the start top.
		if (MessagesController.getGlobalMainSettings().getBoolean("view_animations", true)) {
			chatListItemAnimator = new AiListItemAnimator(this, chatListView, null) {

				Runnable finishRunnable;

				@Override
				public void checkIsRunning() {
					// A new animation index is taken only when none is held (-1).
					if (scrollAnimationIndex == -1) {
						scrollAnimationIndex = getNotificationCenter().setAnimationInProgress(scrollAnimationIndex, allowedNotificationsDuringChatListAnimations, false);
					}
				}

				@Override
				protected void onAllAnimationsDone() {
					super.onAllAnimationsDone();
					if (finishRunnable != null) {
						AndroidUtilities.cancelRunOnUIThread(finishRunnable);
						finishRunnable = null;
					}
					// The index is released on a later UI-loop pass. A newer pending release is
					// cancelled first, and onAnimationStart cancels it again if animations resume.
					AndroidUtilities.runOnUIThread(finishRunnable = () -> {
						finishRunnable = null;
						if (scrollAnimationIndex != -1) {
							getNotificationCenter().onAnimationFinish(scrollAnimationIndex);
							scrollAnimationIndex = -1;
						}
						if (BuildVars.LOGS_ENABLED)
							FileLog.d("chatItemAnimator enable notifications");
					});
				}

				@Override
				public void onAnimationStart() {
					// The current index is passed back in so a running hold is reused instead of a
					// second one being opened.
					scrollAnimationIndex = getNotificationCenter().setAnimationInProgress(scrollAnimationIndex, allowedNotificationsDuringChatListAnimations, false);
					if (finishRunnable != null) {
						AndroidUtilities.cancelRunOnUIThread(finishRunnable);
						finishRunnable = null;
					}
					if (BuildVars.LOGS_ENABLED) {
						FileLog.d("chatItemAnimator disable notifications");
					}
				}

				@Override
				public void endAnimations() {
					super.endAnimations();
					if (finishRunnable != null) {
						AndroidUtilities.cancelRunOnUIThread(finishRunnable);
					}
					AndroidUtilities.runOnUIThread(finishRunnable = () -> {
						finishRunnable = null;
						if (scrollAnimationIndex != -1) {
							getNotificationCenter().onAnimationFinish(scrollAnimationIndex);
							scrollAnimationIndex = -1;
						}
						if (BuildVars.LOGS_ENABLED) {
							FileLog.d("chatItemAnimator enable notifications");
						}
					});
				}
			};
		}

		progressView = new FrameLayout(context);
		progressView.setVisibility(View.INVISIBLE);
		frameLayoutContainer.addView(progressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

		progressView2 = new View(context);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0x96373737);
		progressView2.setBackground(Theme.createServiceDrawable(dp(18), progressView2, frameLayoutContainer, paint));
		progressView.addView(progressView2, LayoutHelper.createFrame(36, 36, Gravity.CENTER));

		progressBar = new RadialProgressView(context, resourcesProvider);
		progressBar.setSize(dp(28));
		progressBar.setProgressColor(getThemedColor(Theme.key_chat_serviceText));
		progressView.addView(progressBar, LayoutHelper.createFrame(32, 32, Gravity.CENTER));

		// Ten message cells are created once per instance, and only when the cache is empty.
		if (chatMessageCellsCache.isEmpty()) {
			for (int a = 0; a < 10; a++) {
				chatMessageCellsCache.add(new AiChatMessageCell(context, true, null, resourcesProvider));
			}
		}

		// Added last, so the action bar draws above every other child of the container.
		frameLayoutContainer.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

		RadialGradientBackgroundDrawable backDrawable = new RadialGradientBackgroundDrawable(
				Color.parseColor("#0C112A"),
				new int[]{
						ColorUtils.setAlphaComponent(Color.parseColor("#388BCA"), (int) (0.3 * 255)),
						ColorUtils.setAlphaComponent(Color.parseColor("#523A79"), (int) (0.3 * 255)),
				});

		sideMenuContainer = new FrameLayout(context);
		sideMenuContainer.setBackground(backDrawable);

		searchview = new SearchView(context);
		searchview.setDelegate(text -> {
			sideMenuAdapter.searchInSessions(text);
		});
		sideMenuContainer.addView(searchview, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 16, 12, 16, 0));

		sideMenu = new RecyclerListView(context);
		sideMenu.setAdapter(sideMenuAdapter = new AiChatAdapter(context));

		sideMenu.setOnItemClickListener((view1, position) -> {
			openSession(position);
		});

		sideMenu.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListenerExtended() {
			@Override
			public boolean onItemClick(View view, int position, float x, float y) {
				if (view instanceof AiChatAdapter.AiSessionView) {
					SessionObject session = ((AiChatAdapter.AiSessionView) view).getSessionObject();
					showPopup(session, sideMenu, view, Gravity.TOP | Gravity.LEFT);
					return true;
				}

				return false;
			}
		});

		sideMenuLayoutManager = new LinearLayoutManager(context);
		sideMenu.setLayoutManager(sideMenuLayoutManager);
		sideMenu.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int lastFullyVisibleItemPosition = sideMenuLayoutManager.findLastVisibleItemPosition();
				if (lastFullyVisibleItemPosition == RecyclerView.NO_POSITION) {
					lastFullyVisibleItemPosition = 0;
				}

				// More sessions load once the last visible position falls within the final four
				// items: with 20 items, position 16 triggers and 15 does not. Position 0,
				// including NO_POSITION mapped to 0, never triggers.
				if (lastFullyVisibleItemPosition > 0 && lastFullyVisibleItemPosition > sideMenuLayoutManager.getItemCount() - 5) {
					loadSessions(false);
				}
			}
		});
		// The 98 dp bottom padding lets the last session scroll clear of the bottom-aligned add
		// button and rules bar.
		sideMenu.setPadding(0, 0, 0, AndroidUtilities.dp(98));
		sideMenuContainer.addView(sideMenu, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 64, 0, 0));

		FrameLayout addSessionFrame = new FrameLayout(context);
		addSessionFrame.setBackground(context.getResources().getDrawable(R.drawable.ai_bg_gradient_rect_buttons));
		addSessionFrame.setPadding(dp(16), dp(9), dp(16), dp(11));

		addNewSessionButton = new TextView(context);
		addNewSessionButton.setTextColor(Color.WHITE);
		addNewSessionButton.setText("شروع گفتگوی جدید");
		addNewSessionButton.setTypeface(Theme.getAiTypeFaceRegular());
		addNewSessionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		addNewSessionButton.setGravity(Gravity.CENTER_VERTICAL);
		addSessionFrame.addView(addNewSessionButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 0, 36, 0));

		ImageView plusIcon = new ImageView(context);
		plusIcon.setImageResource(R.drawable.msg_add);
		addSessionFrame.addView(plusIcon, LayoutHelper.createFrame(20, 20, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 2, 8, 0));

		addSessionFrame.setOnClickListener(v -> {
			openDefaultSession();
		});

		sideMenuContainer.addView(addSessionFrame, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 16, 0, 16, 48));

		FrameLayout privacyLayout = new FrameLayout(context);
		privacyLayout.setPadding(0, dp(6), 0, dp(6));
		privacyLayout.setBackgroundColor(Color.parseColor("#0DFFFFFF"));

		TextView rulesTextView = new TextView(context);
		rulesTextView.setText("قوانین و مقررات استفاده از روبی");
		rulesTextView.setTypeface(Theme.getAiTypeFaceRegular());
		rulesTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		rulesTextView.setTextColor(Color.parseColor("#99FFFFFF"));
		privacyLayout.addView(rulesTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

		privacyLayout.setOnClickListener(v -> {
			MessengerLinkHandler.getInstance(currentAccount).openUrl(AppFavorUtils.AI_RULES_URL);
		});

		ImageView arrowImage = new ImageView(context);
		arrowImage.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#99FFFFFF"), PorterDuff.Mode.MULTIPLY));
		arrowImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ai_arrow_left));
		privacyLayout.addView(arrowImage, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 2, 0, 0));

		// places the arrow next to the centered rules text once it has been measured
		arrowImage.post(() -> {
			int textWidth = rulesTextView.getMeasuredWidth();
			FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) arrowImage.getLayoutParams();
			// With gravity CENTER a right margin shifts the arrow left of centre, past half the
			// text width plus 16 dp. With 200 px text at 3x density the margin is 100 + 48 = 148
			// px.
			imageParams.rightMargin = textWidth / 2 + AndroidUtilities.dp(16);
			arrowImage.requestLayout();
		});
		sideMenuContainer.addView(privacyLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));

		drawerLayoutContainer.setDrawerLayout(sideMenuContainer, sideMenu);
		Point point = AndroidUtilities.getRealScreenSize();
		int w;
		if (AndroidUtilities.isTablet()) {
			w = dp(320);
		} else {
			// Drawer width is 320 dp on tablets. Elsewhere it is the smaller of 320 dp and the
			// short screen side minus 56 dp: with a 1080 px short side at 3x density, 1080 - 168 =
			// 912 px against 960.
			w = Math.min(dp(320), Math.min(point.x, point.y) - dp(56));
		}
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
		sideMenuContainer.setLayoutParams(layoutParams1);
		// Welcome data and the first session page are requested only after the whole view tree
		// exists.
		getWelcomeData();
		loadSessions(true);

		return fragmentView;
	}
}
