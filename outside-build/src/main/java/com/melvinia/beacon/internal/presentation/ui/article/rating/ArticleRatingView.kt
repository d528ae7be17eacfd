/*
 * Presents an article rating bar with a positive and a negative button, each backed by a Lottie
 * animation that a press-and-hold gesture drives. A RatingTouchListener turns touch events into
 * calls on a RatingAnimation: holding plays up to a threshold and loops there, releasing plays to
 * the end and clicks, and dragging away or cancelling plays back. RatingAnimation reports back
 * through callbacks, wired in init, that rescale or fade the buttons, finish a deferred dismiss or
 * open the escalation view. bind must run before the view is used, since docsOnly and
 * clickHandlers have no value until then; each call also resets the animations and any pending
 * dismiss.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.melvinia.beacon.core.di.koin.BeaconKoinComponent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.view.animateScale
import com.melvinia.beacon.internal.presentation.extensions.view.animateSwap
import com.melvinia.beacon.internal.presentation.extensions.view.fadeTo
import com.melvinia.beacon.internal.presentation.extensions.view.makeGone
import com.melvinia.beacon.internal.presentation.extensions.view.makeInvisible
import com.melvinia.beacon.internal.presentation.extensions.view.makeVisible
import com.melvinia.beacon.internal.presentation.extensions.view.setClickListener
import com.melvinia.beacon.ui.R
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates
import org.koin.core.inject

class ArticleRatingView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), BeaconKoinComponent {
    // Backed by Delegates.notNull, so reading it before bind throws IllegalStateException;
    // showEscalation reads it.
    private var docsOnly by Delegates.notNull<Boolean>()
    // Set only by bind; reading it earlier throws UninitializedPropertyAccessException.
    private lateinit var clickHandlers: RatingViewClicks
    private val stringResolver by inject<StringResolver>()
    // Set by dismiss while a Lottie animation runs; the positive animation's forward finish then
    // plays the thanks-out animation. Cleared by bind.
    private var dismissPending: Boolean = false

    // These delays and durations come from integer resources and are read on first use.
    private val thanksFeedbackAnimOutDelay: Long by lazy { resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out).toLong() }
    private val thanksFeedbackAnimOutDuration: Long by lazy { resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out).toLong() }
    private val thanksFeedbackAnimInDelay: Long by lazy { resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in).toLong() }
    private val revertAnimInDelay: Long by lazy { resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong() }
    // Hold the scale animations started when a reverse finishes, so resetAnimations can cancel
    // them.
    private var positiveAnimator: ViewPropertyAnimator? = null
    private var negativeAnimator: ViewPropertyAnimator? = null

    // Wires each button to its own touch listener and animation; the two sets differ only in their
    // forward-finished callback.
    init {
        View.inflate(context, R.layout.hs_beacon_view_article_rating_bar, this)
        findViewById<ImageView>(R.id.btnPositiveRating)
            .setOnTouchListener(RatingTouchListener(RatingAnimation(findViewById(R.id.positiveLottieRatingAnimation)).apply {
                onReverseFinished = {
                    positiveAnimator = animateScale(
                        target = findViewById(R.id.btnPositiveRating),
                        scale = true
                    )
                }
                // Receives progress divided by 0.4 once per reverse, so the fade length scales
                // with how far the animation had run: a reverse starting at 0.2 gives 0.5, a fade
                // half as long as revertAnimInDelay.
                onProgressChanged = {
                    findViewById<View>(R.id.btnPositiveRating).apply {
                        fadeTo(animationDuration = (revertAnimInDelay * it).toLong())
                    }
                }
                // Completes a deferred dismiss; no completion callback is passed, so the caller's
                // onDismissFinished is not run on this path.
                onForwardFinished = { if (dismissPending) animateThanksOut() }
            }))
        findViewById<ImageView>(R.id.btnNegativeRating)
            .setOnTouchListener(RatingTouchListener(RatingAnimation(findViewById(R.id.negativeLottieRatingAnimation)).apply {
                onReverseFinished = {
                    negativeAnimator = animateScale(
                        target = findViewById(R.id.btnNegativeRating),
                        scale = true
                    )
                }
                onProgressChanged = {
                    findViewById<View>(R.id.btnNegativeRating).apply {
                        fadeTo(animationDuration = (revertAnimInDelay * it).toLong())
                    }
                }
                // A fully played negative animation leads to the escalation view.
                onForwardFinished = { showEscalation() }
            }))
    }

    private fun bindStrings() {
        findViewById<TextView>(R.id.ratingBarText).apply {
            text = stringResolver.getRatingBarTitle()
        }
        findViewById<Button>(R.id.hs_beacon_feedbackText).apply {
            text = stringResolver.getRatingFeedbackTitle()
        }
    }

    // Runs animateScale on this whole view, using the thanks-out delay and duration from
    // resources.
    private fun animateThanksOut(onFinished: (() -> Unit)? = null) = animateScale(
        target = this,
        animationDelay = thanksFeedbackAnimOutDelay,
        animationDuration = thanksFeedbackAnimOutDuration,
        completion = onFinished
    )

    // dismiss uses this to decide whether to defer; a running animation on either button counts.
    private fun isAnimating(): Boolean = findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).isAnimating ||
        findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).isAnimating

    // Does nothing in docs-only mode. Otherwise it shows an EscalationView wired to the search and
    // talk handlers, and hides this view at once and again when the escalation view reports it is
    // displayed.
    private fun showEscalation() {
        if (!docsOnly) {
            EscalationView(context).show(
                onSearchCallback = clickHandlers.onSearchClick,
                onTalkBackCallback = clickHandlers.onTalkClick,
                onDisplayed = { makeGone() }
            )
            makeGone()
        }
    }

    // Hands the container to the touch listener of the animation space; it is separate from bind
    // because it needs a view from outside this one.
    fun bindAnimationSpace(container: ViewGroup) {
        findViewById<Space>(R.id.animationSpace)
            .setOnTouchListener(AnimationSpaceTouchListener(container))
    }

    /**
     * Dismiss this view animated. If the view is currently doing a rating animation the dismiss is
     * postponed until the animation has completed.
     *
     * @param onDismissFinished A callback invoked once the dismiss animation has finished. It is not
     * invoked if the dismiss was postponed.
     */
    fun dismiss(onDismissFinished: () -> Unit) {
        if (isAnimating()) {
            dismissPending = true
        } else {
            animateThanksOut(onFinished = onDismissFinished)
        }
    }

    // Clears any deferred dismiss and stops running animations before taking new handlers, so a
    // reused view does not finish an earlier rating. The click listeners are reached through
    // performClick from the touch listener.
    fun bind(docsOnly: Boolean, clickHandlers: RatingViewClicks) {
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers
        dismissPending = false
        resetAnimations()
        findViewById<ImageView>(R.id.btnPositiveRating)
            .setClickListener { clickHandlers.positiveClick(it) }
        findViewById<ImageView>(R.id.btnNegativeRating)
            .setClickListener { clickHandlers.negativeClick(it) }

        // resetAnimations leaves the view visible, so the view ends bind invisible.
        makeInvisible()
    }

    // Stops both Lottie animations and any pending button scale, then hides and re-shows the
    // content so the layout starts over from a visible state; the thanks feedback stays gone until
    // showThanksFeedback.
    fun resetAnimations() {
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).cancelAnimation()
        negativeAnimator?.cancel()
        positiveAnimator?.cancel()
        findViewById<Group>(R.id.ratingViewContent).makeInvisible()
        findViewById<View>(R.id.btnPositiveRating).makeInvisible()
        findViewById<View>(R.id.btnNegativeRating).makeInvisible()
        findViewById<View>(R.id.escalationFeedbackThanks).makeGone()
        makeVisible()
        findViewById<Group>(R.id.ratingViewContent).makeVisible()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindStrings()
    }

    data class RatingViewClicks(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    )

    // Swaps the thanks view in for the rating content group after the thanks-in delay, and returns
    // this so calls can be chained.
    fun showThanksFeedback(): ArticleRatingView {
        findViewById<View>(R.id.escalationFeedbackThanks).apply {
            animateSwap(
                inView = this@ArticleRatingView.findViewById<Group>(R.id.ratingViewContent),
                swap = true,
                startDelay = thanksFeedbackAnimInDelay
            )
        }
        return this
    }

    // Wraps one Lottie view and splits its progress range: 0 to 0.4 is the press-in, 0.4 to 0.55
    // the hold loop, and up to 1 the completion.
    private class RatingAnimation(private val lottieView: LottieAnimationView) {
        /**
         * Mirrors the touch listener's pressed state; the update listener may start the hold loop
         * only while this is true.
         */
        var looping: Boolean = false
        var onReverseFinished: () -> Unit = {}
        var onProgressChanged: (Float) -> Unit = {}
        var onForwardFinished: () -> Unit = {}
        val progress: Float
            get() = lottieView.progress
        /**
         * Progress scaled so that 0.4 maps to 1; for example, 0.2 gives 0.5 and 0.5 gives 1.25.
         */
        val normalizedProgress: Float
            get() = progress / thresholdRange.start
        /**
         * True only when playing forward with progress exactly 1, the end of the range that
         * playToEnd sets.
         */
        val isCompleted: Boolean
            get() = !isReversing && lottieView.progress == 1F
        private val isReversing: Boolean
            get() = lottieView.speed < 0
        /**
         * Makes onProgressChanged fire once per reverse; it is reset when the animator fraction is
         * exactly 0.
         */
        private var hasTriggeredThreshold: Boolean = false

        private companion object {
            val thresholdRange = 0.4F..0.55F
        }

        init {
            lottieView.addAnimatorUpdateListener(object : ValueAnimator.AnimatorUpdateListener {

                // Dispatches on the animator fraction. Exactly 0 re-arms the one-shot progress
                // report and calls onReverseFinished. Exactly 1 calls onForwardFinished only if
                // isCompleted. Any other frame either starts the hold loop while held or reports
                // progress once while reversing.
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    // Rounds to two decimals so that a frame near 0.4 still matches the threshold;
                    // for example, 0.4037 becomes 0.4.
                    val roundedProgress = round(progress * 100) / 100
                    when (animator.animatedFraction) {
                        0F -> {
                            hasTriggeredThreshold = false
                            onReverseFinished()
                        }
                        1F -> if (isCompleted) onForwardFinished()
                        else -> {
                            // While pressed, start looping once the threshold is reached
                            if (looping) {
                                if (roundedProgress == thresholdRange.start) startLooping()
                            } else if (isReversing && !hasTriggeredThreshold) {
                                hasTriggeredThreshold = true
                                onProgressChanged(normalizedProgress)
                            }
                        }
                    }
                }
            }
            )
        }

        /**
         * Resumes from the current progress rather than 0, so a release after a hold finishes from
         * the loop. Setting repeatCount to 0 also ends an infinite loop, which lets startLooping
         * run again later.
         */
        fun playToEnd() {
            with(lottieView) {
                repeatCount = 0
                speed = 1.0F
                setMinAndMaxProgress(progress, 1.0F)
                playAnimation()
            }
        }

        fun playFromStart() {
            with(lottieView) {
                repeatCount = 0
                speed = 1.0F
                setMinAndMaxProgress(0.0F, thresholdRange.start)
                playAnimation()
            }
        }

        fun startLooping() {
            // Returns early when not held or when the loop already runs, since later update frames
            // can match the threshold again.
            if (!looping || lottieView.repeatCount == LottieDrawable.INFINITE) return
            with(lottieView) {
                // REVERSE repeat mode makes the loop bounce between 0.4 and 0.55 instead of
                // jumping back to 0.4.
                repeatMode = LottieDrawable.REVERSE
                repeatCount = LottieDrawable.INFINITE
                speed = 1.0F
                setMinAndMaxProgress(thresholdRange.start, thresholdRange.endInclusive)
                playAnimation()
            }
        }

        /**
         * Negative speed over the range 0 to the current progress plays the animation back to its
         * start.
         */
        fun playReverse() {
            with(lottieView) {
                repeatCount = 0
                speed = -1.0F
                setMinAndMaxProgress(0.0F, progress)
                playAnimation()
            }
        }
    }

    // Turns raw touches on a rating button into animation calls and a click. It consumes every
    // event, so the button's click listener runs only through performClick.
    private class RatingTouchListener(
        private val animation: RatingAnimation
    ) : View.OnTouchListener {
        /**
         * pressed means the finger is down; armed means a release should count as a click;
         * longPressed means the hold animation has started and so must be reversed on cancel.
         */
        private var pressed: Boolean = false
        private var armed: Boolean = false
        private var longPressed: Boolean = false
        private var downX: Float = 0F
        private var downY: Float = 0F
        /**
         * The no-argument Handler binds to the looper of the thread that builds the view.
         */
        private val handler = Handler()

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    pressed = true
                    animation.looping = pressed
                    armed = true
                    // The delayed check fires only if the finger is still down after
                    // LONG_PRESS_DELAY; a new press drops the check an earlier press posted.
                    handler.removeCallbacksAndMessages(null)
                    // A release within LONG_PRESS_DELAY clears pressed first, so the hold
                    // animation never starts.
                    handler.postDelayed({
                        if (pressed) {
                            longPressed = true
                            animation.playFromStart()
                        }
                    }, LONG_PRESS_DELAY)
                }
                MotionEvent.ACTION_UP -> {
                    pressed = false
                    longPressed = false
                    animation.looping = pressed
                    // A press cancelled by a drag or by ACTION_CANCEL is not armed, so its release
                    // neither finishes the animation nor clicks.
                    if (armed) {
                        animation.playToEnd()
                        v.performClick()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Movement under 100 pixels on both axes keeps the press; for example, after a
                    // down at (10,10), a move to (60,90) keeps it and a move to (60,150) cancels
                    // it.
                    if (abs(event.x - downX) < THRESHOLD && abs(event.y - downY) < THRESHOLD) {
                        return true
                    }
                    cancelPress()
                }
                MotionEvent.ACTION_CANCEL -> {
                    cancelPress()
                }
            }
            return true
        }

        private fun cancelPress() {
            armed = false
            pressed = false
            animation.looping = pressed
            // Only a hold that has started the animation has progress to play back.
            if (longPressed) {
                longPressed = false
                animation.playReverse()
            }
        }

        companion object {
            /**
             * Touch slop in pixels for ACTION_MOVE, and the hold delay in milliseconds.
             */
            const val THRESHOLD = 100
            const val LONG_PRESS_DELAY = 400L
        }
    }
}
