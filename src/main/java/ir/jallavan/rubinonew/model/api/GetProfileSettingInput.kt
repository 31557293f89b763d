/*
 * Declares an empty request class that carries no fields at all.
 */
package ir.jallavan.rubinonew.model.api

class GetProfileSettingInput
