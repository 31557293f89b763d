/*
 * Settings flags named in snake_case, unlike AiSettingsObject's camelCase fields.
 */
package ir.jallavan.ai.model;

public class GetSettingsOutput {
    public boolean is_enabled;
    public boolean is_floating;
}
