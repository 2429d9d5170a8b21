/*
 * Maps a provider type string to a PaymentServiceInterface implementation and builds it with the
 * caller's Context. Classes are named by string and loaded through reflection, so this class holds
 * no compile-time link to any provider.
 */
package app.velriren.payment;

import android.content.Context;

public class PaymentServiceManager {

    public final static String TYPE_SUNMI = "sunmi";
    public final static String TYPE_SUNMI_SUNBAY = "sunmi_sunbay";
    public final static String TYPE_SUNMI_V2 = "sunmi_v2";
    public final static String TYPE_NECOMPLUS = "necomplus";
    public final static String TYPE_ARTEMIS = "artemis";
    public final static String TYPE_POYNT = "poynt";

    /**
     * Each matched class must be on the classpath, implement PaymentServiceInterface and have a
     * public constructor taking a Context; otherwise Class.forName, getConstructor or the cast
     * throws, and the exception passes straight to the caller. A null type throws
     * NullPointerException at the first equals call, and matching is case-sensitive, so "Sunmi"
     * falls through to the final branch.
     */
    public static PaymentServiceInterface getPaymentFromType(Context context, String type) throws Exception {
        PaymentServiceInterface serviceInstance;

        if (type.equals(TYPE_SUNMI)) {
            serviceInstance = (PaymentServiceInterface) Class.forName("app.velriren.payment.PaymentServiceSunmi")
                    .getConstructor(Context.class)
                    .newInstance(context);
        } else if (type.equals(TYPE_SUNMI_SUNBAY)) {
            serviceInstance = (PaymentServiceInterface) Class.forName("app.velriren.payment.PaymentServiceSunmiSunbay")
                    .getConstructor(Context.class)
                    .newInstance(context);

        } else if (type.equals(TYPE_SUNMI_V2)) {
            serviceInstance = (PaymentServiceInterface) Class.forName("app.velriren.payment.PaymentServiceSunmiV2")
                    .getConstructor(Context.class)
                    .newInstance(context);
        } else if (type.equals(TYPE_NECOMPLUS)) {
            serviceInstance = (PaymentServiceInterface) Class.forName("app.velriren.payment.PaymentServiceNecomplus")
                    .getConstructor(Context.class)
                    .newInstance(context);
        } else if (type.equals(TYPE_ARTEMIS)) {
            serviceInstance = (PaymentServiceInterface) Class.forName("app.velriren.payment.PaymentServiceArtemis")
                    .getConstructor(Context.class)
                    .newInstance(context);
        } else if (type.equals(TYPE_POYNT)) {
            serviceInstance = (PaymentServiceInterface) Class.forName("app.velriren.payment.PaymentServicePoynt")
                    .getConstructor(Context.class)
                    .newInstance(context);
        } else {
            // Any string outside the six constants ends here, for example "poynt_v2".
            throw new Exception("type not supported");
        }

        return serviceInstance;
    }
}
