package ir.jallavan.vod.domain.model.input

/**
 * Input of getPropertyTypes: the method takes no parameters, so it is sent as {}.
 */
class GetPropertyTypesInput
