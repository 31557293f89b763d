/*
 * Request naming the image task id whose result is fetched.
 */
package ir.jallavan.ai.model;

public class DownloadImageInput {
    public String task_id;
}
