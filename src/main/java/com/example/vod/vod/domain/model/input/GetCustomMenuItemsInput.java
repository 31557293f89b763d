package com.example.vod.vod.domain.model.input;

/**
 * Input of getCustomMenuItems: the method takes no parameters, so it is sent as {}.
 */
public class GetCustomMenuItemsInput {
}
