/* Part of the SDK server stand-in (see SdkServer): the endpoints of cloud storage, leaderboards and invitations. */
package sdkserver;

final class DataRoutes {

    private DataRoutes() {
    }

    static void install(SdkServer server) {
    }
}
