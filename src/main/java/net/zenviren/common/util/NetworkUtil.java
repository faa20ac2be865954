/*
 * Walks every network interface and each of its addresses, collecting the text form of every
 * address that is not loopback.
 */
package net.zenviren.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 本机网络信息
 */
public class NetworkUtil {

	/**
	 * 本机非回环地址的列表，出错时返回已取到的部分
	 */
	public static List<String> getLocalIpList() {
		List<String> list = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress()) {
						// Only loopback addresses are filtered out, so IPv6 addresses can appear
						// alongside IPv4 ones.
						list.add(addr.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
			// 取不到网卡信息时不影响调用方
		}
		return list;
	}
}
