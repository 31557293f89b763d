/*
 * Carries a nullable list of PostIDObject entries, and the list has no default.
 */
package ir.jallavan.rubinonew.model.api

class ViewFeedDataInput(

    var view_post_ids: ArrayList<PostIDObject>?
)
