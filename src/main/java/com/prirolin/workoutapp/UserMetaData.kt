/*
 * Holds user flags and colour settings decoded from JSON by Gson, with each property bound to its
 * same-named key through @SerializedName.
 */
package com.prirolin.workoutapp

import com.google.gson.annotations.SerializedName

/**
 * Theme and the three colours are plain strings whose format is not checked here.
 */
data class UserMetaData(

    @SerializedName("Type")
    val Type: String,
    @SerializedName("IsAdFree")
    val IsAdFree: Boolean,
    @SerializedName("IsAdmin")
    val IsAdmin: Boolean,
    @SerializedName("IsAnonymous")
    val IsAnonymous: Boolean,
    @SerializedName("Theme")
    val Theme: String,
    @SerializedName("ForeColor")
    val ForeColor: String,
    @SerializedName("BackColor")
    val BackColor: String,
    @SerializedName("NavColor")
    val NavColor: String
)
