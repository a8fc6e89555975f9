/*
 * A KeyboardView that draws every key itself: a background drawable, then either a centered text
 * label with a small gray secondary symbol, or a centered icon. The canvas is moved to each key
 * before it is drawn and moved back at the end of the loop, so each key starts from the view's
 * origin. keyGap is read once from the key_gap dimension and shifts the backgrounds and icons down
 * inside the key.
 */
package com.t788.firstheadandroid.thermaltake

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.inputmethodservice.KeyboardView
import android.text.TextPaint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.t788.firstheadandroid.R

class CustomKeyboardView(context: Context, attrs: AttributeSet?)
	: KeyboardView(context, attrs) {
	private val keyPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
	private var keyGap: Int

	override fun onDraw(canvas: Canvas) {
		val keys = keyboard?.keys ?: return
		keys.forEach {
			if (it == null) return@forEach
			// From here on, coordinates are relative to the key's corner; the reverse translate at
			// the end of the loop keeps later keys in place.
			canvas.translate(it.x.toFloat(), it.y.toFloat())
			val label = it.label
			if (label != null) {
				keyPaint.textSize = 54.0F
				keyPaint.color = Color.BLACK

				// Codes -2 and -10 get the function-key background; all other labelled keys get
				// the normal one.
				val drawable = if (it.codes[0] == -2 || it.codes[0] == -10) {
					ContextCompat.getDrawable(context, R.drawable.vk_key_func)
				} else {
					ContextCompat.getDrawable(context, R.drawable.vk_key_bg)
				}

				if (drawable != null) {
					drawable.setBounds(0, keyGap, it.width, it.height + keyGap)
					drawable.state = it.currentDrawableState
					drawable.draw(canvas)

					val layoutHeight = it.height.toFloat()


					val text = label.toString()
					val layoutWidth = this.keyPaint.measureText(text)
					val dx = (it.width - layoutWidth).toFloat() / 2.0f
					// The baseline is half of key height plus text size plus descent; for a 150 px
					// key, 54 px text and a descent of 14, dy = (150 + 54 + 14) / 2 = 109.
					val dy = (layoutHeight + keyPaint.textSize + keyPaint.descent()) / 2.0F
					canvas.drawText(
						text,
						dx,
						dy,
						keyPaint
					)
				}

				// Secondary symbol drawn in the upper right part of the key
				keyPaint.run {
					textSize = 24.0F
					color = Color.parseColor("#757575")

					// The symbol's baseline is three quarters across and a third down; a 120×150
					// key puts it at x 90, y 50.
					val offsetX = it.width.toFloat() / 4.0F * 3.0F
					val offsetY = it.height.toFloat() / 3.0F

					// Both letter cases are listed, so the match ignores case; a label with no
					// mapping gets "" and no symbol is drawn.
					val symbol = when {
						label == "q" || label == "Q" -> "1"
						label == "w" || label == "W" -> "2"
						label == "e" || label == "E" -> "3"
						label == "r" || label == "R" -> "4"
						label == "t" || label == "T" -> "5"
						label == "y" || label == "Y" -> "6"
						label == "u" || label == "U" -> "7"
						label == "i" || label == "I" -> "8"
						label == "o" || label == "O" -> "9"
						label == "p" || label == "P" -> "0"

						label == "k" || label == "K" -> "*"
						label == "f" || label == "F" -> ":"
						label == "x" || label == "X" -> "/"
						label == "n" || label == "N" -> "?"
						label == "b" || label == "B" -> "!"

						label == "z" || label == "Z" -> "@"
						label == "j" || label == "J" -> "#"
						label == "s" || label == "S" -> "_"
						label == "c" || label == "C" -> "-"
						label == "v" || label == "V" -> "'"

						label == "l" || label == "L" -> "\""
						label == "m" || label == "M" -> "!"
						label == "d" || label == "D" -> "("
						label == "g" || label == "G" -> ")"
						label == "h" || label == "H" -> "&"

						label == "a" || label == "A" -> "\\"
						else -> ""
					}
					if (symbol != "") {
						canvas.drawText(
							symbol,
							offsetX,
							offsetY,
							keyPaint
						)
					}
				}
			}
			else {
				val icon = it.icon
				if (icon != null) {
					// For icon keys the choice is reversed: code -8 gets the normal background and
					// every other icon key gets the function background.
					val drawable = if (it.codes[0] == -8) {
						ContextCompat.getDrawable(context, R.drawable.vk_key_bg)
					} else {
						ContextCompat.getDrawable(context, R.drawable.vk_key_func)
					}
					if (drawable != null) {
						drawable.setBounds(0, keyGap, it.width, it.height + keyGap)
						drawable.state = it.currentDrawableState
						drawable.draw(canvas)

						val dx = ((it.width - icon.intrinsicWidth).toFloat() / 2.0f)
						val dy = ((it.height - icon.intrinsicHeight).toFloat() / 2.0f)
						// The icon is centered by a temporary translate that is undone right
						// after, so the translation for the whole key stays balanced.
						canvas.translate(dx, dy)
						icon.setBounds(0, keyGap, icon.intrinsicWidth, icon.intrinsicHeight + keyGap)
						icon.draw(canvas)
						canvas.translate(-dx, -dy)
					}
				}
			}
			canvas.translate(-it.x.toFloat(), -it.y.toFloat())
		}
	}

	init {
		keyPaint.typeface = Typeface.DEFAULT
		keyGap = resources.getDimension(R.dimen.key_gap).toInt()
	}
}
