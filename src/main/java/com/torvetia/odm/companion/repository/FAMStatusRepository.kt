package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.FAMStatus

/**
 * FAMStatus repository DB interface
 */
interface FAMStatusRepository {

    /**
     * Will add the [FAMStatus] information to the database
     * @param fam - FAMStatus
     */
    fun addFAMStatus(fam: FAMStatus): DBResult<Long>

    /** Will delete the FAMStatus information from the database
     * @param id Long, primary key of the FAMStatus
     */
    fun deleteFAMStatus(id: Long): DBResult<Int>

    /**
     * Will read the FAMStatus information from the database
     */
    fun readFAMStatus(): DBResult<FAMStatus>

    /**
     * Will read the FAMStatus information from the database
     */
    fun readFAMStatus(id: Long): DBResult<FAMStatus>
}
