/*
 * Groups string constants for data categories, reachable without an instance through the companion
 * object.
 */
package com.bytedance.bpea.entry.common

/**
 * 此类为通用DataType定义。
 */
class DataType {

    companion object {
        const val VIDEO = "video"
        const val AUDIO = "audio"
        const val CLIPBOARD = "clipboard"
        const val LAT_AND_LON = "latitudeAndLongitude"
        const val LOCATION_SDK = "locationSDK"
    }
}
