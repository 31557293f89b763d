/*
 * Carries the text, link and left and right images of a general event.
 */
package ir.jallavan.rubinonew.model

import ir.velsavan.iptv.model.Link

class EventGeneralData(var general_text: String?, var general_link: Link?, var general_left_image: String?, var general_right_image: String?)
