/*
 * Tracks how far the history drawer is open, from 0 (closed) to 1 (open), across dragging, release
 * and animated settling. Callers call startDrag, feed dragBy pixel deltas with the drawer width,
 * then call release with the fling velocity. historyDrawerTarget picks the end state, and
 * animateTo tweens progress there in the supplied scope.
 */
package com.prinorio.chat

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

@Stable
internal class HistoryDrawerMotion(
    initiallyOpen: Boolean,
    private val scope: CoroutineScope,
) {
    var progress by mutableFloatStateOf(if (initiallyOpen) 1f else 0f)
        private set
    private var settledOpen = initiallyOpen
    /**
     * Holds the destination while an animation runs. It is cleared when the animation ends or when
     * a drag or snap interrupts it.
     */
    private var settlingTo by mutableStateOf<Boolean?>(null)
    private var job: Job? = null

    val visible get() = progress > 0f || settlingTo == true
    val settling get() = settlingTo != null
    /**
     * While settling, this reports the destination; otherwise progress is rounded at the halfway
     * point.
     */
    val savedOpen get() = settlingTo ?: (progress >= .5f)

    fun startDrag() {
        job?.cancel()
        job = null
        settlingTo = null
    }

    fun dragBy(delta: Float, width: Float) {
        // For example, a 90 px drag on a 300 px drawer from 0.5 gives 0.8. A zero width is ignored
        // to avoid dividing by it.
        if (width > 0f) progress = (progress + delta / width).coerceIn(0f, 1f)
    }

    fun release(velocityDp: Float) {
        animateTo(
            historyDrawerTarget(
                progress = progress,
                wasOpen = settledOpen,
                velocityDp = velocityDp,
            ),
        )
    }

    fun snapTo(open: Boolean) {
        startDrag()
        settledOpen = open
        progress = if (open) 1f else 0f
    }

    fun animateTo(open: Boolean) {
        if (settlingTo == open) return
        val target = if (open) 1f else 0f
        // If progress is already at the target, the state is recorded at once without starting a
        // job.
        if (progress == target) return snapTo(open)
        startDrag()
        settlingTo = open
        // Time grows with distance: a full 0→1 run takes 210 ms, and from 0.5 it takes 125 + 43 =
        // 168 ms.
        val duration = 125 + (abs(target - progress) * 85).roundToInt()
        job = scope.launch {
            animate(
                initialValue = progress,
                targetValue = target,
                animationSpec = tween(duration, easing = DrawerSettleEasing),
            ) { value, _ -> progress = value }
            // A cancelled job never reaches these lines, which is why startDrag clears settlingTo
            // itself.
            progress = target
            settledOpen = open
            settlingTo = null
        }
    }
}

// A fast fling decides the direction; otherwise the drawer must travel past the threshold from where it settled.
internal fun historyDrawerTarget(
    progress: Float,
    wasOpen: Boolean,
    velocityDp: Float,
): Boolean =
    when {
        velocityDp >= DrawerFlingVelocityDp -> true
        velocityDp <= -DrawerFlingVelocityDp -> false
        // From open, the drawer stays open only above 0.73; from closed, it opens at 0.27 or more.
        // For example, a slow release at 0.3 from closed opens it.
        wasOpen -> progress > 1f - DrawerTravelThreshold
        else -> progress >= DrawerTravelThreshold
    }

private val DrawerSettleEasing = CubicBezierEasing(.2f, .58f, .3f, 1f)

private const val DrawerFlingVelocityDp = 380f
private const val DrawerTravelThreshold = .27f
