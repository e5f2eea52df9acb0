package com.ixlalor.antikucing;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than loopback is up
	 */
	public static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			// getNetworkInterfaces may answer null when the host reports no interfaces, which
			// counts as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (final SocketException e) {
			// no interface can be read, so none is up
		}
		return false;
	}
}
