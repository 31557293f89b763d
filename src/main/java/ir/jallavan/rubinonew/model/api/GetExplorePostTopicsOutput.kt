package ir.jallavan.rubinonew.model.api

/**
 * The explore topics; also the form kept in preferences after filtering.
 */
class GetExplorePostTopicsOutput(
    var topics: ArrayList<ExplorePostTopicObject>? = null
)
