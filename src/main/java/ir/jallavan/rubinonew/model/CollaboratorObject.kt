package ir.jallavan.rubinonew.model

/**
 * One collaborator of a post with the state of its invite.
 */
data class CollaboratorObject(
    val profile: RubinoProfileObject?,
    val status: CollaboratorStatus?
)
