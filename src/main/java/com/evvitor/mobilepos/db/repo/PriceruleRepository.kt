package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.Pricerule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class PriceruleRepository(database: PosDatabase) {
    companion object : RepositoryHolder<PriceruleRepository>(::PriceruleRepository)

    private val priceruleDao = database.priceruleDao()

    /** Rules that applyCartRules puts on a single line. */
    private val lineRuleTypes = listOf("cart_line_fixed", "cart_line_percentage", "buy_x_get_y", "cart_fixed")

    /** the rules as they are stored */
    val rulesCache: List<Pricerule>
        get() = priceruleDao.getAll()

    fun hasCartRules(): Boolean {
        return rulesCache.isNotEmpty()
    }

    /**
     * Does the line fall under the rule: its product, category or vendor is listed (or the rule
     * lists none), and the order's location, time and customer group meet the rule.
     */
    fun checkConditions(rule: Pricerule, productId: Int?, categoryId: Int?, vendorId: Int?, order: Order): Boolean {
        val anyLine = rule.product_ids.isEmpty() && rule.category_ids.isEmpty() && rule.vendor_ids.isEmpty()
        val lineListed = rule.product_ids.split(",").contains("$productId") ||
                rule.category_ids.split(",").contains("$categoryId") ||
                rule.vendor_ids.split(",").contains("$vendorId")
        val atLocation = rule.location_ids.isEmpty() || rule.location_ids.split(",").contains("${order.location_id}")
        return (anyLine || lineListed) && atLocation && checkTimeConditions(rule, order) &&
                checkCustomerCondition(rule, order.customer_group)
    }

    /**
     * The line rule (cartRule) that applies to this line, or null. A bundle child (with a parent
     * product) is priced by its bundle and takes none.
     */
    fun getMatchingRule(productId: Int?, categoryId: Int?, vendorId: Int?, parentProductId: Int?, order: Order, cartRule: Boolean, qty: Double): Pricerule? {
        if (parentProductId != null) {
            return null
        }
        return rulesCache.firstOrNull {
            lineRuleTypes.contains(it.action_type) == cartRule && abs(qty) >= it.min_cart_qty &&
                    checkConditions(it, productId, categoryId, vendorId, order)
        }
    }

    /**
     * the order's time of day (its creation, else now) lies in [time_from, time_to); a window
     * whose end comes before its start (22:00 to 02:00) runs past midnight
     */
    fun checkTimeConditions(rule: Pricerule, order: Order): Boolean {
        val time = Date(order.created_at.toLongOrNull() ?: System.currentTimeMillis())
        val timeOfDay = SimpleDateFormat("HH:mm", Locale.US).format(time)
        val afterFrom = rule.time_from.isEmpty() || timeOfDay >= rule.time_from
        val beforeTo = rule.time_to.isEmpty() || timeOfDay < rule.time_to
        return if (rule.time_to.isNotEmpty() && rule.time_to < rule.time_from) afterFrom || beforeTo else afterFrom && beforeTo
    }

    /** a rule without customer groups holds for everyone */
    fun checkCustomerCondition(rule: Pricerule, customerGroup: String?): Boolean {
        return rule.customer_groups.isEmpty() || rule.customer_groups.split(",").contains(customerGroup)
    }

    /** the whole-cart (allcart_*) rules of the location */
    fun getLocationCartRules(locationId: Int): List<Pricerule> {
        return rulesCache.filter {
            it.action_type.startsWith("allcart_") &&
                    (it.location_ids.isEmpty() || it.location_ids.split(",").contains("$locationId"))
        }
    }
}
