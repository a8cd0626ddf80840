/*
 * Holds a workout's Type and Id, mapped by Gson from matching JSON keys.
 */
package com.prirolin.workoutapp

import com.google.gson.annotations.SerializedName

data class NewWorkout(
    @field:SerializedName("Type")
    val Type: String,
    @field:SerializedName("Id")
    val Id: String
)
