/*
 * Assigns the one-byte type codes carried in a binary frame's type field and converts them to and
 * from lowercase JSON type names. The two mappings are separate when blocks. A new type needs its
 * constant and an entry in both blocks for a name to survive the round trip.
 */
package com.vellenix.android.mesh.link

/**
 * Унифицированные коды типов фреймов.
 *
 * Используются в бинарном LinkFrame (поле `type`). Для JSON маппятся на строковые имена.
 */
object FrameType {
    // Handshake / keepalive / служебные
    const val HELLO = 0x01      // {t:"hello"}
    const val PING = 0x02       // {t:"ping"}
    const val PONG = 0x0F
    /**
     * DATA and NACK are the two types LinkReliableBroadcast builds and handles, and neither has a
     * JSON name here.
     */
    const val DATA = 0x10       // сырые байты
    const val NACK = 0x11       // запрос повторной отправки пропущенных seq

    // text / file
    const val MSG = 0x03        // текстовое сообщение {t:"msg"}
    const val PUBMSG = 0x04     // pub-сообщение
    const val FILE = 0x05       // маленький блоб
    const val FILECHUNK = 0x0D  // file chunk {t:"filechunk"}
    const val FILECHUNK_REQ = 0x0E // chunk request {t:"filechunk-req"}

    // friend management
    const val FRIENDREQ = 0x06
    const val FRIENDACK = 0x07

    // gateway control
    const val GWANNOUNCE = 0x08
    const val GWREQ = 0x09
    const val GWRESP = 0x0A

    const val HOTSPOT = 0x0B
    const val DELIVERY_ACK = 0x0C

    /** Маппинг кода типа → строковое JSON-имя. */
    fun toJsonType(type: Int): String = when (type) {
        // Any code not listed falls through to "unknown", including PONG, DATA, NACK and any value
        // decoded from a frame that no constant covers.
        HELLO -> "hello"
        PING -> "ping"
        MSG -> "msg"
        PUBMSG -> "pubmsg"
        FILE -> "file"
        FILECHUNK -> "filechunk"
        FILECHUNK_REQ -> "filechunk-req"
        FRIENDREQ -> "friendreq"
        FRIENDACK -> "friendack"
        GWANNOUNCE -> "gwannounce"
        GWREQ -> "gwreq"
        GWRESP -> "gwresp"
        HOTSPOT -> "hotspot"
        DELIVERY_ACK -> "delivery-ack"
        else -> "unknown"
    }

    /** Обратный маппинг строка → byte code. */
    fun fromJsonType(type: String): Int = when (type) {
        "hello" -> HELLO
        "ping" -> PING
        "msg" -> MSG
        "pubmsg" -> PUBMSG
        "file" -> FILE
        "filechunk" -> FILECHUNK
        "filechunk-req" -> FILECHUNK_REQ
        "friendreq" -> FRIENDREQ
        "friendack" -> FRIENDACK
        "gwannounce" -> GWANNOUNCE
        "gwreq" -> GWREQ
        "gwresp" -> GWRESP
        "hotspot" -> HOTSPOT
        "delivery-ack" -> DELIVERY_ACK
        else -> 0
    }
}
