/*
 * Sends log messages and errors to the listener stored in AdCallbacks, can also print errors
 * through Napier, and turns integer codes into text through the resolvers kept there. Each setter
 * replaces a shared hook, so the change affects every later call in the process and not just the
 * caller's. Both resolve methods fall back to a default when no resolver is set or the resolver
 * returns null.
 */
package com.ads;

import io.github.aakira.napier.Napier;

import kotlin.jvm.functions.Function1;

public final class AdLogger {
	public static final AdLogger instance = new AdLogger();

	/**
	 * Fills in the default argument: when bit value 2 of mask is set, logToConsole becomes true
	 * whatever was passed, so mask 2 with false still prints. The marker argument is ignored.
	 */
	public static void logErrorDefault(AdLogger logger, Throwable error, boolean logToConsole, int mask, Object marker) {
		if ((mask & 2) != 0) {
			logToConsole = true;
		}
		logger.logError(error, logToConsole);
	}

	public final void logError(Throwable error, boolean logToConsole) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		LogListener listener = AdCallbacks.getLogListener().getValue();
		// The listener is read into a local once, so clearing it from another thread between the
		// check and the call cannot cause a null dereference.
		if (listener != null) {
			listener.logError(error);
		}
		if (logToConsole) {
			Napier.INSTANCE.e("", error, StringDecoder.codec.decode(new byte[]{}, new byte[]{10}));
		}
	}

	public final void log(String message) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		LogListener listener = AdCallbacks.getLogListener().getValue();
		if (listener != null) {
			listener.log(message);
		}
	}

	public final void setLoggingEnabled(boolean enabled) {
		AdCallbacks.getLoggingEnabled().setValue(enabled);
	}

	public final boolean isLoggingEnabled() {
		return AdCallbacks.getLoggingEnabled().getValue();
	}

	public final void setLogListener(LogListener logger2) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		AdCallbacks.getLogListener().setValue(logger2);
	}

	public final void setMessageResolver(Function1<? super Integer, String> resolver) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		AdCallbacks.getMessageResolver().setValue((Function1) resolver);
	}

	public final String resolveMessage(int code) {
		Function1<Integer, String> resolver = AdCallbacks.getMessageResolver().getValue();
		String message;
		// Example: with no resolver set, code 6001 becomes "6001"; a resolver that returns null
		// for 6001 gives the same result.
		return (resolver == null || (message = resolver.invoke(code)) == null) ? String.valueOf(code) : message;
	}

	public final void setFallbackResolver(Function1<? super Integer, String> resolver) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		AdCallbacks.getFallbackResolver().setValue((Function1) resolver);
	}

	public final String resolveFallbackMessage(int code) {
		Function1<Integer, String> resolver = AdCallbacks.getFallbackResolver().getValue();
		String message;
		// Unlike resolveMessage, a missing or null result here gives an empty string rather than
		// the number.
		return (resolver == null || (message = resolver.invoke(code)) == null) ? "" : message;
	}
}
