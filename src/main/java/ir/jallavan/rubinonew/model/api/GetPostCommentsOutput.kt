/*
 * One page of comments with next_start_id and has_continue; every field is mutable and nullable.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoPostCommentObject

class GetPostCommentsOutput(var comments: ArrayList<RubinoPostCommentObject>?, var next_start_id: String?, var has_continue: Boolean?)
