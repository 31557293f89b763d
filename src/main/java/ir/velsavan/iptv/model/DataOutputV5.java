package ir.velsavan.iptv.model;

/**
 * The result part of a reply, as read after decryption: its data holds the method's output.
 */
public class DataOutputV5<T> {

    public T data;
}
