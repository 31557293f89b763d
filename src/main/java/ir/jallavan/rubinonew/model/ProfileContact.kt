/*
 * A contact entry with a ContactTypeEnum type, an optional Link and a mutable value.
 */
package ir.jallavan.rubinonew.model

import ir.velsavan.iptv.model.Link

data class ProfileContact(
	val contact_type: ContactTypeEnum?,
	val link: Link?,
	var contact_value:String?,
	)
