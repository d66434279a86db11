/*
 * Stub server part: the authentication and security services (Login, CheckOtherUserLogin, resources and permissions, users, change password) and the esup session service.
 */
package stubs.server;

public class AuthService {

    static void register() {
    }
}
