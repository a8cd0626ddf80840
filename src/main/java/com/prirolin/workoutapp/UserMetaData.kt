package com.prirolin.workoutapp

import w1.b_2

/**
 * Theme and the three colour fields are plain non-null Strings, and no format is enforced here.
 */
data class UserMetaData(

    @b_2("Type")
    val Type: String,
    @b_2("IsAdFree")
    val IsAdFree: Boolean,
    @b_2("IsAdmin")
    val IsAdmin: Boolean,
    @b_2("IsAnonymous")
    val IsAnonymous: Boolean,
    @b_2("Theme")
    val Theme: String,
    @b_2("ForeColor")
    val ForeColor: String,
    @b_2("BackColor")
    val BackColor: String,
    @b_2("NavColor")
    val NavColor: String
)
