package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.RubinoProfileObject

/**
 * Result of a share-link lookup: a post, an existence status and a profile, each nullable.
 */
data class GetPostByShareLinkOutput(
    val post: PostObject?,
    val status: ExistStatusEnum?,
    val profile: RubinoProfileObject?
)
