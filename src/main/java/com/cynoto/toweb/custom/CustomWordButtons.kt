package com.cynoto.toweb.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import com.cynoto.toweb.utils.UtilGraphic
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Buttons that write their content description under their image: the app's icons are plain
 * stand-in shapes, or none, so the word tells the user what each button does.
 */
class CustomWordImageButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
    private val paint = wordPaint()
    override fun onDraw(canvas: Canvas) = drawWithWord(this, paint, canvas) { super.onDraw(it) }
}

class CustomWordFloatingActionButton(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs) {
    private val paint = wordPaint()
    override fun onDraw(canvas: Canvas) = drawWithWord(this, paint, canvas) { super.onDraw(it) }
}

private fun wordPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xDE000000.toInt()
    textAlign = Paint.Align.CENTER
}

private fun drawWithWord(button: ImageView, paint: Paint, canvas: Canvas, drawImage: (Canvas) -> Unit) {
    val word = button.contentDescription?.toString()
    if (word.isNullOrEmpty()) return drawImage(canvas)
    // 9 sp, so the words follow the user's font scale setting.
    paint.textSize = 9 * button.resources.displayMetrics.scaledDensity
    // A 6 dp margin in all: a 48 dp button at density 2 leaves 96 - 12 = 84 px.
    val room = (button.width - UtilGraphic.dp2px(6)).toFloat()
    // Words that do not fit on one line go on a second; what is still too wide is made smaller
    val lines = if (paint.measureText(word) > room && word.contains(' ')) word.split(' ', limit = 2) else listOf(word)
    val widest = lines.maxOf { paint.measureText(it) }
    // Scales the text to the room, e.g. a 105 px line in 84 px multiplies the size by 0.8.
    if (widest > room) paint.textSize *= room / widest
    val lineHeight = paint.descent() - paint.ascent()
    val wordsHeight = lineHeight * lines.size
    val image = button.drawable
    var top: Float
    if (image == null) {
        // Without an image the words stand in the middle
        top = (button.height - wordsHeight) / 2
    } else {
        // Words sit at the bottom above the padding, with that padding capped at an eighth of the
        // height.
        top = button.height - button.paddingBottom.coerceAtMost(button.height / 8) - wordsHeight
        val drawn = RectF(image.bounds)
        button.imageMatrix.mapRect(drawn)
        drawn.offset(0f, button.paddingTop.toFloat())
        // The image moves up above the words, as far as the button's top, so no shape covers them
        canvas.save()
        // The shift never moves the image down and never lifts its top above the button's top.
        canvas.translate(0f, (top - drawn.bottom).coerceIn(-drawn.top, 0f))
        drawImage(canvas)
        canvas.restore()
    }
    for (line in lines) {
        // drawText takes the baseline, and ascent is negative, so top - ascent puts the line's top
        // at top.
        canvas.drawText(line, button.width / 2f, top - paint.ascent(), paint)
        top += lineHeight
    }
}
