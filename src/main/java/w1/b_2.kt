package w1

// The data classes' b_2 is Gson's SerializedName.
typealias b_2 = com.google.gson.annotations.SerializedName
