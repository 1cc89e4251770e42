/*
 * Room database for the point-of-sale data, kept as one process-wide instance. It maps sixteen
 * entity classes to tables and exposes fourteen DAO getters that Room implements. Payment rows
 * have no DAO here and are read through the relations of OrderAndPayments and OrderFullData.
 * getInstance builds the database on the first call and hands back the same object afterwards.
 */
package com.evvitor.mobilepos.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evvitor.mobilepos.db.dao.DeviceDao
import com.evvitor.mobilepos.db.dao.EmployeeDao
import com.evvitor.mobilepos.db.dao.LocationDao
import com.evvitor.mobilepos.db.dao.ModifierDao
import com.evvitor.mobilepos.db.dao.ModifiergroupDao
import com.evvitor.mobilepos.db.dao.OrderDao
import com.evvitor.mobilepos.db.dao.OrderattributeDao
import com.evvitor.mobilepos.db.dao.OrderlineDao
import com.evvitor.mobilepos.db.dao.OrderlineModifierDao
import com.evvitor.mobilepos.db.dao.PaymentMethodDao
import com.evvitor.mobilepos.db.dao.PriceruleDao
import com.evvitor.mobilepos.db.dao.ProductDao
import com.evvitor.mobilepos.db.dao.SettingDao
import com.evvitor.mobilepos.db.dao.ShiftDao
import com.evvitor.mobilepos.db.entity.Customer
import com.evvitor.mobilepos.db.entity.Device
import com.evvitor.mobilepos.db.entity.Employee
import com.evvitor.mobilepos.db.entity.Location
import com.evvitor.mobilepos.db.entity.Modifier
import com.evvitor.mobilepos.db.entity.Modifiergroup
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.Orderattribute
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.OrderlineModifier
import com.evvitor.mobilepos.db.entity.Payment
import com.evvitor.mobilepos.db.entity.PaymentMethod
import com.evvitor.mobilepos.db.entity.Pricerule
import com.evvitor.mobilepos.db.entity.Product
import com.evvitor.mobilepos.db.entity.Setting
import com.evvitor.mobilepos.db.entity.Shift

/**
 * exportSchema = false writes no schema file at build time. Changing any listed entity changes the
 * schema. Room then refuses to open an existing mobilepos.db until version is raised along with a
 * migration, since the builder below sets no destructive fallback.
 */
@Database(
    entities = [Order::class, Orderline::class, OrderlineModifier::class, Payment::class, Product::class,
        Modifier::class, Modifiergroup::class, Setting::class, Device::class, Employee::class, Location::class,
        Shift::class, Orderattribute::class, PaymentMethod::class, Customer::class, Pricerule::class],
    version = 1,
    exportSchema = false
)
abstract class PosDatabase : RoomDatabase() {
    abstract fun orderDao(): OrderDao
    abstract fun orderlineDao(): OrderlineDao
    abstract fun orderlineModifierDao(): OrderlineModifierDao
    abstract fun productDao(): ProductDao
    abstract fun modifierDao(): ModifierDao
    abstract fun modifiergroupDao(): ModifiergroupDao
    abstract fun settingDao(): SettingDao
    abstract fun deviceDao(): DeviceDao
    abstract fun employeeDao(): EmployeeDao
    abstract fun locationDao(): LocationDao
    abstract fun shiftDao(): ShiftDao
    abstract fun orderattributeDao(): OrderattributeDao
    abstract fun paymentMethodDao(): PaymentMethodDao
    abstract fun priceruleDao(): PriceruleDao

    companion object {
        /**
         * Null until the first getInstance; internal, so code elsewhere in the module can read or
         * replace it.
         */
        internal var instance: PosDatabase? = null

        /** The app's database file; queries run on the calling thread. */
        fun getInstance(dbCallbackContext: Context): PosDatabase? {
            // Only the first call builds; later calls ignore their context argument.
            if (instance == null) {
                // Without allowMainThreadQueries, Room throws IllegalStateException when a
                // non-LiveData DAO method runs on the main thread.
                instance = Room.databaseBuilder(dbCallbackContext, PosDatabase::class.java, "mobilepos.db")
                    .allowMainThreadQueries()
                    .build()
            }
            return instance
        }
    }
}
