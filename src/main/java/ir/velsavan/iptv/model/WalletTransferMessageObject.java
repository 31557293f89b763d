package ir.velsavan.iptv.model;

/**
 * The wallet transfer message of a GetWalletTransactionMessageOutput; no field of it is read.
 */
public class WalletTransferMessageObject {
}
