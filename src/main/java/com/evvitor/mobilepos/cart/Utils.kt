package com.evvitor.mobilepos.cart

import java.math.BigDecimal
import java.math.RoundingMode

class Utils {
    /** to cents, halves away from zero */
    fun roundMoney(amount: Double): Double {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toDouble()
    }
}
