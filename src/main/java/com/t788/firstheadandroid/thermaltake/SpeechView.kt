/*
 * Draws four colored rounded bars in a row across the middle of the view and animates them as an
 * activity indicator. onSizeChanged lays the bars out as small squares. startAnimation gives each
 * bar a random length and grows them over 500 ms, then starts itself again from the end listener.
 * The loop runs until stopAnimation removes the listeners, cancels the animation and resets the
 * squares.
 */
package com.t788.firstheadandroid.thermaltake

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import framework.app.android.common.util.CommonUtils
import kotlin.random.Random

class SpeechView(context: Context, attrs: AttributeSet) : View(context, attrs) {
	private var animator: ValueAnimator? = null
	private var barRadius: Float
	private var barTop = 0f
	private var barBottom = 0f
	private var centerY = 0f
	private val barRange = 0..3
	private val barColors = intArrayOf(
		Color.parseColor("#0092DB"),
		Color.parseColor("#D9261C"),
		Color.parseColor("#FBBD04"),
		Color.parseColor("#34A853")
	)
	/**
	 * One paint per color; barRange 0..3 expects exactly four entries.
	 */
	private var barPaints = Array(barColors.size) { index -> Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = barColors[index] } }
	private val barRects = Array(barPaints.size) { RectF() }
	private val barOffsets = Array(barPaints.size) { 0f }
	private var barSize: Float

	// Each bar stretches around the center by a random amount, then the animation restarts
	fun startAnimation() {
		stopAnimation()
		// With height 200 px and barSize 24, maxLength is 76, so each offset falls in 24..99;
		// Random.nextInt needs maxLength above zero.
		val maxLength = ((height / 2) - barSize).toInt()
		for (i in barRange) {
			barOffsets[i] = barSize + Random.nextInt(maxLength)
		}
		animator = ValueAnimator.ofFloat(0f, 1f).also { animator ->
			animator.duration = 500
			animator.interpolator = AccelerateInterpolator()
			animator.addUpdateListener {
				for (i in barRange) {
					// Each bar grows evenly above and below centerY by offset times fraction plus
					// the radius, and keeps the x edges set at layout.
					barRects[i].set(barRects[i].left, centerY - (barOffsets[i] * animator.animatedFraction) - barRadius, barRects[i].right, centerY + (barOffsets[i] * animator.animatedFraction) + barRadius)
				}
				postInvalidate()
			}
			animator.addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					startAnimation()
				}
			})
			animator.start()
		}
	}

	fun stopAnimation() {
		animator?.run {
			// The listeners are removed before cancel, because cancel would otherwise trigger
			// onAnimationEnd and start a new loop.
			removeAllListeners()
			removeAllUpdateListeners()
			cancel()
			for (i in barRange) {
				barRects[i].set(barRects[i].left, barTop, barRects[i].right, barBottom)
			}
			postInvalidate()
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		stopAnimation()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		for (i in barRange) {
			canvas.drawRoundRect(barRects[i], barRadius, barRadius, barPaints[i])
		}
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		centerY = h / 2f
		// Four bars with a gap of one bar between them span 14 radii, so starting 7 radii left of
		// center centers the row; with radius 12 and width 300 the bars sit at 66–90, 114–138,
		// 162–186 and 210–234.
		var left = (w / 2f) - (7.0f * barRadius)
		// h / 2 is integer division here, unlike centerY.
		barTop = (h / 2) - barRadius
		barBottom = barTop + barSize
		for (i in barRange) {
			val right = left + barSize
			barRects[i].set(left, barTop, right, barBottom)
			left = right + barSize
		}
	}

	init {
		barRadius = CommonUtils.dpToPx(this, 4)
		barSize = barRadius * 2.0F
	}
}
