/*
 * Holds a revision and per-button action overrides keyed by Linux code, layered over
 * DefaultButtonMappings. resolveMapping turns a code into a ButtonDescriptor for the key code of
 * the effective action. toJson describes every default button with its default, override and
 * effective action, plus the list of allowed action names.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.KeyEventSourceResolver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ButtonMappingConfig
{
    /**
     * Keys are Integer Linux codes and values are MouseButtonAction. The map is copied at
     * construction and wrapped unmodifiable, so later changes to the caller's map are not seen.
     */
    public final Map overrides;
    public final long revision;

    public ButtonMappingConfig(long revision, Map overrides)
    {
        this.revision = revision;
        this.overrides = Collections.unmodifiableMap(new LinkedHashMap(overrides));
    }

    public static ButtonMappingConfig empty()
    {
        // Starts at revision 1 with no overrides, so every button resolves to its default action.
        return new ButtonMappingConfig(1L, Collections.emptyMap());
    }

    /**
     * Overrides count only for codes in the defaults table, so an unknown code returns null even
     * if it has an override. Example: 0x112 defaults to IGNORE, whose keyCode is null, so it
     * yields null; with an override to HOME it yields a descriptor for KEYCODE_HOME.
     */
    public final ButtonDescriptor resolveMapping(int linuxCode)
    {
        ButtonBinding binding = (ButtonBinding) DefaultButtonMappings.DEFAULT_BY_CODE.get(linuxCode);
        MouseButtonAction action = binding == null ? null : (MouseButtonAction) overrides.get(Integer.valueOf(linuxCode));
        if (action == null) action = binding == null ? null : binding.defaultAction;
        if (action == null || action.keyCode == null) return null;
        return new ButtonDescriptor(
                linuxCode, action.keyCode, KeyEventSourceResolver.resolve(action.keyCode), 1);
    }

    public final JSONObject toJson(String serverInstanceId) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("protocolVersion", 1);
        json.put("serverInstanceId", serverInstanceId);
        json.put("mappingRevision", revision);
        json.put("defaultsVersion", 1);
        json.put("supported", true);
        JSONArray mappings = new JSONArray();
        // Iterates the defaults list, so entries keep its order and overrides for codes outside it
        // are not listed.
        for (ButtonBinding binding : (List<ButtonBinding>) DefaultButtonMappings.DEFAULTS)
        {
            MouseButtonAction override = (MouseButtonAction) overrides.get(Integer.valueOf(binding.linuxCode));
            JSONObject item = new JSONObject();
            item.put("linuxCode", binding.linuxCode);
            item.put("symbolicName", binding.symbolicName);
            item.put("defaultAction", binding.defaultAction.name());
            item.put("overrideAction", override == null ? JSONObject.NULL : override.name());
            item.put("effectiveAction", (override == null ? binding.defaultAction : override).name());
            item.put("editable", true);
            mappings.put(item);
        }
        json.put("mappings", mappings);
        JSONArray actions = new JSONArray();
        // DEFAULT is listed ahead of the enum names even though it is not a MouseButtonAction
        // value.
        actions.put("DEFAULT");
        for (MouseButtonAction action : MouseButtonAction.values()) actions.put(action.name());
        json.put("allowedActions", actions);
        return json;
    }
}
