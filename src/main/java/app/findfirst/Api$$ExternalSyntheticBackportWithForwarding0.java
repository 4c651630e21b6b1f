/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package app.findfirst;

public final /* synthetic */ class Api$$ExternalSyntheticBackportWithForwarding0 {
}
