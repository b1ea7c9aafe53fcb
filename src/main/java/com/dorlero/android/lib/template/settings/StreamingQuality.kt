/*
 * Streaming quality levels, each carrying a Korean label in text.
 */
package com.dorlero.android.lib.template.settings

enum class StreamingQuality(val text: String) {
    HD_PLUS("초고화질"), HIGH("고화질"), MIDDLE("일반화질"), EPS("EPS")
}
