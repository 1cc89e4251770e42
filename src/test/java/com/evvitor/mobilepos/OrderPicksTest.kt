/*
 * Checks the repository's in-memory pick state: the order lock, modifier picks per product, and
 * bundle selections with their child modifier picks. Each structure is filled through mark calls,
 * read back through its getters and emptied by its clear call. None of these tests adds order
 * lines.
 */
package com.evvitor.mobilepos

import com.evvitor.mobilepos.db.entity.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderPicksTest : AppTest() {
    private val cheese = Modifier(11, "Cheese")
    private val bacon = Modifier(12, "Bacon")

    @Test
    fun lockHoldsUnderThirtySecondsForOneOrder() {
        startApp()
        orders.lockOrder(7)
        assertTrue(orders.checkLock(7))
        assertFalse(orders.checkLock(8))
        // Locking 8 replaces the lock on 7, so only one order is locked at a time.
        orders.lockOrder(8)
        assertFalse(orders.checkLock(7))
        // Setting lockedTime back shows the lock ends by age: a lock 29 s old still holds, and one
        // 30 s old has expired.
        orders.lockedTime = System.currentTimeMillis() - 29000
        assertTrue(orders.checkLock(8))
        orders.lockedTime = System.currentTimeMillis() - 30000
        assertFalse(orders.checkLock(8))
        orders.lockOrder(8)
        orders.clearLock()
        assertFalse(orders.checkLock(8))
    }

    @Test
    fun productModifierPicksKeepTheirOrderAndNames() {
        startApp()
        orders.markModifier(1, bacon)
        orders.markModifier(1, cheese.id, "Extra cheese")
        // Marking bacon again only renames it, and it keeps its first place, so the list stays
        // bacon then cheese.
        orders.markModifier(1, bacon, "Crispy")
        assertEquals(listOf(12, 11), orders.getSelectedModifiers(1))
        assertEquals("Crispy", orders.getProductModifiers(1)!![12])
        assertTrue(orders.modifierMarked(1, cheese))
        assertFalse(orders.modifierMarked(2, cheese))

        orders.unmarkModifier(1, bacon)
        // Unmarking for product 2 leaves product 1's picks alone.
        orders.unmarkModifier(2, bacon)
        assertEquals(listOf(11), orders.getSelectedModifiers(1))
        orders.clearModifierData()
        assertEquals(listOf<Int>(), orders.getSelectedModifiers(1))
        // After clearing, the id list is empty but the name map is null.
        assertNull(orders.getProductModifiers(1))
    }

    @Test
    fun bundleChildModifierPicksStayApartPerSelection() {
        startApp()
        orders.bundleChildMarkModifier(100, 5, cheese)
        // Picks are keyed by selection id and product id, so product 5 in selections 100 and 200
        // keeps separate picks.
        orders.bundleChildMarkModifier(200, 5, bacon.id, "Crispy")
        orders.bundleChildMarkModifier(200, 6, cheese)
        assertTrue(orders.bundleChildModifierMarked(100, 5, cheese))
        assertFalse(orders.bundleChildModifierMarked(100, 5, bacon))
        assertEquals("Crispy", orders.getBundleSelectionModifiers(200, 5)!![12])
        // A pick made without a name is stored with an empty name.
        assertEquals(mapOf(11 to ""), orders.bundleChildMarkedModifierIds(100, 5))
        assertNull(orders.getBundleSelectionModifiers(300, 5))
        assertEquals(listOf(11, 12), orders.getBundleChildModifiers(5).sorted())
        // Across all selections cheese appears twice, so duplicates are kept.
        assertEquals(listOf(11, 11, 12), orders.getBundleGroupModifiers().sorted())

        orders.bundleChildUnmarkModifier(200, 5, bacon)
        assertFalse(orders.bundleChildModifierMarked(200, 5, bacon))
        orders.clearBundleData()
        assertEquals(listOf<Int>(), orders.getBundleGroupModifiers())
    }

    @Test
    fun bundleSelectionPicksAreReplacedAndRemoved() {
        startApp()
        orders.markBundleSelection(50, 100, 5)
        orders.markBundleSelection(50, 100, 6, 2.0)
        // Marking the same product again in a selection replaces its qty, here 2.0 with 3.0; the
        // default qty is 1.0.
        orders.markBundleSelection(50, 100, 6, 3.0)
        assertEquals(mapOf(5 to 1.0, 6 to 3.0), orders.getSelectionProducts(50, 100))
        assertTrue(orders.bundleSelectionMarked(50, 100, 5))
        assertFalse(orders.bundleSelectionMarked(50, 200, 5))

        orders.unmarkBundleSelection(50, 100, 5)
        assertFalse(orders.bundleSelectionMarked(50, 100, 5))
        orders.clearBundleData()
        // Once cleared, the selection lookup gives an empty map rather than null.
        assertEquals(mapOf<Int, Double>(), orders.getSelectionProducts(50, 100))
    }
}
