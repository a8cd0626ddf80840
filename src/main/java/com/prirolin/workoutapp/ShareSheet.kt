package com.prirolin.workoutapp

import w1.b_2

/**
 * Type is the only required field, so DataUrl, Text and Title may each be null.
 */
data class ShareSheet(

    @b_2("Type")
    val Type: String,
    @b_2("DataUrl")
    val DataUrl: String?,
    @b_2("Text")
    val Text: String?,
    @b_2("Title")
    val Title: String?
)
