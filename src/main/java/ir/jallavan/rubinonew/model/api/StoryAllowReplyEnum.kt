package ir.jallavan.rubinonew.model.api

// Story

enum class StoryAllowReplyEnum {
    // ---> همه فالوور ها رو دارد
    AllFollowers,

    // ---> وقتی کسی که فالو کرده را همان را در فالوینگ هم داشته باشد
    FollowersFollowBack,

    // ---> خاموش
    Off
}
