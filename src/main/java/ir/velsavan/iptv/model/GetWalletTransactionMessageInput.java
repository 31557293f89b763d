/*
 * Plain data holder pairing a transfer id with its access value, both set by the constructor.
 */
package ir.velsavan.iptv.model;

public class GetWalletTransactionMessageInput {
    public String transfer_id;
    public String access_transfer;

    public GetWalletTransactionMessageInput(String transfer_id, String access_transfer) {
        this.transfer_id = transfer_id;
        this.access_transfer = access_transfer;
    }
}
