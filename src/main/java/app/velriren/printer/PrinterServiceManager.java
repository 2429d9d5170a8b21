/*
 * Turns a printer type string into a backend. Two backends are built by reflection, one of them
 * with a Context constructor argument, and the third is built directly.
 */
package app.velriren.printer;

import android.content.Context;

public class PrinterServiceManager {
    public static final String TYPE_SUNMI = "sunmi";
    public static final String TYPE_IPOSQ = "iposq";
    public static final String TYPE_NECOMPLUS = "necomplus";

    /**
     * Matching is case-sensitive, and a null type throws from equals. Reflection failures reach
     * the caller as checked exceptions.
     */
    public static PrinterServiceInterface getPrinterFromType(Context context, String type) throws Exception {
        // Sunmi and Necomplus implementations are loaded by class name
        if (type.equals(TYPE_SUNMI)) {
            return (PrinterServiceInterface) Class.forName("app.velriren.printer.PrinterServiceSunmi").getConstructor().newInstance();
        } else if (type.equals(TYPE_NECOMPLUS)) {
            return (PrinterServiceInterface) Class.forName("app.velriren.printer.PrinterServiceNecomplus").getConstructor(Context.class).newInstance(context);
        } else if (type.equals(TYPE_IPOSQ)) {
            return new PrinterServiceIPosQ();
        } else {
            throw new Exception("type not supported");
        }
    }

}
