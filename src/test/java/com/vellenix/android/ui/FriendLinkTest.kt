package com.vellenix.android.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendLinkTest {
    /** Node ids are base64, so a link must carry '+', '/' and '=' through unchanged. */
    @Test
    fun friendLinkKeepsBase64NodeIdAndKey() {
        val link = QrCodeUtil.friendUri("ab+c/d=", "Bob B", "k+/=")
        assertEquals(FriendPayload("ab+c/d=", "Bob B", "k+/="), QrCodeUtil.parseFriendUri(link))
    }
}
