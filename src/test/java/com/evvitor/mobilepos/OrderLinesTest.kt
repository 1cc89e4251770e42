/*
 * Checks how the order repository turns product and modifier picks into stored order lines and
 * totals. Each test inserts products and modifiers through the DAOs, marks picks on the
 * repository, and then adds or replaces lines. It reads the order back through the helpers below,
 * so every assertion sees what was written to the database. Settings written with set change how
 * modifiers are ordered and which tip, donation and tax rules apply.
 */
package com.evvitor.mobilepos

import com.evvitor.mobilepos.db.entity.Modifier
import com.evvitor.mobilepos.db.entity.Modifiergroup
import com.evvitor.mobilepos.db.entity.OrderFullData
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.Product
import com.evvitor.mobilepos.db.entity.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderLinesTest : AppTest() {
    /** Burger 1 (groups Size 2 then Sauce 1), Ketchup 11 (Sauce, printed), Large 12 (Size), Extra 13 (no group) */
    private fun shop() {
        startApp()
        // modifiergroup_ids lists Size before Sauce, and when modifiers are ordered by group,
        // grouped modifiers follow this order.
        db.productDao().insert(Product(1, "Burger", 5.0, tax_rate = 10.0, modifiergroup_ids = "2,1"))
        db.modifiergroupDao().insert(Modifiergroup(1, "Sauce", true))
        db.modifiergroupDao().insert(Modifiergroup(2, "Size", false))
        db.modifierDao().insert(Modifier(11, "Ketchup", 0.5, 1))
        db.modifierDao().insert(Modifier(12, "Large", 1.0, 2))
        db.modifierDao().insert(Modifier(13, "Extra", 0.25))
    }

    private fun set(key: String, value: String) = db.settingDao().insert(Setting(key, value))
    /**
     * Reads the current order back through getOrder, so tests see stored values, and the !! makes
     * a missing order fail the test at once.
     */
    private fun full(): OrderFullData = orders.getOrder(orders.getCurrentOrder().id)!!
    private fun lines(): List<Orderline> = full().itemList!!.map { it.item!! }
    /**
     * Sorting by row id follows insertion order, so assertions on this list check the order the
     * repository chose to write the modifiers in.
     */
    private fun mods(i: Int) = full().itemList!![i].modifierList!!.sortedBy { it.id }
    private fun totals() = full().order!!.let { listOf(it.subtotal, it.discount, it.tax, it.total) }

    @Test
    fun addProductWithModifiersInPickOrderOrByGroup() {
        shop()
        orders.markModifier(1, 11)
        orders.markModifier(1, 13, "Xtra")
        // The picks are Ketchup, then Extra renamed Xtra, then Large; the first add does not clear
        // them, so the second add carries the same three.
        orders.markModifier(1, 12)
        orders.addProductWithModifiers(1, 2.0)
        set("modifiers_order_by_modgroup", "true")
        orders.addProductWithModifiers(1)

        // By default modifiers keep pick order, and only Sauce, the printed group, fills
        // group_name; Large belongs to Size, which is not printed, so its group name stays empty.
        assertEquals(listOf("Ketchup", "Xtra", "Large"), mods(0).map { it.name })
        assertEquals(listOf("Sauce", "", ""), mods(0).map { it.group_name })
        // Ordered by group, the ungrouped Xtra comes first, then the product's groups in listed
        // order, Size before Sauce.
        assertEquals(listOf("Xtra", "Large", "Ketchup"), mods(1).map { it.name })
        assertEquals(listOf("", "", "Sauce"), mods(1).map { it.group_name })
        // One unit costs 5.0 + 0.5 + 0.25 + 1.0 = 6.75, so qty 2 gives 13.5 and the default qty 1
        // gives 6.75; tax at 10% is 1.35 and 0.675 rounded to 0.68.
        assertEquals(listOf(13.5, 6.75), lines().map { it.subtotal })
        assertEquals(listOf(1.35, 0.68), lines().map { it.tax })
        // Line values add up: 13.5 + 6.75 = 20.25, tax 1.35 + 0.68 = 2.03, total 22.28 with no
        // discount.
        assertEquals(listOf(20.25, 0.0, 2.03, 22.28), totals())
    }

    @Test
    fun replaceModifiersSwapsThemAndSetsOrKeepsQty() {
        shop()
        orders.markModifier(1, 11)
        orders.addProductWithModifiers(1)
        val id = lines()[0].id
        // Clearing the picks first means the replacement carries only Large, not Ketchup.
        orders.clearModifierData()
        orders.markModifier(1, 12)
        orders.replaceModifiers(id, 1, 3.0)

        assertEquals(listOf("Large"), mods(0).map { it.name })
        assertEquals(3.0, lines()[0].qty, 0.0)
        // (5.0 + 1.0) × 3 = 18.0, tax 1.8, total 19.8.
        assertEquals(listOf(18.0, 0.0, 1.8, 19.8), totals())

        // Large is still marked, so this pick adds Extra to it rather than replacing it.
        orders.markModifier(1, 13)
        set("modifiers_order_by_modgroup", "true")
        // A null qty keeps the line's qty of 3.
        orders.replaceModifiers(id, 1, null)
        assertEquals(listOf("Extra", "Large"), mods(0).map { it.name })
        // (5.0 + 1.0 + 0.25) × 3 = 18.75, tax 1.875 rounded to 1.88, total 20.63.
        assertEquals(listOf(18.75, 0.0, 1.88, 20.63), totals())
    }

    @Test
    fun addBundleProductPricesTheParentAndAddsChildrenAtZero() {
        shop()
        db.productDao().insert(Product(5, "Meal", 12.0))
        db.productDao().insert(Product(2, "Fries", 3.0, modifiergroup_ids = "1"))
        db.productDao().insert(Product(3, "Drink", 2.0))
        // Bundle 5 gets Fries in selection 100 at the default qty and Drink in selection 101 at
        // qty 2; the Fries in selection 100 then get Ketchup and Extra.
        orders.markBundleSelection(5, 100, 2)
        orders.markBundleSelection(5, 101, 3, 2.0)
        orders.bundleChildMarkModifier(100, 2, 11)
        orders.bundleChildMarkModifier(100, 2, 13)
        set("modifiers_order_by_modgroup", "true")
        orders.addBundleProduct(5)

        val byProduct = lines().associateBy { it.product_id }
        // Only the parent line carries the bundle price of 12.0.
        assertEquals(12.0, byProduct[5]!!.subtotal, 0.0)
        assertEquals(listOf(0.0, 0.0), listOf(byProduct[2]!!.price, byProduct[3]!!.price))
        assertEquals(listOf(5, 5), listOf(byProduct[2]!!.parent_product_id, byProduct[3]!!.parent_product_id))
        // Child lines are priced at zero, but Fries still carries its modifiers: 0.5 + 0.25 =
        // 0.75.
        assertEquals(listOf(0.75, 0.0), listOf(byProduct[2]!!.subtotal, byProduct[3]!!.subtotal))
        assertEquals(2.0, byProduct[3]!!.qty, 0.0)
        val fries = full().itemList!!.first { it.item!!.product_id == 2 }.modifierList!!.sortedBy { it.id }
        // With ordering by group set, the ungrouped Extra comes before Ketchup from Sauce.
        assertEquals(listOf("Extra", "Ketchup"), fries.map { it.name })
        // 12.0 for the parent plus 0.75 for the Fries modifiers.
        assertEquals(12.75, totals()[0], 0.0)
        // Adding the bundle clears both its selection picks and its child modifier picks.
        assertTrue(orders.getSelectionProducts(5, 100).isEmpty())
        assertNull(orders.getBundleSelectionModifiers(100, 2))
    }

    @Test
    fun tipAndDonationLinesFollowTheOrder() {
        startApp()
        db.productDao().insert(Product(1, "Soup", 4.8, tax_rate = 10.0))
        db.productDao().insert(Product(20, "Tip"))
        db.productDao().insert(Product(21, "Donation"))
        // The settings turn on an automatic 10% tip on product 20 and a donation on product 21.
        for ((k, v) in listOf("automatic_tip" to "true", "tip_product_id" to "20", "tip_percentage" to "10",
                "donation" to "true", "donation_product_id" to "21")) set(k, v)
        orders.addProductWithModifiers(1)
        orders.addProductWithModifiers(20)
        // The tip line price is 10% of the 4.8 soup.
        assertEquals(0.48, lines()[1].price, 0.0)
        orders.addProductWithModifiers(21)
        // Tax is 0.48 on the soup alone; the donation here is 0.24, which lifts 4.8 + 0.48 + 0.48
        // = 5.76 to 6.0.
        assertEquals(6.0, totals()[3], 0.0)

        orders.addProductWithModifiers(1)
        // A second soup recomputes both lines: the tip becomes 10% of 9.6 = 0.96, and the donation
        // becomes 0.48, which lifts 9.6 + 0.96 + 0.96 = 11.52 to 12.0.
        assertEquals(listOf(0.96, 0.48), lines().filter { it.product_id != 1 }.map { it.price })
        assertEquals(listOf(11.04, 0.0, 0.96, 12.0), totals())
        // The repository's in-memory current order holds the same total as the stored one.
        assertEquals(12.0, orders.getCurrentOrder().total, 0.0)
    }

    @Test
    fun reloadAndRecalcReadTheStoredLines() {
        shop()
        orders.addProductWithModifiers(1)
        val order = orders.getCurrentOrder()
        // Writing a lower line total straight to the database shows that the totals are rebuilt
        // from the stored lines.
        db.orderlineDao().update(lines()[0].copy(total = 4.0))
        orders.reloadAndRecalcTotals(order)
        // The gap between subtotal 5.0 and the stored line total 4.0 shows up as discount 1.0, and
        // tax 0.5 comes from the line, so the total is 5.0 − 1.0 + 0.5 = 4.5.
        assertEquals(listOf(5.0, 1.0, 0.5, 4.5), totals())
        assertEquals(4.5, orders.getCurrentOrder().total, 0.0)

        db.orderlineDao().update(lines()[0].copy(qty = 3.0))
        // This variant also recomputes the lines: qty 3 gives a subtotal of 15.0, and the edited
        // line total no longer leaves a discount.
        orders.reloadAndRecalcTotalsAndItems(order)
        assertEquals(15.0, lines()[0].subtotal, 0.0)
        assertEquals(listOf(15.0, 0.0, 1.5, 16.5), totals())
        assertEquals(16.5, orders.getCurrentOrder().total, 0.0)

        // With an empty line list every total becomes zero, and the current order follows.
        orders.recalcTotalsAndCurrentOrder(full().order!!, listOf())
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), totals())
        assertEquals(0.0, orders.getCurrentOrder().total, 0.0)
    }

    @Test
    fun resetEbtTaxDropsAndRestoresTheTaxOfEbtLines() {
        startApp()
        db.productDao().insert(Product(1, "Soup", 4.8, tax_rate = 10.0))
        db.productDao().insert(Product(2, "Milk", 10.0, tax_rate = 10.0, is_ebt = true))
        orders.addProductWithModifiers(1)
        orders.addProductWithModifiers(2)
        val order = orders.getCurrentOrder()
        // Without the flag, tax on the EBT Milk line is dropped while Soup keeps 0.48.
        orders.resetEbtTax(order)
        assertEquals(listOf(0.48, 0.0), lines().map { it.tax })
        // The 14.8 subtotal plus only the soup's 0.48 tax gives 15.28.
        assertEquals(listOf(14.8, 0.0, 0.48, 15.28), totals())

        // Passing true puts back Milk's 10% tax of 1.0, so the total is 14.8 + 1.48 = 16.28.
        orders.resetEbtTax(order, true)
        assertEquals(listOf(0.48, 1.0), lines().map { it.tax })
        assertEquals(16.28, orders.getCurrentOrder().total, 0.0)

        orders.updateOrderType(order.id, "taxfree")
        orders.reloadAndRecalcTotalsAndItems(order)
        // After the order is set to taxfree and reloaded, restoring the EBT tax leaves the stored
        // order type empty and both taxes in place: 0.48 + 1.0 = 1.48.
        orders.resetEbtTax(order, true)
        assertEquals("", full().order!!.order_type)
        assertEquals(listOf(0.48, 1.0), lines().map { it.tax })
        assertEquals(1.48, full().order!!.tax, 0.0)
    }
}
