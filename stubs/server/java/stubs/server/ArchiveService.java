/*
 * Stub server part: the archive services (archive codes, file lists, images, zip requests and downloads, access log).
 */
package stubs.server;

public class ArchiveService {

    static void register() {
    }
}
