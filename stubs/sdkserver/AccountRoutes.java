/* Part of the SDK server stand-in (see SdkServer): the endpoints of device auth, user info, account binding and white-device check (login). */
package sdkserver;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void install(SdkServer server) {
    }
}
