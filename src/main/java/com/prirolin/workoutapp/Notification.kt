/*
 * Models a notification request decoded from JSON by Gson; @SerializedName pins each property to
 * its key, so renaming a property keeps the JSON format.
 */
package com.prirolin.workoutapp

import com.google.gson.annotations.SerializedName

/**
 * Generated equals and hashCode compare the VibrationPattern array by reference, not by content.
 */
data class Notification(

    @SerializedName("Type")
    val Type: String,
    @SerializedName("NotificationType")
    val NotificationType: String,
    @SerializedName("Title")
    val Title: String,
    @SerializedName("Message")
    val Message: String,
    @SerializedName("Importance")
    val Importance: Int,
    @SerializedName("DeferredSeconds")
    val DeferredSeconds: Int,
    @SerializedName("CancellationToken")
    val CancellationToken: String,
    @SerializedName("SoundUrl")
    val SoundUrl: String?,
    @SerializedName("VibrationPattern")
    val VibrationPattern: LongArray?,
    @SerializedName("AskAlarmsPermission")
    val AskAlarmsPermission: Boolean,
)
