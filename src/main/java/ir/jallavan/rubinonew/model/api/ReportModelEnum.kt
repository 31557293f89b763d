/*
 * Six model kinds a report can target, from Post to Hashtag.
 */
package ir.jallavan.rubinonew.model.api

enum class ReportModelEnum
{
    Post,Comment,Profile,Story,Live,Hashtag
}
