/*
 * Shows an AI-generated image inside a chat cell in one of three states: the loaded image, a
 * moving shimmer placeholder while no bitmap is available, or, for an image marked not safe, a
 * centered icon, a message and a gradient button in its place. setMessageObject asks the account's
 * AI controller for the image by task id, picks the state and sizes a square area. draw follows
 * the same state through imageIsSafe and whether the receiver holds a bitmap. checkTouchEvent
 * tracks a press from down to up on the image or the button and reports it to the delegate.
 * buttonRectF is filled only by draw, so button hits rely on an earlier draw.
 */
package ir.jallavan.ai.ui.components;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.rbmain.a.R;

import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.GeneratedImage;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ImageLocation;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.MessageObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Components.Text;

public class AiPhotoCellLayout extends AiCellLayout {
    private final ImageReceiver imageReceiver;
    private MessageObject messageObject;

    /**
     * Set only when the controller returned a non-error image, whether safe or not; read by
     * hasImageLoaded.
     */
    private boolean imageLoaded;
    private boolean imagePressed;
    private boolean editSafePressed;

    private final Text safeText;
    private final Text editSafeText;

    /**
     * Built lazily in draw from the button bounds and cleared whenever a safe image is bound.
     */
    private LinearGradient buttonGradient;
    private final RectF buttonRectF;
    private Paint buttonBackgroundPaint;

    private ValueAnimator loadingAnimator;
    private RectF loadingRect = new RectF();
    private final Paint loadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Shader gradientShader;
    private int baseShimmerColor = Color.parseColor("#2B3769");
    private int highlightShimmerColor = Color.parseColor("#536ACB");
    /**
     * Current horizontal shift of the shimmer gradient, between -imageSize and imageSize, written
     * by the animator and read by draw.
     */
    private int shimmerTranslation;

    /**
     * Also true while loading, so draw takes the placeholder-or-image path rather than the
     * blocked-image path.
     */
    private boolean imageIsSafe = true;
    private Drawable safeImageLogo = null;
    private final int[] gradientButtonColors = new int[]{Theme.getAiGradientStartColor(), Theme.getAiGradientEndColor()};

    /**
     * Side of the square drawing area, kept equal to totalHeight.
     */
    private int imageSize;

    public AiPhotoCellLayout(AiChatMessageCell cell) {
        super(cell);

        // Invalidating the cell when a non-null drawable arrives makes the next draw replace the
        // shimmer with the bitmap.
        imageReceiver = new ImageReceiver() {
            @Override
            protected boolean setImageBitmapByKey(Drawable drawable, String key, int type, boolean memCache, int guid) {
                if (drawable != null)
                    cell.invalidate();
                return super.setImageBitmapByKey(drawable, key, type, memCache, guid);
            }
        };
        imageReceiver.setCrossfadeWithOldImage(false);
        imageReceiver.setCrossfadeDuration(150);
        imageReceiver.setCrossfadeByScale(0.0f);
        imageReceiver.setGradientBitmap(null);
        // The 16dp radius matches the corner radius of the shimmer rectangle, so the swap keeps
        // the same shape.
        imageReceiver.setRoundRadius(AndroidUtilities.dp(16));

        safeText = new Text("\u062a\u0635\u0648\u06cc\u0631 \u062a\u0648\u0644\u06cc\u062f \u0634\u062f\u0647 \u0628\u0647 \u0645\u0646\u0638\u0648\u0631 \u062d\u0641\u0638 \u062a\u062c\u0631\u0628\u0647 \u0627\u06cc \u0627\u06cc\u0645\u0646 \u0648 \u0645\u0646\u0627\u0633\u0628\u060c \u0642\u0627\u0628\u0644 \u0646\u0645\u0627\u06cc\u0634 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f.", 14, Theme.getAiTypeFaceRegular());
        safeText.setColor(Color.WHITE);
        safeText.align(Layout.Alignment.ALIGN_CENTER);
        // Allows up to three lines; the wrap width is set in setMessageObject.
        safeText.multiline(3);

        editSafeText = new Text("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u062f\u0631\u062e\u0648\u0627\u0633\u062a", 14, Theme.getAiTypeFaceRegular());
        editSafeText.setColor(Color.WHITE);
        editSafeText.align(Layout.Alignment.ALIGN_CENTER);

        buttonRectF = new RectF();
        buttonBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Dropping the reference lets draw or a later bind start a fresh animator.
     */
    private void cancelLoading() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
    }

