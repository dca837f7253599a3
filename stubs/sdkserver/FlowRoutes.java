/* Part of the SDK server stand-in (see SdkServer): the endpoints of the /flowsdk/ event paths (tracker). */
package sdkserver;

final class FlowRoutes {

    private FlowRoutes() {
    }

    static void install(SdkServer server) {
    }
}
