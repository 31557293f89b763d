/*
 * Three location values; their declaration order fixes each ordinal.
 */
package ir.jallavan.rubinonew.model.api

enum class RelatedLocationEnum
{
    Explore,SuggestedPost,ShowPost
}
