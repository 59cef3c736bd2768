/*
 * Stand-in for the browser Java plug-in's class com.sun.java.browser.net.ProxyInfo, which can't be
 * had: one proxy, as ProxyService answers it.
 */
package com.sun.java.browser.net;

public class ProxyInfo {
	private final String host;
	private final int port;
	private final boolean socks;

	ProxyInfo(String host, int port, boolean socks) {
		this.host = host;
		this.port = port;
		this.socks = socks;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSocks() {
		return socks;
	}
}
