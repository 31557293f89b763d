/*
 * Enumerates eight profile usage kinds, from Search through MessageReceiver.
 */
package ir.jallavan.rubinonew.model.api

enum class ProfileUsageEnum
{
    Search,
    AddCloseFriend,
    AddTag,
    AddCollaborator,
    AddMention,
    AddBrandPartner,
    AddAdmin,
    MessageReceiver
}
