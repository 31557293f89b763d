/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package ir.jallavan.ai.ui;

public final class AiActivity$14$$ExternalSyntheticApiModelOutline0 {
}
