/*
 * Entry screen of the app. onCreate sets the layout, then calls getInstance with this activity on
 * each repository in a fixed list. It then has the order repository set up its default screen and
 * observe the current order, and last passes the employee logout button to checkEmployeesPins.
 * bindEmployeeLogoutAction reads mEmployeesHavePins at the moment it runs to show or hide that
 * button.
 */
package com.evvitor.mobilepos

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import com.evvitor.mobilepos.db.repo.DeviceRepository
import com.evvitor.mobilepos.db.repo.EmployeeRepository
import com.evvitor.mobilepos.db.repo.LocationRepository
import com.evvitor.mobilepos.db.repo.ModifierRepository
import com.evvitor.mobilepos.db.repo.ModifiergroupRepository
import com.evvitor.mobilepos.db.repo.OrderRepository
import com.evvitor.mobilepos.db.repo.OrderattributeRepository
import com.evvitor.mobilepos.db.repo.OrderlineModifierRepository
import com.evvitor.mobilepos.db.repo.OrderlineRepository
import com.evvitor.mobilepos.db.repo.PaymentMethodRepository
import com.evvitor.mobilepos.db.repo.PriceruleRepository
import com.evvitor.mobilepos.db.repo.ProductRepository
import com.evvitor.mobilepos.db.repo.SettingRepository
import com.evvitor.mobilepos.db.repo.ShiftRepository

class MainActivity : Activity() {
    /**
     * Starts false, so until something sets it, bindEmployeeLogoutAction hides the logout button.
     */
    var mEmployeesHavePins = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        for (repository in listOf(SettingRepository, DeviceRepository, EmployeeRepository, LocationRepository,
            ShiftRepository, ProductRepository, ModifierRepository, ModifiergroupRepository, OrderlineRepository,
            OrderlineModifierRepository, OrderattributeRepository, PaymentMethodRepository, PriceruleRepository)) {
            // The returned instances are dropped; only the calls themselves matter, made in list
            // order.
            repository.getInstance(this)
        }
        // Throws NullPointerException and ends onCreate if getInstance returns null.
        val orderRepository = OrderRepository.getInstance(this)!!
        orderRepository.ensureDefaultScreen()
        orderRepository.observeCurrentOrder()

        // Runs after setContentView, since findViewById finds nothing before the layout is set.
        checkEmployeesPins(findViewById(R.id.employee_logout))
    }

    /** The button shows only when employees have PINs; a click logs the current employee out. */
    fun bindEmployeeLogoutAction(employeeLogout: ImageButton) {
        employeeLogout.visibility = if (mEmployeesHavePins) View.VISIBLE else View.GONE
        employeeLogout.setOnClickListener {
            EmployeeRepository.getExisting().currentEmployee = null
        }
    }
}
