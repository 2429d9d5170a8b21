/*
 * Declares an empty final public class with no fields or methods.
 */
package app.velriren.syvivia;

public final class SyviviaController$$ExternalSyntheticBackportWithForwarding0 {
}
