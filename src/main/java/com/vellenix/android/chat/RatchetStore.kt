/*
 * Keeps one RatchetSession per peer id in an in-memory map and saves each session's exported state
 * through SessionDao as JSON. A session is created and saved on the first lookup for a peer, as
 * initiator or responder. Callers must call persist again after a session changes so storage keeps
 * up. Writes, deletes and load run as IO coroutines one at a time, in call order, and their errors
 * are discarded. The map is guarded by its own lock, as load fills it from the IO thread.
 */
package com.vellenix.android.chat

import com.vellenix.android.core.crypto.DhKeyPair
import com.vellenix.android.core.crypto.RatchetSession
import com.vellenix.android.core.crypto.RatchetState
import com.vellenix.android.data.db.SessionDao
import com.vellenix.android.data.db.SessionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds one DR session per peer, persisted through [SessionDao] and restored by [load] so sessions
 * survive process death. Serialization uses JSONObject.
 */
internal class RatchetStore(private val sessionDao: SessionDao) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later writes, and a
     * parallelism of one keeps a later state from being overwritten by an earlier write.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val sessions = HashMap<String, RatchetSession>()

    /**
     * An existing session for peerId is returned as is, and the keys passed in are ignored.
     */
    fun getOrCreateInitiator(peerId: String, peerPub: ByteArray, myStatic: DhKeyPair): RatchetSession =
        synchronized(sessions) {
            sessions.getOrPut(peerId) {
                RatchetSession().apply { initiate(myStatic, peerPub); persist(peerId, this) }
            }
        }

    fun getOrCreateResponder(peerId: String, srcPub: ByteArray, ephPub: ByteArray, myStatic: DhKeyPair): RatchetSession =
        synchronized(sessions) {
            sessions.getOrPut(peerId) {
                RatchetSession().apply { respond(myStatic, srcPub, ephPub); persist(peerId, this) }
            }
        }

    /** Persist the current state for [peerId]; storage errors are ignored. */
    fun persist(peerId: String, session: RatchetSession) {
        // The JSON is built now on the caller's thread, so the launched write stores the state as
        // it is at this call.
        val json = ratchetStateToJson(session.exportState())
        scope.launch { runCatching { sessionDao.upsert(SessionEntity(peerId, json, System.currentTimeMillis())) } }
    }

    /** Drop the peer's session from memory and storage. */
    fun clear(peerId: String) {
        synchronized(sessions) { sessions.remove(peerId) }
        scope.launch { runCatching { sessionDao.delete(peerId) } }
    }

    /**
     * Empties only the map, so stored rows remain and a later load restores them.
     */
    fun clearAll() {
        synchronized(sessions) { sessions.clear() }
    }

    /** Restore every persisted session into memory, then report the session count. */
    fun load(onLoaded: (Int) -> Unit = {}) {
        scope.launch {
            // A failed query skips the whole restore, and each row whose JSON fails to parse is
            // skipped on its own.
            runCatching { sessionDao.all() }.getOrNull()?.forEach { row ->
                ratchetStateFromJson(row.stateJson)?.let {
                    // A session already held for that peer is newer than its stored row and stays.
                    synchronized(sessions) { sessions.putIfAbsent(row.peerId, RatchetSession.fromState(it)) }
                }
            }
            // Runs on the IO dispatcher and counts every held session, including ones present
            // before load.
            onLoaded(synchronized(sessions) { sessions.size })
        }
    }

    private fun ratchetStateToJson(s: RatchetState): String {
        val skipped = org.json.JSONObject().apply {
            for ((k, v) in s.skipped) put(k, v)
        }
        return org.json.JSONObject().apply {
            put("dhsPriv", s.dhsPriv); put("dhsPub", s.dhsPub)
            // Null fields are left out rather than stored as JSON null, and the has() checks below
            // read them back as null.
            s.dhr?.let { put("dhr", it) }; s.rk?.let { put("rk", it) }
            s.cks?.let { put("cks", it) }; s.ckr?.let { put("ckr", it) }
            put("ns", s.ns); put("nr", s.nr); put("pn", s.pn)
            put("skipped", skipped)
        }.toString()
    }

    /**
     * Malformed JSON or a missing dhsPriv or dhsPub throws and yields null. Missing counters read
     * as 0, and a missing skipped object reads as empty.
     */
    private fun ratchetStateFromJson(json: String): RatchetState? = try {
        val o = org.json.JSONObject(json)
        val sk = o.optJSONObject("skipped") ?: org.json.JSONObject()
        val skipped = HashMap<String, String>()
        val keys = sk.keys(); while (keys.hasNext()) { val k = keys.next(); skipped[k] = sk.optString(k) }
        RatchetState(
            dhsPriv = o.getString("dhsPriv"), dhsPub = o.getString("dhsPub"),
            dhr = if (o.has("dhr")) o.getString("dhr") else null,
            rk = if (o.has("rk")) o.getString("rk") else null,
            cks = if (o.has("cks")) o.getString("cks") else null,
            ckr = if (o.has("ckr")) o.getString("ckr") else null,
            ns = o.optInt("ns"), nr = o.optInt("nr"), pn = o.optInt("pn"), skipped = skipped
        )
    } catch (_: Exception) { null }
}
