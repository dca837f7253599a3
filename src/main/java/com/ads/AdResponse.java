package com.ads;

/**
 * Common view of a loaded ad. [AdResponseHelpers] provides default helpers.
 */
public interface AdResponse {

    String getAdUnit();

    String getNetwork();

    BaseAdLoader getBaseLoader();

    boolean isExpiredAt(long currentTime);

    boolean isValidAt(long currentTime);

    double getRevenue();

    void setRevenue(double revenue, String currency);

    void recordRevenue(double revenue, String currency);

    /** Default helpers available on every [AdResponse]. */
    final class AdResponseHelpers {

        /** The ad type of the response's loader. */
        public static String getAdType(AdResponse response) {
            return response.getBaseLoader().getAdType();
        }

        public static boolean isExpiredAt(AdResponse response, long currentTime) {
            return response.isExpiredAt(currentTime);
        }
    }
}
