/*
 * Holds one node of a resource tree whose Children array nests further nodes, parsed from JSON
 * with a plain Gson, so the JSON keys must match the field names exactly.
 */
package com.garmeria.esupcommon;

import com.google.gson.Gson;
import com.garmeria.common.Logger;

import java.util.UUID;

public class HierarchicalResource {
    public UUID Id;
    public String Name;
    public String Path;
    public HierarchicalResource[] Children;

    public static HierarchicalResource ReadResourceFromJson(String jsonResponse){
        Gson gson = new Gson();
        HierarchicalResource root =gson.fromJson(jsonResponse, HierarchicalResource.class);
        // Logs the root id, or "error" when parsing gave no root or no id; the root is returned
        // either way.
        Logger.log(root != null && root.Id != null ? root.Id.toString() : "error");
        return root;

    }

}
