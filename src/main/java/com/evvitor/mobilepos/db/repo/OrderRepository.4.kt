package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.cart.Totals
import com.evvitor.mobilepos.cart.Utils
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers
import com.evvitor.mobilepos.db.entity.PaymentMethod
import com.evvitor.mobilepos.db.entity.Pricerule

class OrderRepository() : EntityRepositoryInterface<Order> {

    /**
     * Sets the cart rule discount or price on each line of the order and saves every changed line.
     * When a valid coupon line is present, only the coupon rule is applied. Otherwise, line rules
     * are applied first and then the current location's whole-cart rules.
     */
    fun applyCartRules(order: Order, itemList: List<OrderlineAndModifiers> ) {
        var rules = PriceruleRepository.getExisting()
        // Each line is recalculated with the Totals instance before it is saved, so the stored
        // totals always include the new discount or price.
        var totals = Totals()

        // Zero means no coupon was found. A coupon line with a null cartrule_id also leaves it at
        // zero.
        var couponRuleID = 0

        var fixedDiscRemain  = 0.0
        // Starts at the number of lines in the cart and goes down by one for each line capped at
        // its total. The pool held in fixedDiscRemain is later divided by this count.
        var fixedDiscItems = itemList.count()

        // Check for coupon first
        itemList.forEach {
            // Coupons are order lines whose name starts with "COUPON " (case-sensitive, with the
            // trailing space). If several lines match, the last one wins.
            if(it.item!!.name?.startsWith("COUPON ") == true) {
                // A coupon line's parent_product_id ties it to one customer; null means any
                // customer may use it.
                if (it.item!!.parent_product_id == null || it.item!!.parent_product_id == order.customer_id)
                    couponRuleID = it.item!!.cartrule_id ?: 0
            }
        }
        // If there is a coupon, then all the rules are cancelled.
        if(couponRuleID > 0) {
            // Throws if the coupon's rule id is not in the rule cache.
            var couponRule = rules.rulesCache.firstOrNull { it.id == couponRuleID }!!
            itemList.forEach { row ->
                var product_id = row.item!!.product_id
                var category_id = row.item!!.category_id
                // Lines that fail the coupon's conditions are skipped and keep whatever cart rule
                // fields they already had.
                if (!rules.checkConditions(couponRule,product_id,category_id,row.item!!.vendor_id,order)) {
                    return@forEach
                }
                if(couponRule.action_type == "coupon_by_percentage") {
                    // Percentage of the line subtotal, rounded. A subtotal of 20.00 with amount 15
                    // gives 3.00.
                    row.item!!.cartrule_discount = Utils().roundMoney( row.item!!.subtotal * (couponRule.amount / 100) )
                    row.item!!.cartrule_id = couponRule.id
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
                if(couponRule.action_type == "coupon_by_fixed") {
                    // The coupon amount is split over every line in the cart, including lines that
                    // failed the conditions above. For example, 10.00 over 3 lines is 3.3333 each.
                    // The unrounded value is stored and the gap to 3.33 (-0.0033) goes into
                    // discount_rounding_diff.
                    row.item!!.cartrule_discount = couponRule.amount / itemList.size
                    var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                    row.item!!.discount_rounding_diff = roundedDisc - row.item!!.cartrule_discount
                    row.item!!.cartrule_id = couponRule.id
                    // Cap the discount at the line total; the excess is spread over the other lines below.
                    if(row.item!!.cartrule_discount > row.item!!.total) {
                        // Each capped line adds its excess to the pool and drops out of the count
                        // that the pool is later divided by.
                        fixedDiscRemain += (row.item!!.cartrule_discount - row.item!!.total)
                        row.item!!.cartrule_discount = row.item!!.total
                        // A capped discount equals the line total exactly, so there is no rounding
                        // gap to record.
                        row.item!!.discount_rounding_diff =  0.0
                        fixedDiscItems--
                    }
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
            }
            var remainingDiscPerItem = 0.0

            if(fixedDiscRemain > 0.0) {
                itemList.forEach { row ->
                    // Make sure the total is not already 0 then skip
                    if(row.item!!.total < 0.01)
                        return@forEach
                    // For example, 30.00 over 3 lines where one line totals 4.00: that line is
                    // capped at 4.00 and leaves 6.00 to spread, so each of the other two lines
                    // gets a further 3.00.
                    remainingDiscPerItem = fixedDiscRemain / fixedDiscItems
                    row.item!!.cartrule_discount += remainingDiscPerItem
                    var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                    // Added to the gap recorded earlier, so the field holds the total rounding gap
                    // across both steps.
                    row.item!!.discount_rounding_diff += ( roundedDisc - row.item!!.cartrule_discount )
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
            }
        } else {
            var ccMethod: PaymentMethod? = PaymentMethodRepository.getExisting().getMethodFromCache("cc")
            // The credit card method's price_bump_percentage is parsed here. A missing or
            // non-numeric value leaves bumPct null, and set-price rules then use the rule amount
            // with no bump.
            var bumPct: Double?
            var bumpPrice = ccMethod?.getParam("price_bump_percentage")

            // Assign to the percentage number from paymentmethod config
            bumPct = bumpPrice?.toDoubleOrNull()

            // Comma-separated category ids whose lines are exempt from the price bump.
            var bumpPriceExcl = ccMethod?.getParam("price_bump_exclude")
            itemList.forEach {
                var cartRule: Pricerule? = null
                val product_id = it.item!!.product_id
                val category_id = it.item!!.category_id
                val vendor_id = it.item!!.vendor_id
                val parent_product_id = it.item!!.parent_product_id
                cartRule = rules.getMatchingRule(product_id,category_id,vendor_id,parent_product_id,order,true, it.item!!.qty)
                if(cartRule == null) {
                    // With no matching rule, an earlier line-level discount is cleared. The line
                    // is saved only if there was something to clear.
                    if(it.item!!.cartrule_discount > 0.0 || it.item!!.cartrule_id != null) {
                        it.item!!.cartrule_discount = 0.0
                        it.item!!.cartrule_id = null
                        // Update the order line
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                }
                if (cartRule != null) {
                    if (cartRule.action_type == "cart_line_fixed") {
                        // The rule amount is used as-is, not multiplied by qty.
                        it.item!!.cartrule_discount = cartRule.amount
                        it.item!!.cartrule_id = cartRule.id
                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                    if (cartRule.action_type == "cart_line_percentage") {
                        it.item!!.cartrule_discount = Utils().roundMoney(it.item!!.subtotal * (cartRule.amount / 100))
                        it.item!!.cartrule_id = cartRule.id
                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                    if (cartRule.action_type == "buy_x_get_y") {

                        // Return lines carry a negative qty; the unit count is worked out on the
                        // absolute qty, and this sign makes the discount negative too.
                        var negOrPos = 1.0
                        if(it.item!!.qty < 0)
                            negOrPos = -1.0
                        // Units discounted for buy-X-get-Y, where X is min_cart_qty and Y is
                        // amount, counted on q-1 units so the unit that completes a group is the
                        // free one. For X=2, Y=1: q=3 gives 0+1=1, q=4 gives 1+0=1, q=6 gives
                        // 1+1=2, and q=2 gives 0. At 5.00 each, 6 units take 10.00 off.
                        val discItems = (Math.floor((Math.abs(it.item!!.qty)-1) / (cartRule.min_cart_qty + cartRule.amount)) * cartRule.amount) +
                                (Math.floor(((Math.abs(it.item!!.qty)-1) % (cartRule.min_cart_qty + cartRule.amount))/cartRule.min_cart_qty ) * cartRule.amount)
                        it.item!!.cartrule_discount = Utils().roundMoney( it.item!!.price * discItems * negOrPos )
                        it.item!!.cartrule_id = cartRule.id
                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                    if (cartRule.action_type == "cart_fixed") {
                        // Same even split as the fixed coupon, over every line in the cart, with
                        // the same capping and spreading of the excess.
                        it.item!!.cartrule_discount = cartRule.amount / itemList.size
                        var roundedDisc = Utils().roundMoney( it.item!!.cartrule_discount )
                        it.item!!.discount_rounding_diff = roundedDisc - it.item!!.cartrule_discount
                        it.item!!.cartrule_id = cartRule.id
                        // Cap the discount at the line total; the excess is spread over the other lines below.
                        if(it.item!!.cartrule_discount > it.item!!.total) {
                            fixedDiscRemain += (it.item!!.cartrule_discount - it.item!!.total)
                            it.item!!.cartrule_discount = it.item!!.total
                            it.item!!.discount_rounding_diff =  0.0
                            fixedDiscItems--
                        }

                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                }
            }
            if(fixedDiscRemain > 0.0) {
                var remainingDiscPerItem = 0.0
                itemList.forEach { row ->
                    // Make sure the total is not already 0 then skip
                    if(row.item!!.total < 0.01)
                        return@forEach
                    remainingDiscPerItem = fixedDiscRemain / fixedDiscItems
                    row.item!!.cartrule_discount += remainingDiscPerItem
                    var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                    row.item!!.discount_rounding_diff += ( roundedDisc - row.item!!.cartrule_discount )
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
            }

            // Whole-cart rules of the current location
            var rules = PriceruleRepository.getExisting()
            // Throws if no current location is set.
            var loc = LocationRepository.getExisting().getCurrentLocation()!!
            val allLocationRules = rules.getLocationCartRules(loc.id)
            if (allLocationRules.isNotEmpty()) {
                // Ids of whole-cart rules that have been applied to at least one line. A rule id
                // that appears again in allLocationRules is then skipped. The allcart_percentage
                // and allcart_fixed rules never add themselves here.
                var cartRulesApplied = ArrayList<Int>()
                // First pass: take the rules back from the lines where their conditions no longer hold
                allLocationRules.forEach { rule ->
                    if(rule.action_type == "allcart_buy_subtotal_set_price" ) {
                        // Ids are compared as strings after splitting on commas, so a list written
                        // as "12, 13" does not match 13.
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        // A line holds only one cart rule at a time, so only lines that are free
                        // or already held by this rule count. The three matches are merged and
                        // de-duplicated by line id.
                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }

                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)

                        val matchedLines = combinedLines.distinctBy { it.item!!.id }
                        // The threshold is checked against the subtotal of the whole cart, not
                        // just the matched lines. For subtotal rules, min_cart_qty holds a money
                        // amount.
                        var subtotal = itemList.sumOf { it.item!!.subtotal }
                        if(subtotal < rule.min_cart_qty) {
                            // Remove
                            matchedLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_buy_subtotal_get_fixed" ) {
                        var matchedLines = listOf<OrderlineAndModifiers>()
                        // A product2_ids of "-1" makes the rule cover every line in the cart,
                        // whichever rule currently holds it.
                        if (rule.product2_ids == "-1") {
                            matchedLines = itemList
                        } else {
                            var ruleProductIds = rule.product_ids.split(",")
                            var ruleCategoryIds = rule.category_ids.split(",")
                            var ruleVendorIds = rule.vendor_ids.split(",")

                            var productIds =
                                itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var categoryIds =
                                itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var vendorIds =
                                itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }

                            var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                            matchedLines = combinedLines.distinctBy { it.item!!.id }
                        }
                        var subtotal = itemList.sumOf { it.item!!.subtotal }
                        if(subtotal < rule.min_cart_qty) {
                            // Remove
                            matchedLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_percentage" || rule.action_type == "allcart_fixed" ) {
                        // Remove the rule from everything
                        var applicableLines = itemList.filter { item -> item.item!!.cartrule_id == rule.id }
                        applicableLines.forEach { row ->
                            row.item!!.cartrule_id = null
                            row.item!!.cartrule_discount = 0.0
                            totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                            OrderlineRepository.getExisting().update(row.item!!)
                        }
                    } else if(rule.action_type == "allcart_buy_x_get_percentage_cheapest" ) {
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        // Quantity from returns (negative qty) lowers this sum.
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity out of the rule's range
                        if( quantityQualified <= rule.min_cart_qty || quantityQualified > rule.max_cart_allowed ) {
                            // Remove
                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_buy_x_set_price" ) {
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity out of the rule's range
                        if( quantityQualified < rule.min_cart_qty || quantityQualified > rule.max_cart_allowed) {
                            // Remove
                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_buy_x_get_fixed" ) {
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity out of the rule's range
                        if( quantityQualified < rule.min_cart_qty || quantityQualified > rule.max_cart_allowed) {
                            // Remove
                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    }
                }
                // Second pass: apply the rules whose conditions hold
                allLocationRules.forEach { rule ->
                    if(rule.action_type == "allcart_buy_subtotal_set_price" ) {
                        if(cartRulesApplied.contains(rule.id) == true) {
                            return@forEach
                        }
                        // Time and customer-group conditions are checked only in this pass.
                        if( rules.checkTimeConditions(rule,order) == false) {
                            return@forEach
                        }
                        if( rules.checkCustomerCondition(rule, order.customer_group) == false) {
                            return@forEach
                        }

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        var subtotal = itemList.sumOf { it.item!!.subtotal}
                        // The cart subtotal must reach the rule's minimum
                        if( subtotal >=  rule.min_cart_qty ) {

                            applicableLines.forEach { row ->
                                // Lines of an excluded category get the rule price without the bump
                                var rowBumpPct = bumPct
                                if (!bumpPriceExcl.isNullOrEmpty()) {
                                    var exclCategories = bumpPriceExcl.split(",")
                                    if (exclCategories.contains("${row.item!!.category_id ?: 0}"))
                                        rowBumpPct = null
                                }
                                // The bump raises the rule amount by the percentage: amount 10.00
                                // with a bump of 3.5 gives 10.35. The result is not rounded.
                                var adjustedPrice = (rowBumpPct?.let { item -> rule.amount * (100.0+item) / 100 } ?: run { rule.amount })
                                // This rule replaces the line price instead of setting
                                // cartrule_discount.
                                row.item!!.price = adjustedPrice
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }

                            if (applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)
                        }
                    } else if(rule.action_type == "allcart_buy_subtotal_get_fixed" ) {
                        if(cartRulesApplied.contains(rule.id) == true) {
                            return@forEach
                        }
                        if( rules.checkTimeConditions(rule,order) == false) {
                            return@forEach
                        }
                        if( rules.checkCustomerCondition(rule, order.customer_group) == false) {
                            return@forEach
                        }

                        var applicableLines = listOf<OrderlineAndModifiers>()
                        if(rule.product2_ids == "-1") {
                            applicableLines = itemList
                        } else {
                            var ruleProductIds = rule.product_ids.split(",")
                            var ruleCategoryIds = rule.category_ids.split(",")
                            var ruleVendorIds = rule.vendor_ids.split(",")

                            var productIds =
                                itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var categoryIds =
                                itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var vendorIds =
                                itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                            applicableLines = combinedLines.distinctBy { it.item!!.id }
                        }
                        var subtotal = itemList.sumOf { it.item!!.subtotal}
                        // The cart subtotal must reach the rule's minimum
                        if( subtotal >= rule.min_cart_qty  ) {

                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = rule.amount / applicableLines.size
                                var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                                row.item!!.discount_rounding_diff = roundedDisc - row.item!!.cartrule_discount
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }

                            if (applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)
                        }
                    }
                    else if(rule.action_type == "allcart_percentage") {

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                            if (cartRulesApplied.contains(rule.id) == true)
                                return@forEach

                        if(rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        // Units of each line already taken by this rule
                        var totalQtyPerCartItem = HashMap<Int, Double>()

                        // Each round claims one unit for each of up to four slots (groups 1 to 4).
                        // The rule repeats at most 50 times, and stops at the first round where a
                        // required slot cannot be filled.
                        loopOrderLines@ for (rowCount in 0..49) {

                            var appliesToProd = rule.product_ids?.split(",")
                            var appliesToCat = rule.category_ids?.split(",")
                            var appliesToProd2 = rule.product2_ids?.split(",")
                            var appliesToCat2 = rule.category2_ids?.split(",")
                            var appliesToProd3 = rule.product3_ids?.split(",")
                            var appliesToCat3 = rule.category3_ids?.split(",")
                            var appliesToProd4 = rule.product4_ids?.split(",")
                            var appliesToCat4 = rule.category4_ids?.split(",")

                            var ruleLine1: OrderlineAndModifiers? = null
                            var ruleLine2: OrderlineAndModifiers? = null
                            var ruleLine3: OrderlineAndModifiers? = null
                            var ruleLine4: OrderlineAndModifiers? = null

                            // Slot 1 takes the first line, in list order, that matches a product
                            // id and still has unclaimed units (claimed < qty). Category ids are
                            // tried only when no product line is found.
                            if (rule.product_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToProd?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            if (ruleLine1 == null && rule.category_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToCat?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            // A slot whose product and category lists are both empty counts as
                            // filled. Otherwise the round goes on only if a line was found for it.
                            if ((rule.product_ids?.isEmpty() == true && rule.category_ids?.isEmpty() == true) || ruleLine1 != null) {
                                if (rule.product2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToProd2?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if (ruleLine2 == null && rule.category2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToCat2?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if ((rule.product2_ids?.isEmpty() == true && rule.category2_ids?.isEmpty() == true) || ruleLine2 != null) {
                                    if (rule.product3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToProd3?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if (ruleLine3 == null && rule.category3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToCat3?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if ((rule.product3_ids?.isEmpty() == true && rule.category3_ids?.isEmpty() == true) || ruleLine3 != null) {
                                        if (rule.product4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToProd4?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }
                                        if (ruleLine4 == null && rule.category4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToCat4?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }

                                        if ((rule.product4_ids?.isEmpty() == true && rule.category4_ids?.isEmpty() == true) || ruleLine4 != null) {

                                            // One line can fill more than one slot in the same
                                            // round if it matches several lists and still has
                                            // units left, so its claimed count rises by more than
                                            // one.
                                            var items = listOfNotNull(
                                                ruleLine1,
                                                ruleLine2,
                                                ruleLine3,
                                                ruleLine4
                                            )


                                            items.forEach {
                                                it.item!!.cartrule_id = rule.id
                                                // Recomputed every round from the running unit
                                                // count, so the last complete round sets the final
                                                // value. At price 4.00 with 3 units claimed and
                                                // amount 25, this gives 3.00. It is not rounded.
                                                it.item!!.cartrule_discount =
                                                    (it.item!!.price * (totalQtyPerCartItem[it.item!!.id] ?: 0.0) * rule.amount) / 100

                                                totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                                                OrderlineRepository.getExisting().update(it.item!!)
                                            }

                                        } else {
                                            break@loopOrderLines
                                        }
                                    } else {
                                        break@loopOrderLines
                                    }
                                } else {
                                    break@loopOrderLines
                                }
                            } else {
                                // Units claimed in an unfinished round stay in the map but are
                                // never written, because the loop ends before the lines are
                                // updated.
                                break@loopOrderLines
                            }
                        }
                    }
                    else if(rule.action_type == "allcart_fixed") {

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if (cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if(rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        // Units of each line already taken by this rule
                        var totalQtyPerCartItem = HashMap<Int, Double>()

                        loopOrderLines@ for (rowCount in 0..49) {

                            var appliesToProd = rule.product_ids?.split(",")
                            var appliesToCat = rule.category_ids?.split(",")
                            var appliesToProd2 = rule.product2_ids?.split(",")
                            var appliesToCat2 = rule.category2_ids?.split(",")
                            var appliesToProd3 = rule.product3_ids?.split(",")
                            var appliesToCat3 = rule.category3_ids?.split(",")
                            var appliesToProd4 = rule.product4_ids?.split(",")
                            var appliesToCat4 = rule.category4_ids?.split(",")

                            var ruleLine1: OrderlineAndModifiers? = null
                            var ruleLine2: OrderlineAndModifiers? = null
                            var ruleLine3: OrderlineAndModifiers? = null
                            var ruleLine4: OrderlineAndModifiers? = null

                            if (rule.product_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToProd?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            if (ruleLine1 == null && rule.category_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToCat?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            if ((rule.product_ids?.isEmpty() == true && rule.category_ids?.isEmpty() == true) || ruleLine1 != null) {
                                if (rule.product2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToProd2?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if (ruleLine2 == null && rule.category2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToCat2?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if ((rule.product2_ids?.isEmpty() == true && rule.category2_ids?.isEmpty() == true) || ruleLine2 != null) {
                                    if (rule.product3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToProd3?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if (ruleLine3 == null && rule.category3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToCat3?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if ((rule.product3_ids?.isEmpty() == true && rule.category3_ids?.isEmpty() == true) || ruleLine3 != null) {
                                        if (rule.product4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToProd4?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }
                                        if (ruleLine4 == null && rule.category4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToCat4?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }

                                        if ((rule.product4_ids?.isEmpty() == true && rule.category4_ids?.isEmpty() == true) || ruleLine4 != null) {

                                            var items = listOfNotNull(
                                                ruleLine1,
                                                ruleLine2,
                                                ruleLine3,
                                                ruleLine4
                                            )


                                            items.forEach {
                                                it.item!!.cartrule_id = rule.id
                                                // Fixed amount for each claimed unit: amount 2.00
                                                // with 3 units claimed gives 6.00.
                                                it.item!!.cartrule_discount = rule.amount * (totalQtyPerCartItem[it.item!!.id] ?: 0.0)

                                                totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                                                OrderlineRepository.getExisting().update(it.item!!)
                                            }

                                        } else {
                                            break@loopOrderLines
                                        }
                                    } else {
                                        break@loopOrderLines
                                    }
                                } else {
                                    break@loopOrderLines
                                }
                            } else {
                                break@loopOrderLines
                            }
                        }
                    }

                    else if(rule.action_type == "allcart_buy_x_get_percentage_cheapest" ) {  // Percentage off the cheapest matching line

                        if(cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if( rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)}
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }

                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity within the rule's range
                        if( quantityQualified > rule.min_cart_qty  && quantityQualified <= rule.max_cart_allowed) {
                            // Clear the discount this rule gave before
                            applicableLines.forEach { row ->
                                if(row.item!!.cartrule_id != rule.id)
                                    return@forEach
                                row.item!!.cartrule_id = null
                                row.item!!.cartrule_discount = 0.0
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                            // Cheapest is decided by product_price, with null treated as 0. On a
                            // tie, the first line in list order wins.
                            var minLineCost = applicableLines.minByOrNull { it.item!!.product_price ?: 0.0 }!!
                            var lineProdPrice = minLineCost.item!!.product_price ?: 0.0
                            minLineCost.item!!.cartrule_id = rule.id
                            // Percentage of the cheapest unit's price, once for each full group of
                            // min_cart_qty+1 units. With min 2, amount 50, qty 7 and a cheapest
                            // price of 6.00: floor(7/3)=2, so the discount is 0.5 × 6.00 × 2 =
                            // 6.00. It is not rounded.
                            minLineCost.item!!.cartrule_discount = ((rule.amount / 100) * lineProdPrice) * Math.floor(quantityQualified / (rule.min_cart_qty+1) )
                            totals.itemCalcTotals(order, minLineCost.item!!, minLineCost.modifierList!!)
                            OrderlineRepository.getExisting().update(minLineCost.item!!)

                            if(applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)

                        }
                    } else if(rule.action_type == "allcart_buy_x_set_price" ) { // Sets a fixed price on every matching line
                        if(cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if( rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity within the rule's range
                        if( quantityQualified >= rule.min_cart_qty && quantityQualified <= rule.max_cart_allowed ) {
                            applicableLines.forEach { row ->
                                // Lines of an excluded category get the rule price without the bump
                                var rowBumpPct = bumPct
                                if (!bumpPriceExcl.isNullOrEmpty()) {
                                    var exclCategories = bumpPriceExcl.split(",")
                                    if (exclCategories.contains("${row.item!!.category_id ?: 0}"))
                                        rowBumpPct = null
                                }
                                var adjustedPrice = (rowBumpPct?.let { item -> rule.amount * (100.0+item) / 100 } ?: run { rule.amount })
                                // For each of the products, set the price to the adjusted price
                                row.item!!.pricerule_discount =  (row.item!!.product_price ?: 0.0) - adjustedPrice
                                row.item!!.price = adjustedPrice
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)


                            }
                            if(applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)

                        }
                    } else if(rule.action_type == "allcart_buy_x_get_fixed" ) { // Splits a fixed discount over the matching lines
                        if(cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if( rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity within the rule's range
                        if( quantityQualified >= rule.min_cart_qty && quantityQualified <= rule.max_cart_allowed ) {
                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = rule.amount / applicableLines.size
                                var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                                row.item!!.discount_rounding_diff = roundedDisc - row.item!!.cartrule_discount
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)


                            }
                            if(applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)

                        }
                    }
                }
            }
        }


    }

}
