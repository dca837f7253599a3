/*
 * Describes an interstitial bid as BaseAdInfo: the price is read from the ad's bid at
 * construction, or 0.0 when there is no bid. The slot id comes from the loader, while the source
 * and placement are fixed at construction. The ad itself is not kept, so later price changes are
 * not seen.
 */
package com.ads;

import org.jetbrains.annotations.NotNull;

import sg.bigo.ads.api.InterstitialAd;

public final class InterstitialBidOffer extends BaseAdInfo {
	public final double price;
	@NotNull
	public final String source;
	@NotNull
	public final String placementName;

	public InterstitialBidOffer(@NotNull BaseAdLoader loader, @NotNull InterstitialAd interstitialAd) {
		super(loader);
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.placementName = "";
		this.price = interstitialAd.getBid() != null ? interstitialAd.getBid().getPrice() : 0.0d;
		this.source = StringDecoder.decode(new byte[]{}, new byte[]{});
	}

	@Override
	@NotNull
	public String getSource() {
		return this.source;
	}

	@Override
	public double getPrice() {
		return this.price;
	}

	@Override
	@NotNull
	public String getSlotId() {
		return this.loader.getSlotId();
	}

	@Override
	@NotNull
	public String getPlacement() {
		return this.placementName;
	}
}
