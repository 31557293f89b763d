/*
 * Declares an empty final class in this package with no members or behavior.
 */
package ir.velsavan.iptv.fragment.rubino;

public final class NewRubinoCommentListActivity$$ExternalSyntheticApiModelOutline0 {
}
