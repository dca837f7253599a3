/*
 * AdResponse that holds an arbitrary payload from a loader, with a fixed price of -1.0 and a fixed
 * lifetime measured from construction. Win and loss notifications send nothing to the payload.
 */
package com.ads;

import org.jetbrains.annotations.NotNull;

public final class PendingOffer implements AdResponse {
	public final long expiresAt;
	public final double price;
	@NotNull
	public final BaseAdLoader provider;
	@NotNull
	public final Object payload;

	public PendingOffer(@NotNull BaseAdLoader loader, @NotNull Object payload) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.provider = loader;
		this.payload = payload;
		// 2,400,000 ms is 40 minutes; an offer created at time 1,000 expires at 2,401,000.
		this.expiresAt = AppUtils.currentTimeMillis() + 2400000;
		this.price = -1.0d;
	}

	@Override
	public boolean isExpired(long now) {
		// Expiry is inclusive: when now equals expiresAt, the offer already counts as expired.
		return this.expiresAt <= now;
	}

	@Override
	public boolean isStale(long now) {
		return isExpired(now);
	}

	@Override
	@NotNull
	public String getName() {
		return getProvider().getAdType();
	}

	@Override
	@NotNull
	public String getAdType() {
		return StringDecoder.decode(new byte[]{}, new byte[]{});
	}

	@Override
	@NotNull
	public BaseAdLoader getProvider() {
		return this.provider;
	}

	@Override
	public void notifyWin(double price, @NotNull String bidder) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
	}

	@Override
	public void notifyLoss(double price, @NotNull String bidder) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
	}

	@Override
	public double getPrice() {
		return this.price;
	}

	@NotNull
	public final Object getPayload() {
		return this.payload;
	}
}
