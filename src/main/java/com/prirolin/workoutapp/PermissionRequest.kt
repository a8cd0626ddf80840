/*
 * Gson-mapped JSON message naming a Permission as a string, with a Type.
 */
package com.prirolin.workoutapp

import com.google.gson.annotations.SerializedName

data class PermissionRequest(

    @SerializedName("Type")
    val Type: String,
    @SerializedName("Permission")
    val Permission: String,
)
