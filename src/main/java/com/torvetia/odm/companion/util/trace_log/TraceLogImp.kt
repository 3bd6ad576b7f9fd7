/*
 * Stores trace records through ReportDao and reads them back, encrypting each record's text before
 * it is saved. Each add method logs the event and returns at once, then encrypts and inserts in a
 * coroutine on the IO dispatcher, so callers never wait on the database. Reads and deletes are
 * cold flows that emit loading and then success, and they run the DAO call on IO only once
 * collected. UI, system and gateway traces share one Report type and differ in which id columns
 * they fill and where the timestamp comes from.
 */
package com.torvetia.odm.companion.util.trace_log

import android.util.Log

import com.torvetia.odm.companion.data.local.dao.ReportDao
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.Report
import nielsen.metersdk.utilities.crypto.AsymmetricCrypto

import java.io.ByteArrayOutputStream
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class TraceLogImp(private val reportDao: ReportDao) : TraceLog {

    companion object {
        private const val TAG = "TraceLog"

        /** The most that one RSA block takes with the 2048-bit key and PKCS#1 padding. */
        private const val RSA_BLOCK_BYTES = 245

        /**
         * Encrypts the data block by block, so that a text longer than one block fits; the 256-byte
         * blocks are joined in order.
         */
        private fun encryptWithRsa(mode: Int, key: String, data: ByteArray, offset: Int, length: Int): ByteArray {
            val out = ByteArrayOutputStream()
            var start = offset
            // The do-while runs its body at least once, so an empty input still makes one encrypt
            // call with a count of zero.
            do {
                // Takes a full block or whatever is left: 600 bytes from offset 0 give counts of
                // 245, 245 and 110, so three calls.
                val count = minOf(RSA_BLOCK_BYTES, offset + length - start)
                out.write(AsymmetricCrypto.encryptWithRsa(mode, key, data, start, count))
                start += count
            } while (start < offset + length)
            return out.toByteArray()
        }
    }

    override fun deleteAllTrace(): Flow<DBResult<Any>> {
        Log.i(TAG, "deleteAllTrace")
        // Nothing runs until the flow is collected, and if the delete throws, the collector sees
        // loading and then the exception, never success.
        return flow {
            emit(DBResult.loading())

            reportDao.deleteAllReports()

            emit(DBResult.success(Unit))
        }.flowOn(Dispatchers.IO)
    }

    override fun getAllTrace(): Flow<DBResult<List<Report>>> {
        Log.i(TAG, "getAllTrace")
        return flow {
            emit(DBResult.loading())

            val data = reportDao.getAllReports()

            emit(DBResult.success(data))
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Returns before the row is written; each call runs as its own coroutine on the IO pool, so
     * rows from several calls have no fixed insert order.
     */
    override fun addUITrace(screenId: Int, event: ScreenEvent, data: String) {
        Log.i(TAG, "Screen ID: $screenId, Event: ${event.name}, Data: $data")
        // The plaintext data is logged on the caller's thread. Only the stored copy is encrypted,
        // and Timestamp is taken when this coroutine runs.
        GlobalScope.launch(Dispatchers.IO) {
            // Trace data is stored encrypted with the RSA public key
            val result = encryptWithRsa(
                0,
                "-----BEGIN PUBLIC KEY-----\n    MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjL/P7VXwcwcM0el051m\n    OBF+1rSGFZcFAl3312ZPlWggN2n5hm/1Z4QO0VBDvvv++ExW79PxiKlJUzJd/bE+\n    zPlXqrjNjlElSWu314IQj+8pzxYvO83X0o4r/SuBk3mrko0Mh0XmIvcwqHcgVxaK\n    DN9VM5UFcqUcsDGBc91QPletWVD5G7XUJFk+hEEDkpp2lGfuVXlz1c7Jgv7GKzEE\n    Z6Mf61I02CAvBfbz8cnebOejF39Kv3nxPonu7qbIo0HLlrvVMtggJwo14LFWhvoL\n    AlFo++UqW8mzVzcdBYHbHIWwkbagXk6fBhnc3UmyzTf9DC0dqX+bzR1E3nP6G3ia\n    WQIDAQAB\n    -----END PUBLIC KEY-----\n    ",
                data.toByteArray(),
                0,
                data.toByteArray().size
            )
            // Only ScreenId and UIEventId are set, which marks this row as a UI trace.
            reportDao.addReport(
                Report(
                    Timestamp = Date(),
                    ScreenId = screenId,
                    UIEventId = event.ordinal,
                    EncryptedData = result
                )
            )

        }
    }

    /**
     * The stored id is event.ordinal, so reordering or inserting SystemEvent constants changes the
     * meaning of rows already saved.
     */
    override fun addSystemTrace(event: SystemEvent, data: String) {
        Log.i(TAG, "Event: ${event.name}, Data: $data")
        GlobalScope.launch(Dispatchers.IO) {

            // toByteArray uses UTF-8, so the length counts bytes: 300 two-byte characters are 600
            // bytes and take three RSA blocks.
            val result = encryptWithRsa(
                0,
                "-----BEGIN PUBLIC KEY-----\n    MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjL/P7VXwcwcM0el051m\n    OBF+1rSGFZcFAl3312ZPlWggN2n5hm/1Z4QO0VBDvvv++ExW79PxiKlJUzJd/bE+\n    zPlXqrjNjlElSWu314IQj+8pzxYvO83X0o4r/SuBk3mrko0Mh0XmIvcwqHcgVxaK\n    DN9VM5UFcqUcsDGBc91QPletWVD5G7XUJFk+hEEDkpp2lGfuVXlz1c7Jgv7GKzEE\n    Z6Mf61I02CAvBfbz8cnebOejF39Kv3nxPonu7qbIo0HLlrvVMtggJwo14LFWhvoL\n    AlFo++UqW8mzVzcdBYHbHIWwkbagXk6fBhnc3UmyzTf9DC0dqX+bzR1E3nP6G3ia\n    WQIDAQAB\n    -----END PUBLIC KEY-----\n    ",
                data.toByteArray(),
                0,
                data.toByteArray().size
            )

            reportDao.addReport(
                Report(
                    Timestamp = Date(),
                    SysEventId = event.ordinal,
                    EncryptedData = result
                )
            )

        }
    }

    /**
     * Unlike the other add methods, this one stores the caller's timestamp and a numeric event id
     * that is not an enum ordinal; level may be null and is stored as given.
     */
    override fun addGatewayTrace(timestamp: Date, event: Int, level: Int?, data: String) {
        Log.i(TAG, "Time: ${timestamp.toLocaleString()}, Gateway Event: $event, Level: $level, Data: $data")
        GlobalScope.launch(Dispatchers.IO) {
            val result = encryptWithRsa(
                0,
                "-----BEGIN PUBLIC KEY-----\n    MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjL/P7VXwcwcM0el051m\n    OBF+1rSGFZcFAl3312ZPlWggN2n5hm/1Z4QO0VBDvvv++ExW79PxiKlJUzJd/bE+\n    zPlXqrjNjlElSWu314IQj+8pzxYvO83X0o4r/SuBk3mrko0Mh0XmIvcwqHcgVxaK\n    DN9VM5UFcqUcsDGBc91QPletWVD5G7XUJFk+hEEDkpp2lGfuVXlz1c7Jgv7GKzEE\n    Z6Mf61I02CAvBfbz8cnebOejF39Kv3nxPonu7qbIo0HLlrvVMtggJwo14LFWhvoL\n    AlFo++UqW8mzVzcdBYHbHIWwkbagXk6fBhnc3UmyzTf9DC0dqX+bzR1E3nP6G3ia\n    WQIDAQAB\n    -----END PUBLIC KEY-----\n    ",
                data.toByteArray(),
                0,
                data.toByteArray().size
            )
            // Of the id columns, only GWEventId and GWLevel are set, which marks a gateway row.
            reportDao.addReport(
                Report(
                    Timestamp = timestamp,
                    GWEventId = event,
                    GWLevel = level,
                    EncryptedData = result
                )
            )
        }
    }
}
