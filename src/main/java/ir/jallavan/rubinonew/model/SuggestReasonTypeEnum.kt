/*
 * Enumerates suggestion reason kinds; Followed is the only constant.
 */
package ir.jallavan.rubinonew.model

enum class SuggestReasonTypeEnum {
    Followed
}
