package ir.jallavan.rubinonew.model.api

/**
 * getExplorePostTopics takes no arguments.
 */
class GetExplorePostTopicsInput
