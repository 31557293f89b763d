/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package ir.jallavan.rubinonew.ui;

public final class ReelEditFragment$14$$ExternalSyntheticApiModelOutline0 {
}
