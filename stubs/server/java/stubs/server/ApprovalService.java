/*
 * Stub server part: the approval certificate services (request lookup, process info, images, biz codes, parcel map info).
 */
package stubs.server;

public class ApprovalService {

    static void register() {
    }
}
