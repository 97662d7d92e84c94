/*
 * Walks from the chat's drawer through settings to the recharge page. It checks that an
 * out-of-range amount is refused, that a valid order shows its QR code, that the code can be saved
 * to the gallery, and that the status check reports an unpaid order. orderRequests counts
 * order-creation calls in the relay log, so the test can show that a refused amount sent no
 * request at all.
 */
package com.prinorio.chat

import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The recharge page through MainActivity against the stub, whose orders stay unpaid. */
class CheckoutTest : AppTest() {
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    // The page is taller than Robolectric's screen: its lower buttons are scrolled to first.
    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The trailing space after orders keeps longer paths under the same prefix out of the count.
     */
    private fun orderRequests() = relayLog().count { it.startsWith("POST /api/v1/payment/orders ") }

    @Test
    fun aRefusedAmountSendsNothingAndAnOrderIsSavedAndStaysUnpaid() {
        signIn()
        click("历史")
        click("设置")
        click("充值")
        waitForText("微信支付")
        // The baseline is taken only after the page has loaded its payment methods, so earlier
        // traffic is not counted.
        val requests = orderRequests()
        fill("充值金额" to "0.5")
        click("创建订单")
        compose.onNodeWithText("支付宝单笔金额为 1–5000 CNY，最多两位小数").assertExists()
        // The count is unchanged: 0.5 was refused on the device with the range message, before any
        // request went out.
        assertEquals(requests, orderRequests())
        fill("充值金额" to "20")
        click("创建订单")
        waitForText("金额：20.00 CNY")
        compose.onNodeWithContentDescription("付款二维码").assertExists()
        press("保存二维码到相册")
        waitForText("付款二维码已保存到相册。")
        // single() fails on zero or several inserts, so exactly one image is written, into
        // external MediaStore images as a PNG.
        val saved = shadowOf(compose.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        press("检查支付状态")
        // The stub never marks orders paid, so the status check must report the order as unpaid.
        waitForText("订单还没有支付")
    }
}
