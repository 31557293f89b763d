/*
 * Wraps one wallet transfer message object in a public field, null until assigned.
 */
package ir.velsavan.iptv.model;

public class GetWalletTransactionMessageOutput {
    public WalletTransferMessageObject wallet_transfer_message;
}
