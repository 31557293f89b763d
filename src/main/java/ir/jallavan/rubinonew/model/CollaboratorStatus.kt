package ir.jallavan.rubinonew.model

/**
 * A collaborator has either accepted the invite or not answered yet.
 */
enum class CollaboratorStatus {
    Waiting,
    Accepted
}
