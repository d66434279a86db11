/*
 * Builds JSON requests for a resource web service, posts them with the caller's cookie, and turns
 * the replies into JSON or Permission lists; it also checks permission lists locally. Each network
 * method appends an endpoint name directly to serviceUrl, so serviceUrl must end where that name
 * can follow, for example with a slash. Every request body carries the caller's signature object
 * as given. getResource and getResourceInParent call getRootResources and getResources, then
 * search the returned array by GUID. Failures are logged and reported as null, false or an empty
 * list rather than thrown.
 */
package com.garmeria.esupcommon;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.contracts.Permission;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceUtils {
    private static final String LOG_TAG = "ResourceUtils";

    /**
     * Returns true as soon as any entry for guid is authorized, so an unauthorized duplicate for
     * the same resource does not block a later authorized one. A null list yields false, and each
     * entry's resource must be non-null.
     */
    public static boolean hasPermission (List<Permission> permissions, UUID guid){
        if(permissions != null){
            for(Permission perm: permissions){
                if(perm.getResource().getGUID().equals(guid) && perm.isAuthorized()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the resource path and name exactly with case-sensitive String.equals, plus the
     * authorized flag. Unlike hasPermission, this method needs a non-null list, or the loop
     * throws.
     */
    public static boolean hasPermissionInPath (List<Permission> permissions, String path, String resourceName){
        for(Permission perm : permissions){
            if(perm.getResource().getResourcePath().equals(path) &&
                    perm.getResource().getName().equals(resourceName) &&
                    perm.isAuthorized()){
                return true;
            }
        }
        return false;
    }

    /**
     * In org.json, putting a null value removes the key, so AppVersion, Icon and ResouceType1 are
     * left out of the object, and ResourcePath is left out when resourcePath is null. NodeLevel
     * and ResourceType are fixed at 0. A null guid throws inside the try, so the method returns
     * null.
     */
    public static JSONObject createResource(UUID guid, String name, String resourcePath){
        try {
            JSONObject resource = new JSONObject();
            resource.put("AppVersion", null);
            resource.put("GUID", guid.toString());
            resource.put("Icon", null);
            resource.put("Name", name);
            resource.put("NodeLevel", 0);
            resource.put("ResourcePath", resourcePath);
            resource.put("ResourceType", 0);
            resource.put("ResouceType1", null);
            return resource;
        } catch (Exception e){
            Logger.log(e);
            return null;
        }
    }

    /**
     * Builds the same resource with no ResourcePath key, because put drops the null path.
     */
    public static JSONObject createResource(UUID guid, String name){
        return createResource(guid, name, null);
    }

    /**
     * Posts parentGuid and resourceType 0 to serviceUrl + GetResources and parses the reply as a
     * JSON array. Any exception ends in null, including a null parentGuid or a reply that is not a
     * JSON array.
     */
    public static JSONArray getResources (String serviceUrl, JSONObject signature, Cookie cookie, UUID parentGuid) {
        try {
            JSONObject json = new JSONObject();
            json.put("parentGuid", parentGuid.toString());
            json.put("resourceType", 0);
            json.put("signature", signature);
            String url = serviceUrl + "GetResources";
            Logger.log(url);
            return new JSONArray(HttpUtil.post(url, json.toString(), cookie));
        } catch (Exception e){
            Logger.log(e);
            return null;
        }
    }

    /**
     * Unlike getResources, this calls GetResourcesInLevel with a fixed parentGuid and nodeLevel 0,
     * and sends no resourceType.
     */
    public static JSONArray getRootResources (String serviceUrl, JSONObject signature, Cookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("parentGuid", "00000000-0000-0000-0000-000000000000");
            json.put("nodeLevel", 0);
            json.put("signature", signature);
            String url = serviceUrl + "GetResourcesInLevel";
            Logger.log(url);
            return new JSONArray(HttpUtil.post(url, json.toString(), cookie));
        } catch (Exception e){
            Logger.log(e);
            return null;
        }
    }

    /**
     * Searches only the array from getRootResources and parses each GUID with UUID.fromString, so
     * letter case in the reply does not matter. A malformed GUID or a missing key throws and ends
     * the search with null, even if a later entry would match.
     */
    public static JSONObject getResource (String serviceUrl, JSONObject signature, Cookie cookie, UUID guid){
        try {
            JSONArray resources = getRootResources(serviceUrl, signature, cookie);
            if(resources != null){
                for(int i = 0; i < resources.length();i++){
                    JSONObject resource = resources.getJSONObject(i);
                    if(UUID.fromString(resource.getString("GUID")).equals(guid)){
                        return resource;
                    }
                }
            }
        } catch (Exception e){
            Logger.log(e);
        }
        return null;
    }

    /**
     * Compares the reply's GUID text with guid.toString(), which is lowercase, so a GUID sent in
     * another case does not match here, unlike in getResource.
     */
    public static JSONObject getResourceInParent (String serviceUrl, JSONObject signature, Cookie cookie, UUID parentGuid, UUID guid){
        try {
            JSONArray resources = getResources(serviceUrl, signature, cookie, parentGuid);
            if(resources != null){
                for(int i = 0; i < resources.length();i++){
                    JSONObject resource = resources.getJSONObject(i);
                    if(resource.getString("GUID").equals(guid.toString())){
                        return resource;
                    }
                }
            }
        } catch (Exception e){
            Logger.log(e);
        }
        return null;
    }

    /**
     * Sends a one-element list with the parent object and both check flags set to false. Success
     * means the reply array also has exactly one element; for example, an empty reply array gives
     * false.
     */
    public static boolean addResourceWithParent(String serviceUrl, JSONObject signature, Cookie cookie, JSONObject resource, JSONObject parent) {
        boolean result = false;
        try {
            JSONArray list = new JSONArray();
            list.put(resource);
            JSONObject json = new JSONObject();
            json.put("pNewResourceList", list);
            json.put("pParent", parent);
            json.put("signature", signature);
            json.put("checkDublicate", false);
            json.put("CheckFromNamePath", false);

            String url = serviceUrl + "AddResourceWithParent";
            Logger.log(url);
            JSONArray addedList = new JSONArray(HttpUtil.post(url, json.toString(), cookie));
            if (addedList.length() == list.length()) {
                result = true;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return result;
    }

    /**
     * Works like addResourceWithParent but names the parent by GUID under pParentGuid. A null
     * parentGuid leaves that key out, because put removes null values.
     */
    public static boolean addResource(String serviceUrl, JSONObject signature, Cookie cookie, JSONObject resource, UUID parentGuid) {

        boolean result = false;
        try {
            JSONArray list = new JSONArray();
            list.put(resource);
            JSONObject json = new JSONObject();
            json.put("pNewResourceList", list);
            json.put("pParentGuid", parentGuid != null ? parentGuid.toString() : null);
            json.put("signature", signature);
            json.put("checkDublicate", false);
            json.put("CheckFromNamePath", false);

            String url = serviceUrl + "AddResource";
            Logger.log(url);
            JSONArray addedList = new JSONArray(HttpUtil.post(url, json.toString(), cookie));
            if (addedList.length() == list.length()) {
                result = true;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return result;
    }

    /**
     * Posts the user and parent GUIDs with defaultAuthorized false, and lets the Gson from
     * GsonUtil.createGson map the reply onto a List<Permission>. The TypeToken keeps the element
     * type that a plain List.class would lose. Any exception, including one from a null
     * parentGuid, returns an empty list rather than null.
     */
    public static List<Permission> getUserResourcePermissionsWithParent(String serviceUrl, JSONObject signature, Cookie cookie, String userGuid, UUID parentGuid) {

        List<Permission> permissions = null;

        try {
            JSONObject json = new JSONObject();
            json.put("userGUID", userGuid);
            json.put("parentResource", parentGuid.toString());
            json.put("signature", signature);
            json.put("defaultAuthorized", false);

            String url = serviceUrl + "GetUserResourcePermissionsWithParent";
            Logger.log(url);
            String permissionsJson = HttpUtil.post(url, json.toString(), cookie);
            Gson gson = GsonUtil.createGson();
            Type targetType = new TypeToken<List<Permission>>() {
            }.getType();
            permissions = gson.fromJson(permissionsJson, targetType);
        } catch (Exception e) {
            Logger.log(e);
            permissions = new ArrayList<>();
        }

        return permissions;
    }



}
