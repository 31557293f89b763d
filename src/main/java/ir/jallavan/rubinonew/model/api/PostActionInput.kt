/*
 * Groups a nullable list of PostIDObject targets with one PostActionEnum and optional
 * PostActionData.
 */
package ir.jallavan.rubinonew.model.api

class PostActionInput (
         var target_post_data_ids: ArrayList<PostIDObject>?,
         var action: PostActionEnum?,
         var action_data: PostActionData?,
    )
