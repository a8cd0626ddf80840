/*
 * Holds ad configuration parsed with Gson, each property read from the JSON key of the same name.
 */
package com.prirolin.workoutapp

import com.google.gson.annotations.SerializedName

data class AdSettings(
    @field:SerializedName("Type")
    val Type: String,

    @field:SerializedName("AdPattern")
    val AdPattern: String,

    @field:SerializedName("InterstitialTriggerThreshold")
    val InterstitialTriggerThreshold: Int
)
