/*
 * Image task result: Pending, Error or Success status, plus image data, task id, safety flag and
 * creation time.
 */
package ir.jallavan.ai.model;

public class DownloadImageOutput {
    public Status status;
    public String image;
    public String task_id;
    public boolean is_safe;
    public long created_at;

    public enum Status {
        Pending,
        Error,
        Success
    }
}