    @Override
    public void setMessageObject(MessageObject messageObject, int maxWidth) {
        this.messageObject = messageObject;
        // Flags are reset because the same layout is rebound to other messages.
        imagePressed = false;
        imageLoaded = false;
        editSafePressed = false;

        // The cast requires the bound message to carry an image-generated AI message.
        Ai_messages.Ai_imageGeneratedMessage aiImageGeneratedMessage = ((Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(messageObject));
        GeneratedImage generatedImage = AccountInstance.getInstance(cell.currentAccount).getAiController().loadOrGetGeneratedImage(aiImageGeneratedMessage.imageContent.task_id, this.messageObject);

        // A null or error result falls through to the loading branch.
        if (generatedImage != null && !generatedImage.isError) {
            imageLoaded = true;
            if (generatedImage.isSafe) {
                // a layout reused from an unsafe image shows its image again
                imageIsSafe = true;
                imageReceiver.setVisible(true, true);
                safeImageLogo = null;
                TLRPC.PhotoSize photo = generatedImage.imageSize;
                imageReceiver.setImage(ImageLocation.getForPhoto(photo, null), (String) null, (ImageLocation) null, (String) null, (String) null, (Object) messageObject, 0);
                buttonGradient = null;
            } else {
                imageIsSafe = false;
                imageReceiver.setVisible(false, true);
                // mutate gives this layout its own drawable state, separate from other users of
                // the resource.
                safeImageLogo = cell.getContext().getResources().getDrawable(R.drawable.ic_ai_shield_warning).mutate();
            }
        } else {
            imageIsSafe = true;
            imageReceiver.setImageBitmap((Drawable) null);
            // On a first bind imageSize is still 0 here, so this call returns at once and draw
            // starts the animation later; on a rebind it uses the previous size.
            startLoadingAnimation();
        }

        // Worked example: parent width 1080, display height 2000, 64dp = 168px, maxWidth 900 gives
        // min(1080, 2000) - 168 = 912, then min(912, 900) = 900.
        int aiMessageImageMaxSize = Math.min(Math.min(cell.getParentWidth(), AndroidUtilities.displaySize.y) - AndroidUtilities.dp(64), maxWidth);

        totalHeight = aiMessageImageMaxSize;
        imageSize = aiMessageImageMaxSize;

        // 64dp narrower than the square, leaving 32dp on each side once centered.
        safeText.setMaxWidth(aiMessageImageMaxSize - AndroidUtilities.dp(64));
    }

    private void startLoadingAnimation() {
        // A zero size would give an empty gradient and a zero-length animation range.
        if (imageSize <= 0)
            return;

        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        // One imageSize wide with the highlight in the middle; CLAMP paints the base color outside
        // it.
        gradientShader = new LinearGradient(
                0,
                0, imageSize, 0, new int[]{baseShimmerColor, highlightShimmerColor, baseShimmerColor},
                new float[]{0, 0.5f, 1f},
                Shader.TileMode.CLAMP
        );
        loadingPaint.setShader(gradientShader);

        cell.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // With imageSize 900 the highlight, at 450 plus the shift, sweeps from -450 to 1350,
        // entering at the left and leaving at the right every 1400 ms, repeating without end.
        loadingAnimator = ValueAnimator.ofInt(-imageSize, imageSize);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.addUpdateListener(animation -> {
            shimmerTranslation = (int) animation.getAnimatedValue();
            // Each frame requests a layout pass on the cell, which is what redraws the shimmer.
            cell.requestLayout();
        });
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.setDuration(1400);
        loadingAnimator.start();
    }


    @Override
    public void onAttachedToWindow() {
        imageReceiver.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        imageReceiver.onDetachedFromWindow();
        // The animator repeats forever, so it is stopped here; draw starts it again if there is
        // still no bitmap.
        cancelLoading();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    @Override
    public void draw(Canvas canvas, int startX, int startY) {
        if (messageObject == null)
            return;
        if (cell == null)
            return;
        if (imageIsSafe) {
            // The bitmap presence, not imageLoaded, decides between placeholder and image.
            if (!imageReceiver.hasBitmapImage()) {
                if (loadingAnimator == null) {
                    startLoadingAnimation();
                } else if (gradientShader != null) {
                    loadingRect.set(startX, startY, startX + imageSize, startY + imageSize);
                    // Adding startX keeps the gradient aligned with the rectangle wherever the
                    // layout is drawn.
                    shaderMatrix.setTranslate(startX + shimmerTranslation, 0);
                    gradientShader.setLocalMatrix(shaderMatrix);
                    canvas.drawRoundRect(loadingRect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), loadingPaint);
                }
            } else {
                // Coordinates are refreshed on each draw; checkTouchEvent hit-tests against them.
                imageReceiver.setImageCoords(startX, startY, startX + imageSize, startY + imageSize);
                imageReceiver.draw(canvas);
            }
        } else {
            canvas.save();
            canvas.translate(startX, startY);

            int logoWidth = AndroidUtilities.dp(64);
            // This local sum shadows the field: logo, 16dp gap, text, 24dp gap and button. The
            // button height comes from the previous draw and is 0 on the first one.
            float totalHeight = logoWidth + AndroidUtilities.dp(16) + safeText.getHeight() + AndroidUtilities.dp(24) + buttonRectF.height();
            // Half the free space goes above the block, centering it vertically; it goes negative
            // if the content is taller than the square.
            int scrollTop = (int) ((imageSize - totalHeight) / 2);

            safeImageLogo.setBounds((imageSize - logoWidth) / 2, scrollTop, (imageSize + logoWidth) / 2, scrollTop + logoWidth);
            safeImageLogo.draw(canvas);


            float textTop = scrollTop + logoWidth + AndroidUtilities.dp(16);
            canvas.save();
            canvas.translate((imageSize - safeText.getWidth()) / 2f, textTop);
            safeText.draw(canvas);
            canvas.restore();

            // The button is positioned with explicit startX and startY offsets, so it is drawn
            // after the outer translation is undone.
            canvas.restore();

            float btnTop = textTop + safeText.getHeight() + AndroidUtilities.dp(24);
            // Inset 12dp on both sides, with a height of the label plus 24dp, giving 12dp padding
            // above and below; kept for hit testing.
            buttonRectF.set(startX + AndroidUtilities.dp(12), startY + btnTop, startX + imageSize - AndroidUtilities.dp(12), startY + btnTop + editSafeText.getHeight() + AndroidUtilities.dp(24));
            if (buttonGradient == null) {
                // The gradient runs diagonally across the button as placed on the first draw, and
                // its coordinates stay fixed until it is cleared.
                buttonGradient = new LinearGradient(buttonRectF.left, buttonRectF.top, buttonRectF.right, buttonRectF.bottom, gradientButtonColors, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
                // The shader supplies the colors; the opaque white keeps the paint's alpha full.
                buttonBackgroundPaint.setColor(Color.WHITE);
                buttonBackgroundPaint.setShader(buttonGradient);
            }

            canvas.drawRoundRect(buttonRectF, AndroidUtilities.dp(8), AndroidUtilities.dp(8), buttonBackgroundPaint);
            canvas.save();
            canvas.translate(buttonRectF.left + (buttonRectF.width() - editSafeText.getWidth()) / 2f, buttonRectF.top + (buttonRectF.height() - editSafeText.getHeight()) / 2f);
            editSafeText.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean checkTouchEvent(MotionEvent event) {
        if (cell == null)
            return false;
        boolean handled = false;

        int getX = (int) event.getX();
        int getY = (int) event.getY();
        // A press starts only inside the image bounds in the safe state, or inside the button
        // otherwise.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (imageIsSafe) {
                if (getX >= imageReceiver.getImageX()
                        && getX <= imageReceiver.getImageX2()
                        && getY >= imageReceiver.getImageY()
                        && getY <= imageReceiver.getImageY2()) {
                    imagePressed = true;
                }
            } else {
                if (buttonRectF.contains(getX, getY)) {
                    editSafePressed = true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The press recorded on down decides the callback; the lift position is not compared
            // again.
            if (imagePressed && delegate != null) {
                // Reports the cell's last touch point rather than this event's coordinates.
                delegate.didPressImage(cell, cell.getLastTouchX(), cell.getLastTouchY());
            } else if (editSafePressed && delegate != null) {
                delegate.didPressEditSafeButton(cell, cell.getLastTouchX(), cell.getLastTouchY());
            }
            imagePressed = false;
            editSafePressed = false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            imagePressed = false;
            editSafePressed = false;
        }
        // Returning true while a press is held keeps the gesture coming to this layout.
        return handled || imagePressed || editSafePressed;
    }

    @Override
    public int getTotalWidth() {
        return 0;
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public boolean hasImageLoaded() {
        // True only after a bind found a non-error image.
        return messageObject != null && imageLoaded;
    }

    public boolean imageIsSafe() {
        return imageIsSafe;
    }
}
