/*
 * Distinguishes the two kinds of post: Simple and Reels.
 */
package ir.jallavan.rubinonew.model

enum class PostTypeEnum {
	Simple,
	Reels
}
