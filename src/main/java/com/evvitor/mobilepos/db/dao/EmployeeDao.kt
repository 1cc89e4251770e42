/*
 * Looks up an employee by id, and counts employees whose pin is not the empty string.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Employee

@Dao
interface EmployeeDao : BaseDao<Employee> {
    @Query("SELECT * FROM employees WHERE id = :id")
    fun getById(id: Int): Employee?

    @Query("SELECT COUNT(*) FROM employees WHERE pin != ''")
    fun countWithPin(): Int
}
