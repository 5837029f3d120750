/*
 * Lists the payment gateways by identifier, and each constant's ordinal follows declaration order.
 */
package com.lanbetec.customer.PaytmGateway

enum class PaymentMethodId {
    Stripe,
    PayPal,
    Flutterwave,
    UPIPayments,
    Razorpay,
    MercadoPago,
    MTNMobileMoney,
    Araka,
    Paydunya,
    PayU,
    STCPay,
    PayMob,
    Mlajan
}
