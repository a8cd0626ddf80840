/*
 * Each call builds a new Gson, so calls share no parser state.
 */
package json

import com.google.gson.Gson

// Maps a page message onto its data class, by the keys the data class names with SerializedName.
class JsonMapper {
    fun <T> fromJson(type: Class<T>, json: String): T = Gson().fromJson(json, type)
}
