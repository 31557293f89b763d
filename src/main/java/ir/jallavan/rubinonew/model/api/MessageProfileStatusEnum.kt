/*
 * Two status values, Accepted and Waiting, held by the status field of MessageProfile.
 */
package ir.jallavan.rubinonew.model.api

enum class MessageProfileStatusEnum {
    Accepted,
    Waiting;
}
