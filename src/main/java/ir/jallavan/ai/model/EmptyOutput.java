/*
 * Declares no fields or methods, so instances carry no output data.
 */
package ir.jallavan.ai.model;

public class EmptyOutput {
}
