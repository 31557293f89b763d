/*
 * Public-field pair of access value and transfer id, both null until set.
 */
package ir.velsavan.iptv.model;

public class WalletTransferDataObject {
    public String access_transfer;
    public String transfer_id;
}
