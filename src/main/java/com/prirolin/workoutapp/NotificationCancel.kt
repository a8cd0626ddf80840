package com.prirolin.workoutapp

import w1.b_2

/**
 * Holds only the CancellationToken, the same kind of value a Notification carries.
 */
data class NotificationCancel(

    @b_2("Type")
    val Type: String,
    @b_2("CancellationToken")
    val CancellationToken: String,
)
