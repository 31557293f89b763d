/*
 * Draws the square hint's grid lines from fractional positions held by SquareHintView, which also
 * supplies the paint and stroke width. The view measures itself square. Each vertical position is
 * scaled by the measured width and each horizontal position by the measured height.
 */
package ir.jallavan.rubinonew.ui

import android.content.Context
import android.graphics.Canvas
import android.view.View

internal class SquareHintLinesView(context: Context, private val hintView: RubinoCameraFragment.SquareHintView) :
    View(context) {
    /**
     * The width spec's size is passed as an EXACTLY height, so height always equals width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (j in hintView.verticalPositions.indices) {
            // Each vertical position is a fraction of the width. For example, 0.5 on a width of
            // 900 gives x = 450.
            val quot = hintView.verticalPositions[j] * measuredWidth
            canvas.drawRect(
                quot.toFloat(),
                hintView.lineStroke,
                quot - hintView.lineStroke,
                (measuredHeight - hintView.lineStroke).toFloat(),
                hintView.colorPaint
            )
        }
        for (j in hintView.horizontalPositions.indices) {
            var quot = hintView.horizontalPositions[j] * measuredHeight
            // A line at fraction 1.0 would start at the bottom edge and fall outside the view, so
            // it is moved up by one stroke. With height 900 and stroke 3, fraction 0.5 spans rows
            // 450 to 453 and fraction 1.0 spans rows 897 to 900.
            if (hintView.horizontalPositions[j] == 1.0f) {
                quot = (measuredHeight - hintView.lineStroke).toFloat()
            }
            val bottom = quot + hintView.lineStroke
            canvas.drawRect(0f, quot.toFloat(), measuredWidth.toFloat(), bottom, hintView.colorPaint)
        }
    }
}
