/*
 * Stub server part: the map, mobile GIS and search services, and the map tiles.
 */
package stubs.server;

public class MapService {

    static void register() {
    }
}
