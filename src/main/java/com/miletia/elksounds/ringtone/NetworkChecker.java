package com.miletia.elksounds.ringtone;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether any network interface other than loopback is up.
 */
public final class NetworkChecker {

	public static boolean isAvailable() {

		try {

			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces != null && interfaces.hasMoreElements()) {

				NetworkInterface networkInterface = interfaces.nextElement();

				// Any up, non-loopback interface counts, whether or not it reaches the internet.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				} // if

			} // while

		} catch (SocketException e) {
		} // try

		// A SocketException and having no interfaces both report false.
		return false;

	} // isAvailable
}
