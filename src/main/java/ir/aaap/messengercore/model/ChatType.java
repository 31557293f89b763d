package ir.aaap.messengercore.model;

/**
 * The kind of chat an object guid belongs to. Sent to the servers by its constant name.
 */
public enum ChatType {
    User,
    Group,
    Channel
}
