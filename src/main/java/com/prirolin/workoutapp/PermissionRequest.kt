package com.prirolin.workoutapp

import w1.b_2

/**
 * Permission is a free-form String, and no value is checked here.
 */
data class PermissionRequest(

    @b_2("Type")
    val Type: String,
    @b_2("Permission")
    val Permission: String,
)
