package ir.jallavan.ai.model;

/**
 * Holds the same two flags as GetSettingsOutput, under camelCase names.
 */
public class AiSettingsObject {
    public boolean isEnabled;
    public boolean isFloating;
}
