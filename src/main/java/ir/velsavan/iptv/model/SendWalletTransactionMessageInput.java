/*
 * Mutable holder of transfer id, access value, rnd and object_guid; rnd starts at 0.
 */
package ir.velsavan.iptv.model;

public class SendWalletTransactionMessageInput {
    public String transfer_id;
    public String access_transfer;
    public int rnd;
    public String object_guid;
}
