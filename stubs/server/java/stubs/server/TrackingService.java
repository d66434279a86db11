/*
 * Stub server part: the tracking service (stored locations, history, paths, mileage) and the routing service.
 */
package stubs.server;

public class TrackingService {

    static void register() {
    }
}
