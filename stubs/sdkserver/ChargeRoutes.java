/* Part of the SDK server stand-in (see SdkServer): the endpoints of product types, purchase verification and order notification (purchases). */
package sdkserver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayCatalogue;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class ChargeRoutes {

    /** Orders are issued in the default region: their sn starts with it, and modNotify is sent to that region's host. */
    static final String REGION = "us";

    private ChargeRoutes() {
    }

    static void install(SdkServer server) {
        Map<String, String> orderOfToken = new ConcurrentHashMap<>();
        Map<String, Boolean> finished = new ConcurrentHashMap<>();
        AtomicLong next = new AtomicLong(System.currentTimeMillis() / 1000 * 100);

        // Product types of the store's catalogue: 1 consumable, 2 owned for good.
        server.route("/sdk/api/product", (fields, body) -> {
            JSONArray out = new JSONArray();
            for (PlayCatalogue.Product p : PlayCatalogue.getProducts()) {
                out.put(new JSONObject().put("id", p.getId()).put("type", p.getConsumable() ? 1 : 2));
            }
            return out;
        });

        // A purchase is an order only when the store says it sold it, paid, under that token and order id.
        server.route("/sdk/api/verifyPurchase", (fields, body) -> {
            Purchase sold = BillingClient.held(fields.get("purchase_token"));
            String productId = fields.get("product_id");
            if (sold == null || !sold.getProducts().contains(productId) || !sold.getOrderId().equals(fields.get("order_id"))) {
                throw new IllegalArgumentException("no such purchase");
            }
            if (sold.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                throw new IllegalStateException("purchase not paid");
            }
            PlayCatalogue.Product product = PlayCatalogue.find(productId);
            String sn = orderOfToken.computeIfAbsent(sold.getPurchaseToken(), t -> REGION + next.incrementAndGet());
            finished.putIfAbsent(sn, false);
            return new JSONObject().put("order_sn", sn).put("product_id", productId)
                    .put("product_type", product.getConsumable() ? 1 : 2)
                    .put("amount", product.getPriceMicros() / 10_000).put("price", product.getFormattedPrice());
        });

        // Finishing an order: known orders are marked finished (again is no error), others refused.
        server.route("/sdk/api/modNotify", (fields, body) -> {
            String sn = fields.get("order_sn");
            if (sn == null || finished.replace(sn, true) == null) {
                throw new IllegalArgumentException("unknown order " + sn);
            }
            return new JSONObject().put("order_sn", sn);
        });
    }
}
