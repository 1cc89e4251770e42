/*
 * Serves as the base for Robolectric tests that launch MainActivity and then reach the database
 * and order repository through their singletons. startApp runs the activity through its lifecycle
 * and then drains the main looper, so work posted during start-up has run before a test checks
 * anything. resetSingletons then drops every repository instance and closes the database.
 */
package com.evvitor.mobilepos

import android.os.Looper
import com.evvitor.mobilepos.db.PosDatabase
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
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as a person does; Robolectric keeps the singletons from test to test, so they go after each. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    /**
     * Throws if the database has not been opened yet, so tests read it only after startApp or an
     * explicit getInstance.
     */
    val db: PosDatabase get() = PosDatabase.instance!!
    val orders: OrderRepository get() = OrderRepository.getExisting()

    fun startApp(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() {
        // Runs the tasks queued so far on the main looper, for work the activity posts rather than
        // runs at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun resetSingletons() {
        for (repository in listOf(SettingRepository, DeviceRepository, EmployeeRepository, LocationRepository,
            ShiftRepository, ProductRepository, ModifierRepository, ModifiergroupRepository, OrderlineRepository,
            OrderlineModifierRepository, OrderattributeRepository, PaymentMethodRepository, PriceruleRepository)) {
            repository.instance = null
        }
        OrderRepository.instance = null
        // The database is closed before its reference is cleared, so the next test does not start
        // with this connection still open.
        PosDatabase.instance?.close()
        PosDatabase.instance = null
    }
}
