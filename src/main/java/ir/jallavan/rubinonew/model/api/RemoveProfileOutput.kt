/*
 * Declares no properties, so instances carry no data beyond their type.
 */
package ir.jallavan.rubinonew.model.api

class RemoveProfileOutput()
