/*
 * Holds a profile's follower, following and post counts; each is nullable and defaults to zero.
 */
package ir.jallavan.rubinonew.model

data class ProfileStatistics(var follower_count: Int? = 0, var following_count: Int? = 0, var post_count: Int? = 0 ) {

}
