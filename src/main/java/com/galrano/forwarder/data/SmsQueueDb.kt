package com.galrano.forwarder.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local queue of SMS and notifications waiting for the relay. An item is "pending" until the
 * worker sends it; a refused item turns "failed" with its reason; a sent one moves to the sent
 * table, which keeps only the newest [SENT_LIMIT].
 */
class SmsQueueDb(context: Context) : SQLiteOpenHelper(context, "sms_queue.db", null, 1) {

    data class QueueItem(
        val id: Long,
        val type: String,
        val sender: String?,
        val content: String?,
        val timestamp: Long,
        val simSlot: Int?,
        val sourceApp: String?,
        val lastError: String?,
        val failedAt: Long?
    )

    data class SentItem(
        val id: Long,
        val type: String,
        val sender: String?,
        val content: String?,
        val timestamp: Long,
        val simSlot: Int?,
        val sourceApp: String?,
        val sentAt: Long
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, sender TEXT, " +
                "content TEXT, timestamp INTEGER NOT NULL, sim_slot INTEGER, source_app TEXT, " +
                "status TEXT NOT NULL, last_error TEXT, failed_at INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE sent (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, sender TEXT, " +
                "content TEXT, timestamp INTEGER NOT NULL, sim_slot INTEGER, source_app TEXT, " +
                "sent_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun enqueue(
        type: String,
        sender: String?,
        content: String?,
        timestamp: Long,
        simSlot: Int?,
        sourceApp: String?
    ): Long {
        val v = ContentValues().apply {
            put("type", type)
            put("sender", sender)
            put("content", content)
            put("timestamp", timestamp)
            put("sim_slot", simSlot)
            put("source_app", sourceApp)
            put("status", PENDING)
        }
        return writableDatabase.insert("queue", null, v)
    }

    /** Items waiting to be sent. */
    fun count(): Int = countWhere(PENDING)

    fun failedCount(): Int = countWhere(FAILED)

    /** Oldest first, the order the worker sends them in. */
    fun pendingList(): List<QueueItem> = queueWhere(PENDING, "id ASC")

    /** Newest failure first. */
    fun failedList(): List<QueueItem> = queueWhere(FAILED, "failed_at DESC, id DESC")

    fun lastFailure(): QueueItem? = queueWhere(FAILED, "failed_at DESC, id DESC", "1").firstOrNull()

    fun sentList(): List<SentItem> =
        readableDatabase.query("sent", null, null, null, null, null, "sent_at DESC, id DESC").use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        SentItem(
                            id = c.getLong(c.getColumnIndexOrThrow("id")),
                            type = c.getString(c.getColumnIndexOrThrow("type")),
                            sender = c.stringOrNull("sender"),
                            content = c.stringOrNull("content"),
                            timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp")),
                            simSlot = c.intOrNull("sim_slot"),
                            sourceApp = c.stringOrNull("source_app"),
                            sentAt = c.getLong(c.getColumnIndexOrThrow("sent_at"))
                        )
                    )
                }
            }
        }

    /** Moves the item into the sent table and trims that table to the newest [SENT_LIMIT]. */
    fun markSent(id: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL(
                "INSERT INTO sent (type, sender, content, timestamp, sim_slot, source_app, sent_at) " +
                    "SELECT type, sender, content, timestamp, sim_slot, source_app, ? FROM queue WHERE id = ?",
                arrayOf<Any>(System.currentTimeMillis(), id)
            )
            db.delete("queue", "id = ?", arrayOf(id.toString()))
            db.execSQL(
                "DELETE FROM sent WHERE id NOT IN (SELECT id FROM sent ORDER BY sent_at DESC, id DESC LIMIT ?)",
                arrayOf<Any>(SENT_LIMIT)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun markFailed(id: Long, reason: String) {
        val v = ContentValues().apply {
            put("status", FAILED)
            put("last_error", reason)
            put("failed_at", System.currentTimeMillis())
        }
        writableDatabase.update("queue", v, "id = ?", arrayOf(id.toString()))
    }

    fun retryOne(id: Long) {
        writableDatabase.update("queue", pendingValues(), "id = ? AND status = ?", arrayOf(id.toString(), FAILED))
    }

    fun retryAll() {
        writableDatabase.update("queue", pendingValues(), "status = ?", arrayOf(FAILED))
    }

    fun deleteFailed(id: Long) {
        writableDatabase.delete("queue", "id = ? AND status = ?", arrayOf(id.toString(), FAILED))
    }

    fun clearFailed() {
        writableDatabase.delete("queue", "status = ?", arrayOf(FAILED))
    }

    private fun pendingValues() = ContentValues().apply {
        put("status", PENDING)
        putNull("last_error")
        putNull("failed_at")
    }

    private fun countWhere(status: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM queue WHERE status = ?", arrayOf(status)).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }

    private fun queueWhere(status: String, orderBy: String, limit: String? = null): List<QueueItem> =
        readableDatabase.query("queue", null, "status = ?", arrayOf(status), null, null, orderBy, limit).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        QueueItem(
                            id = c.getLong(c.getColumnIndexOrThrow("id")),
                            type = c.getString(c.getColumnIndexOrThrow("type")),
                            sender = c.stringOrNull("sender"),
                            content = c.stringOrNull("content"),
                            timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp")),
                            simSlot = c.intOrNull("sim_slot"),
                            sourceApp = c.stringOrNull("source_app"),
                            lastError = c.stringOrNull("last_error"),
                            failedAt = c.longOrNull("failed_at")
                        )
                    )
                }
            }
        }

    private fun Cursor.stringOrNull(col: String): String? =
        getColumnIndexOrThrow(col).let { if (isNull(it)) null else getString(it) }

    private fun Cursor.intOrNull(col: String): Int? =
        getColumnIndexOrThrow(col).let { if (isNull(it)) null else getInt(it) }

    private fun Cursor.longOrNull(col: String): Long? =
        getColumnIndexOrThrow(col).let { if (isNull(it)) null else getLong(it) }

    private companion object {
        const val PENDING = "pending"
        const val FAILED = "failed"
        const val SENT_LIMIT = 200
    }
}
