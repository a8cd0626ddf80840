/*
 * A screen whose one control closes it; since no result is ever set, the caller always receives
 * RESULT_CANCELED.
 */
package com.prirolin.workoutapp

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

/**
 * Opened by MainActivity.refresh(true) when a page could not be loaded. Retry (or back) finishes
 * it, and MainActivity.onActivityResult loads the page again.
 */
class ErrorActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        findViewById<View>(R.id.retryButton).setOnClickListener { finish() }
    }

    public override fun onResume() {
        super.onResume()
        ErrorActivity.isResumed = true
    }

    public override fun onPause() {
        super.onPause()
        ErrorActivity.isResumed = false
    }

    companion object {
        /**
         * True only between onResume and onPause, so code without a reference to the screen can
         * tell whether it is in front.
         */
        @JvmField var isResumed = false
    }
}
