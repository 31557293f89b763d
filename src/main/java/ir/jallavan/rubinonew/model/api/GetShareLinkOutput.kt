/*
 * Response carrying one nullable share URL string for the requested post.
 */
package ir.jallavan.rubinonew.model.api

data class GetShareLinkOutput(
    val share_url: String?
)
