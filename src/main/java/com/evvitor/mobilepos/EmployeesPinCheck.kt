/*
 * Records whether employee PINs require the lock screen, then binds the logout button's action on
 * the main thread.
 */
package com.evvitor.mobilepos

import android.widget.ImageButton
import com.evvitor.mobilepos.db.repo.EmployeeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun MainActivity.checkEmployeesPins(employeeLogout: ImageButton) {
    mEmployeesHavePins = EmployeeRepository.getExisting().shouldUseLockScreen()

    // Binding touches the button view, so it is sent to the main dispatcher.
    GlobalScope.launch(Dispatchers.Main) { bindEmployeeLogoutAction(employeeLogout) }
}
