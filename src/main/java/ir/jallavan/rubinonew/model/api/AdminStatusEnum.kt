/*
 * Lists two admin statuses, Waiting and Accepted, in that order.
 */
package ir.jallavan.rubinonew.model.api

enum class AdminStatusEnum{
    Waiting,

    Accepted
}
