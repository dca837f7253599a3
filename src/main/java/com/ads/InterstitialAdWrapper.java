/*
 * Wraps a loaded Bigo InterstitialAd as an AdResponse, recording its loader, the load time and the
 * bid price. Expiry is taken from the ad itself, and win and loss reports go to the ad's bid when
 * one exists.
 */
package com.ads;

import org.jetbrains.annotations.NotNull;

import sg.bigo.ads.api.AdBid;
import sg.bigo.ads.api.InterstitialAd;

public final class InterstitialAdWrapper implements AdResponse {
	
	@NotNull
	public final InterstitialAd ad;
	public final double price;
	@NotNull
	public final BaseAdLoader provider;
	public final long loadedAt;

	public InterstitialAdWrapper(@NotNull BaseAdLoader loader, @NotNull InterstitialAd interstitialAd) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.provider = loader;
		this.ad = interstitialAd;
		this.loadedAt = AppUtils.currentTimeMillis();
		// With no bid the price is 0.0; getBid is called twice, once for the check and once for
		// the price.
		this.price = interstitialAd.getBid() != null ? interstitialAd.getBid().getPrice() : 0.0d;
	}

	@Override
	public boolean isExpired(long now) {
		// The now argument is ignored; expiry is decided by the ad itself, and isStale gives the
		// same answer.
		return this.ad.isExpired();
	}

	@Override
	public boolean isStale(long now) {
		return isExpired(now);
	}

	@Override
	@NotNull
	public String getName() {
		// Both getName and getAdType return the loader's ad type.
		return getProvider().getAdType();
	}

	@Override
	@NotNull
	public String getAdType() {
		return getProvider().getAdType();
	}

	@Override
	@NotNull
	public BaseAdLoader getProvider() {
		return this.provider;
	}

	@Override
	public void notifyWin(double price, @NotNull String bidder) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		AdBid bid = this.ad.getBid();
		// When the ad has no bid, nothing is reported.
		if (bid != null) {
			bid.notifyWin(price, bidder);
		}
	}

	@Override
	public void notifyLoss(double price, @NotNull String bidder) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		AdBid bid = this.ad.getBid();
		if (bid != null) {
			// Every loss is reported with the same fixed reason value, 101.
			bid.notifyLoss(price, bidder, 101);
		}
	}

	@NotNull
	public final InterstitialAd getAd() {
		return this.ad;
	}

	@Override
	public double getPrice() {
		return this.price;
	}
}
