/*
 * Stub server part: the release lists and APK files of both apps' self-update, over HTTP and HTTPS.
 */
package stubs.server;

public class UpdateService {

    static void register() {
    }
}
