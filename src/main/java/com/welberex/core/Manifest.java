package com.welberex.core;

/**
 * <p>
 * A pseudo-R class containing declarations which mirror some of the
 * constants found in AndroidManifest.xml. For use with permission
 * declarations and checks only.
 */
public final class Manifest
{
    public static final class permission
    {
        /**
         * Must match the name declared in AndroidManifest.xml for permission checks to succeed.
         */
        public static final String PAYMENT_BROADCAST_PERMISSION =
                    "com.welberex.payment.PAYMENT_BROADCAST_PERMISSION";
    }

}
