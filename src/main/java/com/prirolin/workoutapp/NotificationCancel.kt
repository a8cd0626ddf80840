/*
 * Gson-mapped JSON message carrying a Type and a CancellationToken that matches Notification's
 * field.
 */
package com.prirolin.workoutapp

import com.google.gson.annotations.SerializedName

data class NotificationCancel(

    @SerializedName("Type")
    val Type: String,
    @SerializedName("CancellationToken")
    val CancellationToken: String,
)
