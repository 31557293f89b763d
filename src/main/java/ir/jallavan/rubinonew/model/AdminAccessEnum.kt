package ir.jallavan.rubinonew.model

/**
 * What an admin of a profile may do; sent and received by name.
 */
enum class AdminAccessEnum {
    ManagePost,
    SocialActivityOnPost,
    SocialActivityOnProfile,
    ManageComment,
    ManageStory,
    ManageSetting,
    UpdateProfile,
    ChangeProfileType,
    ManageLive,
    AddAdmin
}
