/*
 * Declares one constant, NotInterested, so values() returns an array of length one.
 */
package ir.jallavan.rubinonew.model.api

enum class ProfileFeedbackEnum {
    NotInterested;
}
