/*
 * Gson-mapped JSON message whose DataUrl, Text and Title are nullable, so each may be absent.
 */
package com.prirolin.workoutapp

import com.google.gson.annotations.SerializedName

data class ShareSheet(

    @SerializedName("Type")
    val Type: String,
    @SerializedName("DataUrl")
    val DataUrl: String?,
    @SerializedName("Text")
    val Text: String?,
    @SerializedName("Title")
    val Title: String?
)
