/*
 * Lists two player choices, INTERNAL and BEATPLAYER.
 */
package com.dorlero.android.lib.template.settings

@Deprecated("스키마만 유지할뿐 쓰지 않음")
enum class PlayerApp {
    INTERNAL, BEATPLAYER
}
