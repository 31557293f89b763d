/*
 * References a generated image only by its task id.
 */
package ir.jallavan.ai.model;

public class ImageContent {
    public String task_id;
}
