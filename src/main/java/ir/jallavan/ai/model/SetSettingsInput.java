/*
 * Settings flags plus a set of parameter names, which starts empty rather than null; the enum
 * lists both valid names.
 */
package ir.jallavan.ai.model;

import java.util.HashSet;
import java.util.Set;

public class SetSettingsInput {
    public boolean is_enabled;
    public boolean is_floating;
    public Set<String> update_parameters = new HashSet<>();

    public enum UpdateParamEnum {
        is_enabled,
        is_floating
    }
}
