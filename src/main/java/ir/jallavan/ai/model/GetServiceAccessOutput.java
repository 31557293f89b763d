/*
 * Reports the access flag and an Active or Inactive status.
 */
package ir.jallavan.ai.model;

public class GetServiceAccessOutput {
    public boolean has_access;
    public Status status;

    public enum Status {
        Active,
        Inactive
    }
}
