/*
 * Declares no fields or methods, so instances carry no input data.
 */
package ir.jallavan.ai.model;

public class EmptyInput {
}
