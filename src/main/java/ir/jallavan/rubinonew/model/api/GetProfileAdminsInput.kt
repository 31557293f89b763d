/*
 * Input type with no fields or members, so its instances carry no data.
 */
package ir.jallavan.rubinonew.model.api

class GetProfileAdminsInput
