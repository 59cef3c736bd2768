/*
 * Stand-in for the browser Java plug-in's class com.sun.java.browser.net.ProxyService, which can't be
 * had: it answers the proxies that the JVM's own java.net.ProxySelector gives for a URL.
 */
package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProxyService {
	public static ProxyInfo[] getProxyInfo(URL url) throws URISyntaxException {
		List<ProxyInfo> proxies = new ArrayList<ProxyInfo>();
		for (Proxy proxy : java.net.ProxySelector.getDefault().select(url.toURI())) {
			if (proxy.type() != Proxy.Type.DIRECT) {
				InetSocketAddress adresse = (InetSocketAddress) proxy.address();
				proxies.add(new ProxyInfo(adresse.getHostString(), adresse.getPort(), proxy.type() == Proxy.Type.SOCKS));
			}
		}
		return proxies.toArray(new ProxyInfo[0]);
	}
}
