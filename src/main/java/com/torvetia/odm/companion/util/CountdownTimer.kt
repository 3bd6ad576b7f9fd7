package com.torvetia.odm.companion.util

import android.os.CountDownTimer

/**
 * A countdown of millisInFuture that reports the time left every interval and then finishes;
 * restart starts it over from the full time.
 */
class CountdownTimer(private val millisInFuture: Long, private val interval: Long) {
    var isRunning = false
        private set
    private var tickListener: ((Long) -> Unit)? = null
    private var finishListener: (() -> Unit)? = null
    private var timer: CountDownTimer? = null

    fun setOnTickListener(listener: (Long) -> Unit) {
        tickListener = listener
    }

    fun setOnFinishListener(listener: () -> Unit) {
        finishListener = listener
    }

    fun start() {
        timer?.cancel()
        isRunning = true
        timer = object : CountDownTimer(millisInFuture, interval) {
            override fun onTick(millisUntilFinished: Long) {
                tickListener?.invoke(millisUntilFinished)
            }

            override fun onFinish() {
                isRunning = false
                finishListener?.invoke()
            }
        }.start()
    }

    fun restart() = start()

    fun cancel() {
        timer?.cancel()
        timer = null
        isRunning = false
    }
}
