/* Part of the SDK server stand-in (see SdkServer): the endpoints of product types, purchase verification and order notification (purchases). */
package sdkserver;

final class ChargeRoutes {

    private ChargeRoutes() {
    }

    static void install(SdkServer server) {
    }
}
