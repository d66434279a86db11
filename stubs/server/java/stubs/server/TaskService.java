/*
 * Stub server part: the workflow task service of the esup cartable and task screen.
 */
package stubs.server;

public class TaskService {

    static void register() {
    }
}
