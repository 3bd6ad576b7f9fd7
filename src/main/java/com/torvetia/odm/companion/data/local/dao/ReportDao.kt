/*
 * Room DAO for Report rows, served by NCAReportDatabase rather than NCADatabase.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.torvetia.odm.companion.model.db.Report

@Dao
interface ReportDao {
    /**
     * With the default ABORT strategy, a key conflict throws instead of skipping. Unlike the other
     * methods here, this one is not suspend, so it blocks its caller.
     */
    @Insert
    fun addReport(report: Report): Long

    @Query("SELECT * FROM Report")
    suspend fun getAllReports(): MutableList<Report>

    @Delete
    suspend fun deleteReport(report: Report)

    @Query("DELETE FROM Report")
    suspend fun deleteAllReports()

}
