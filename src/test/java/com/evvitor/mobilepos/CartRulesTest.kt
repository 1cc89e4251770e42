/*
 * Runs the pricing rules end to end through the order repository. Rules and products are inserted
 * straight into the database, lines are added, and the per-line discounts, prices, line totals and
 * order totals are checked. Line rules come through PriceruleRepository.getMatchingRule, and
 * whole-cart allcart_* rules come through getLocationCartRules. Coupons ride on a line that
 * carries the rule's id. Most tests then change a quantity, the customer, the group or the time to
 * show that a discount is taken back once its conditions fail.
 */
package com.evvitor.mobilepos

import com.evvitor.mobilepos.db.entity.Location
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderFullData
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.PaymentMethod
import com.evvitor.mobilepos.db.entity.Pricerule
import com.evvitor.mobilepos.db.entity.Product
import com.evvitor.mobilepos.db.entity.Setting
import com.evvitor.mobilepos.db.repo.LocationRepository
import com.evvitor.mobilepos.db.repo.OrderlineRepository
import com.evvitor.mobilepos.db.repo.PriceruleRepository
import com.evvitor.mobilepos.db.repo.ProductRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class CartRulesTest : AppTest() {
    /** A 10.00 (cat 1), B 4.00 (cat 2), C 25.00 (cat 7), D 6.00 (cat 2); current location 1 */
    private fun shop() {
        startApp()
        db.productDao().insert(Product(1, "A", 10.0, 1))
        db.productDao().insert(Product(2, "B", 4.0, 2))
        db.productDao().insert(Product(3, "C", 25.0, 7))
        db.productDao().insert(Product(4, "D", 6.0, 2))
        db.locationDao().insert(Location(1, "Main"))
        // The setter keeps only the location id in the settings, and the getter reloads the row
        // from the DAO, so the row is inserted first.
        LocationRepository.getExisting().currentLocation = Location(1, "Main")
    }

    private fun rule(rule: Pricerule) = db.priceruleDao().insert(rule)
    private fun add(productId: Int, qty: Double = 1.0) = orders.addProductWithModifiers(productId, qty)
    private fun full(): OrderFullData = orders.getOrder(orders.getCurrentOrder().id)!!
    private fun lines(): List<Orderline> = full().itemList!!.map { it.item!! }
    private fun discounts() = lines().map { it.cartrule_discount }
    /**
     * Changes a line's quantity through replaceModifiers, after which the tests expect the rules
     * to be applied again.
     */
    private fun setQty(line: Int, qty: Double) = lines()[line].let { orders.replaceModifiers(it.id, it.product_id!!, qty) }
    /**
     * Saves the edited order and recalculates, so rules that read the customer, group or creation
     * time see the change.
     */
    private fun editOrder(edit: Order.() -> Unit) {
        orders.update(full().order!!.apply(edit))
        orders.recalcCurrentTotals()
    }
    /**
     * Gives hour:30 today as epoch milliseconds in text, the form checkTimeConditions parses from
     * created_at.
     */
    private fun at(hour: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 30) }.timeInMillis.toString()

    /** a line named "COUPON ..." of product B carrying the coupon's rule */
    private fun coupon(ruleId: Int, price: Double?, customerId: Int? = null) {
        val repo = OrderlineRepository.getExisting()
        val order = orders.getCurrentOrder()
        val id = repo.addOrderItem(ProductRepository.getExisting().getById(2)!!, order, 1.0, price, "COUPON SAVE", customerId)
        val line = repo.getById(id.toInt())[0].item!!
        // The rule id is set on the line before calcItem prices it, which ties the coupon line to
        // its rule.
        line.cartrule_id = ruleId
        repo.calcItem(order, line, listOf())
        orders.recalcCurrentTotals()
    }

    @Test
    fun recalcWithoutRulesNeedsNoLocation() {
        startApp()
        db.productDao().insert(Product(1, "A", 10.0))
        add(1, 2.0)
        // Neither a location nor any rule exists here; two of A at 10.00 total 20.00.
        assertEquals(20.0, full().order!!.total, 0.0)
    }

    @Test
    fun percentageCouponOnlyForItsCustomerAndOverridesLineRules() {
        shop()
        rule(Pricerule(1, "cart_line_fixed", 1.0))
        rule(Pricerule(5, "coupon_by_percentage", 15.0, product_ids = "1"))
        add(1, 2.0)
        editOrder { customer_id = 99 }
        coupon(5, 0.0, customerId = 99)
        // Fifteen percent of the 20.00 line is 3.00, taken in place of the 1.00 line rule; the
        // coupon line is priced 0.00, so the total is 17.00.
        assertEquals(listOf(3.0, 0.0), discounts())
        assertEquals(5, lines()[0].cartrule_id)
        assertEquals(17.0, full().order!!.total, 0.0)

        // With another customer the coupon no longer applies, so the 1.00 line rule comes back and
        // the total is 19.00.
        editOrder { customer_id = 7 }
        assertEquals(listOf(1.0, 0.0), discounts())
        assertEquals(19.0, full().order!!.total, 0.0)
    }

    @Test
    fun fixedCouponIsSplitCappedAndSpread() {
        shop()
        rule(Pricerule(5, "coupon_by_fixed", 30.0))
        add(1, 2.0)
        add(1, 2.0)
        coupon(5, null)
        // The numbers follow an even split of 30.00, 10.00 a line. The 4.00 coupon line caps at
        // 4.00, and its spare 6.00 goes 3.00 to each A line, giving 13, 13 and 4, and a total of
        // 44 − 30 = 14.
        assertEquals(listOf(13.0, 13.0, 4.0), discounts())
        assertEquals(listOf(7.0, 7.0, 0.0), lines().map { it.total })
        assertEquals(14.0, full().order!!.total, 0.0)

        // A second recalc leaves the split as it was, so the coupon is not taken twice.
        orders.recalcCurrentTotals()
        assertEquals(listOf(13.0, 13.0, 4.0), discounts())
    }

    @Test
    fun lineRulesAndDroppingOne() {
        shop()
        rule(Pricerule(1, "cart_line_fixed", 1.5, product_ids = "1"))
        rule(Pricerule(2, "cart_line_percentage", 10.0, product_ids = "3"))
        rule(Pricerule(3, "buy_x_get_y", 1.0, min_cart_qty = 2.0, product_ids = "2"))
        add(1, 2.0)
        add(3)
        add(2, 3.0)
        add(2, 6.0)
        // A takes the flat 1.50 once per line, and C takes 10 percent of 25.00. B, with a minimum
        // of 2 and one free, gets one free unit per three: three units free 4.00 and six units
        // free 8.00.
        assertEquals(listOf(1.5, 2.5, 4.0, 8.0), discounts())

        setQty(2, 1.0)
        // One B is under min_cart_qty 2, so that line loses the rule; 18.5 + 22.5 + 4 + 16 = 61.
        assertEquals(listOf(1.5, 2.5, 0.0, 8.0), discounts())
        assertEquals(listOf(18.5, 22.5, 4.0, 16.0), lines().map { it.total })
        assertEquals(61.0, full().order!!.total, 0.0)

        rule(Pricerule(4, "buy_x_get_y", 2.0, min_cart_qty = 1.0, product_ids = "4"))
        add(4, 3.0)
        add(1, -1.0)
        // Buying one and getting two on three D at 6.00 frees two, which is 12.00. The returned A
        // (qty −1) still qualifies, since getMatchingRule compares the quantity's absolute value,
        // and its flat discount turns negative: −10 + 1.5 = −8.5.
        assertEquals(listOf(12.0, -1.5), discounts().takeLast(2))
        assertEquals(listOf(6.0, -8.5), lines().takeLast(2).map { it.total })
    }

    @Test
    fun cartFixedIsSplitCappedAndSpread() {
        shop()
        rule(Pricerule(1, "cart_fixed", 10.0))
        add(1, 2.0)
        add(2)
        // Split evenly, 10.00 is 5.00 a line. B caps at its 4.00 and the spare 1.00 moves to A, so
        // the total is 24 − 10 = 14.
        assertEquals(listOf(6.0, 4.0), discounts())
        assertEquals(14.0, full().order!!.total, 0.0)
        orders.recalcCurrentTotals()
        assertEquals(listOf(6.0, 4.0), discounts())
    }

    @Test
    fun subtotalRulesApplyAndAreTakenBack() {
        shop()
        rule(Pricerule(1, "allcart_buy_subtotal_set_price", 5.0, min_cart_qty = 40.0, product_ids = "1", location_ids = "1", customer_groups = "vip"))
        rule(Pricerule(2, "allcart_buy_subtotal_get_fixed", 3.0, min_cart_qty = 40.0, product_ids = "2", location_ids = "1"))
        // This rule is bound to location 2 and takes no part while the shop's location is 1.
        rule(Pricerule(3, "allcart_buy_subtotal_get_fixed", 50.0, product2_ids = "-1", location_ids = "2"))
        editOrder { customer_group = "vip" }
        add(1)
        add(2)
        add(3, 2.0)
        assertEquals(listOf(5.0, 4.0, 25.0), lines().map { it.price })
        assertEquals(listOf(0.0, 3.0, 0.0), discounts())
        // The 64.00 subtotal clears the 40 held in min_cart_qty. A is set to 5.00 and B takes 3.00
        // off, so the total is 5 + 1 + 50 = 56.
        assertEquals(56.0, full().order!!.total, 0.0)

        setQty(2, 1.0)
        assertEquals(listOf(10.0, 4.0, 25.0), lines().map { it.price })
        assertEquals(listOf(null, null, null), lines().map { it.cartrule_id })
        // One C brings the subtotal to 39.00, under 40, so A's price and every rule id are taken
        // back.
        assertEquals(39.0, full().order!!.total, 0.0)

        setQty(2, 2.0)
        assertEquals(5.0, lines()[0].price, 0.0)
        editOrder { customer_group = "retail" }
        // A retail customer fails the vip group, so A returns to 10.00.
        assertEquals(10.0, lines()[0].price, 0.0)
    }

    @Test
    fun setPriceByQtyBumpsForCardsExceptExcludedCategories() {
        shop()
        db.paymentMethodDao().insert(PaymentMethod(1, "cc", """{"price_bump_percentage":"3.5","price_bump_exclude":"7"}"""))
        rule(Pricerule(1, "allcart_buy_x_set_price", 8.0, min_cart_qty = 2.0, max_cart_allowed = 3.0,
            product_ids = "1", category_ids = "7", location_ids = "1", customer_groups = "vip"))
        editOrder { customer_group = "vip" }
        add(1)
        add(3)
        // Two qualifying units meet min_cart_qty 2, so both lines are set to 8.00. A gets the 3.5
        // percent card bump, 8 × 1.035 = 8.28, while C, in excluded category 7, stays at 8.00. A's
        // pricerule_discount is 10 − 8.28 = 1.72.
        assertEquals(listOf(8.28, 8.0), lines().map { it.price })
        assertEquals(1.72, lines()[0].pricerule_discount, 1e-9)
        assertEquals(16.28, full().order!!.total, 0.0)

        setQty(0, 3.0)
        // Four units pass max_cart_allowed 3, so the set prices are taken back: 3 × 10 + 25 = 55.
        assertEquals(listOf(10.0, 25.0), lines().map { it.price })
        assertEquals(0.0, lines()[0].pricerule_discount, 0.0)
        assertEquals(55.0, full().order!!.total, 0.0)

        setQty(0, 1.0)
        assertEquals(listOf(8.28, 8.0), lines().map { it.price })
        editOrder { customer_group = "retail" }
        assertEquals(listOf(10.0, 25.0), lines().map { it.price })
    }

    @Test
    fun qtyRulesCheapestAndFixedApplyAndAreTakenBack() {
        shop()
        rule(Pricerule(1, "allcart_buy_x_get_percentage_cheapest", 50.0, min_cart_qty = 2.0, max_cart_allowed = 10.0,
            category_ids = "2", location_ids = "1"))
        rule(Pricerule(2, "allcart_buy_x_get_fixed", 3.0, min_cart_qty = 2.0, max_cart_allowed = 2.0,
            product_ids = "1,3", location_ids = "1"))
        add(4, 4.0)
        add(2, 3.0)
        add(1)
        add(3)
        // The category-2 discount lands on B, the cheaper of B and D. The 3.00 fixed amount is
        // shared 1.50 each by A and C, so the total is 71 − 4 − 3 = 64.
        assertEquals(listOf(0.0, 4.0, 1.5, 1.5), discounts())
        assertEquals(64.0, full().order!!.total, 0.0)

        setQty(0, 9.0)
        setQty(2, 2.0)
        // Twelve category-2 units pass the maximum of 10, and three units of A and C pass the
        // maximum of 2, so both rules are taken back.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), discounts())
        assertEquals(listOf(54.0, 12.0, 20.0, 25.0), lines().map { it.total })
    }

    @Test
    fun timeAndCustomerGroupConditions() {
        shop()
        rule(Pricerule(1, "cart_line_percentage", 10.0, product_ids = "4", customer_groups = "vip", time_from = "09:00", time_to = "11:00"))
        rule(Pricerule(2, "allcart_percentage", 25.0, product_ids = "1", product2_ids = "2", location_ids = "1", customer_groups = "vip"))
        rule(Pricerule(3, "allcart_fixed", 2.0, product_ids = "3", location_ids = "1", time_from = "09:00", time_to = "11:00"))
        editOrder { customer_group = "vip"; created_at = at(10) }
        add(1, 2.0)
        add(2)
        add(3, 3.0)
        add(4)
        // At 10:30 for a vip, D takes 10 percent of 6.00, which is 0.60, and C takes 2.00 for each
        // of its three units, 6.00. A and B take their share of the 25 percent rule.
        assertEquals(listOf(2.5, 1.0, 6.0, 0.6), discounts())

        editOrder { created_at = at(12) }
        // At 12:30 both 09:00–11:00 rules fail, leaving only the vip percentage rule.
        assertEquals(listOf(2.5, 1.0, 0.0, 0.0), discounts())
        editOrder { customer_group = "retail"; created_at = at(10) }
        assertEquals(listOf(0.0, 0.0, 6.0, 0.0), discounts())
        // A retail order at 10:30 keeps only C's rule, which names no customer group, so C's line
        // is 75 − 6 = 69.
        assertEquals(listOf(20.0, 4.0, 69.0, 6.0), lines().map { it.total })

        val lateNight = Pricerule(time_from = "22:00", time_to = "02:00")
        // Because 02:00 sorts before 22:00, the window wraps past midnight: 23:30 and 01:30 fall
        // inside it, and 12:30 does not.
        assertEquals(listOf(true, true, false), listOf(23, 1, 12).map {
            PriceruleRepository.getExisting().checkTimeConditions(lateNight, Order(created_at = at(it)))
        })

        val stale = full().order!!
        orders.update(full().order!!.apply { customer_group = "vip" })
        orders.reloadAndRecalcTotalsAndItems(stale, true)
        // The order passed in still says retail, yet the vip discounts return, so the stored order
        // is what gets recalculated.
        assertEquals(listOf(2.5, 1.0, 6.0, 0.6), discounts())
    }

    @Test
    fun tipAndDonationLinesTakeNoDiscount() {
        shop()
        db.productDao().insert(Product(20, "Tip"))
        db.productDao().insert(Product(21, "Donation"))
        for ((k, v) in listOf("automatic_tip" to "true", "tip_product_id" to "20", "tip_percentage" to "10",
                "donation" to "true", "donation_product_id" to "21")) db.settingDao().insert(Setting(k, v))
        // The 10 percent rule names no products, so it matches every line, including tip and
        // donation, before calcItem zeroes their discount.
        rule(Pricerule(1, "cart_line_percentage", 10.0))
        add(1)
        add(20)
        add(21)
        // A is 10.00 less 10 percent, 9.00. The tip is 10 percent of that, 0.90, and the donation
        // rounds 9.90 up to 10.00 by adding 0.10.
        assertEquals(listOf(9.0, 0.9, 0.1), lines().map { it.total })
        assertEquals(10.0, full().order!!.total, 0.0)
    }
}
