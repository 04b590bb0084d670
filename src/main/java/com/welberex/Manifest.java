package com.welberex;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated from the app manifest; the value must match the declared permission name exactly.
     */
    public static final class permission {
        public static final String PAYMENT_BROADCAST_PERMISSION="com.welberex.payment.PAYMENT_BROADCAST_PERMISSION";
    }
}
