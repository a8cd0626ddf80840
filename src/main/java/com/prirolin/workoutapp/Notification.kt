package com.prirolin.workoutapp

import w1.b_2

/**
 * Equality and hashCode compare VibrationPattern by array reference, not contents, so two
 * equal-looking notifications can differ.
 */
data class Notification(

    @b_2("Type")
    val Type: String,
    @b_2("NotificationType")
    val NotificationType: String,
    @b_2("Title")
    val Title: String,
    @b_2("Message")
    val Message: String,
    @b_2("Importance")
    val Importance: Int,
    @b_2("DeferredSeconds")
    val DeferredSeconds: Int,
    @b_2("CancellationToken")
    val CancellationToken: String,
    @b_2("SoundUrl")
    val SoundUrl: String?,
    @b_2("VibrationPattern")
    val VibrationPattern: LongArray?,
    @b_2("AskAlarmsPermission")
    val AskAlarmsPermission: Boolean,
)
