/*
 * Lists the navigation destinations, each paired with the string resource for its title.
 */
package com.vellenix.android.ui

import androidx.annotation.StringRes
import com.vellenix.android.R

enum class Screen(@param:StringRes val titleRes: Int) {
    CHATS(R.string.nav_chats),
    CONTACTS(R.string.nav_contacts),
    MESH(R.string.nav_mesh),
    SETTINGS(R.string.nav_settings),
    ABOUT(R.string.nav_about),
    NEW_CHAT(R.string.new_chat),
    EPIDEMIC(R.string.uplink),
}
