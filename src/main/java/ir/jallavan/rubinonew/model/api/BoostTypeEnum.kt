/*
 * Lists boost types; Post is the only value declared.
 */
package ir.jallavan.rubinonew.model.api

enum class BoostTypeEnum {
    Post
}
