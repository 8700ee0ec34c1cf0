/*
 * Picks one hardware address to identify the machine and finds a local IPv4 address, returning ""
 * when either lookup fails. getMacAddress keeps interfaces that are up and are not loopback,
 * virtual or point-to-point. It then sorts them twice: first by a name-based priority and then by
 * name, and second by a chain of boolean checks in which false sorts before true. Sorting a list
 * stream is stable, so the second order decides and the first only breaks its ties. getMacStr
 * produces the string used both by the checks and for the returned value. getLocalIPv4 walks the
 * interfaces on its own, without any ranking.
 */
package com.huawei.codeelf.common.login;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAddressUtil {

    private static final Logger log = LoggerFactory.getLogger(MacAddressUtil.class);

    // 高优先级的网卡的部分名称正则表达式
    private static final Pattern highPriorityIfaces = Pattern.compile("^(en|eth)\\d+|^ethernet$", Pattern.CASE_INSENSITIVE);

    // 低优先级的网卡的部分名称正则表达式
    private static final Pattern lowPriorityIfaces = Pattern.compile("^(lo|vboxnet)\\d+$", Pattern.CASE_INSENSITIVE);

    /**
     * Matches six groups of one or two zeros separated by ':' or '-', such as "00-00-00-00-00-00".
     */
    private static final Pattern zeroMac = Pattern.compile("^(0{1,2}[:-]){5}0{1,2}$");

    /**
     * Only lowercase hex digits match, so isVirtualMac lowercases the address before testing it.
     */
    private static final Pattern validMac = Pattern.compile("^([\\da-f]{1,2}[:-]){5}([\\da-f]{1,2})$");

    /**
     * Compared against the first 8 characters of a lowercased address, for example "00-0c-29"
     * taken from "00-0c-29-12-34-56".
     */
    private static final List<String> virtualMacPrefix = Arrays.asList(
        "00-05-69",
        "00-0c-29",
        "00-50-56",
        "00-1c-14",
        "00-1c-42",
        "02-00-4c",
        "00-03-ff",
        "00-0f-4b",
        "00-16-3e",
        "08-00-27",
        "0a-00-27",
        "00-ff-78",
        "00-ff-9d");

    /**
     * Tested as substrings of the lowercased display name. The entries padded with spaces only
     * match when they appear as separate words.
     */
    private static final List<String> virtualDescList = Arrays.asList(
        "virtual",
        " vpn ",
        " ssl ",
        "tap-windows",
        "hyper-v",
        "vethernet",
        "km-test",
        "microsoft loopback",
        "sangfor ");

    // 连接超时两秒
    private static final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(2))
        .build();

    private static volatile Boolean international = null;

    /**
     * Get mac address
     *
     * @return string
     */
    public static String getMacAddress() {
        // Any SocketException from listing the interfaces is logged at info level and turned into
        // "".
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (!networkInterfaces.hasMoreElements()) {
                return "";
            }
            List<NetworkInterface> list = Collections.list(networkInterfaces);
            // The comparators read addresses and flags again for each comparison, so the results
            // can shift if an interface changes during the sort.
            List<NetworkInterface> sortedList = list.stream()
                .filter(networkInterface -> {
                    try {
                        // An interface whose flags cannot be read is dropped rather than failing
                        // the whole lookup.
                        return !networkInterface.isLoopback()
                                && !networkInterface.isVirtual()
                                && networkInterface.isUp()
                                && !networkInterface.isPointToPoint();
                    } catch (SocketException e) {
                        log.error("Filter NetworkInterface error:", e);
                        return false;
                    }
                })
                .sorted(Comparator.<NetworkInterface>comparingInt(MacAddressUtil::getPriorityOrder).thenComparing(
                    NetworkInterface::getName))
                .sorted(
                    Comparator.<NetworkInterface, Boolean>comparing(MacAddressUtil::isZeroMac)
                        .thenComparing(MacAddressUtil::isVirtualMac)
                        .thenComparing(MacAddressUtil::checkInetAddress)
                        .thenComparing(MacAddressUtil::compareInetAddress))
                .collect(Collectors.toList());
            // If every interface was filtered out, this falls back to the first interface in a
            // fresh enumeration. That interface may be loopback, or may give "" when it has no
            // hardware address.
            if (CollectionUtils.isNotEmpty(sortedList)) {
                return getMacStr(sortedList.get(0));
            }
            return getMacStr(NetworkInterface.getNetworkInterfaces().nextElement());
        } catch (SocketException e) {
            log.info(e.getMessage());
            return "";
        }
    }

    /**
     * Lower values sort first. For example, "eth0", "en1" and "Ethernet" give -1, "wlan0" gives 0,
     * and "lo0" and "vboxnet1" give 1. matches() needs the whole name to fit, so "eth0.1" gives 0.
     */
    private static int getPriorityOrder(NetworkInterface networkInterface) {
        if (highPriorityIfaces.matcher(networkInterface.getName()).matches()) {
            return -1;
        } else if (lowPriorityIfaces.matcher(networkInterface.getName()).matches()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * An interface without a hardware address yields "", which does not match, so it is not ranked
     * as an all-zero address.
     */
    private static boolean isZeroMac(NetworkInterface networkInterface) {
        return zeroMac.matcher(getMacStr(networkInterface)).matches();
    }

    /**
     * An interface counts as virtual if either its address prefix or its display name matches. For
     * example, "00-0C-29-AB-CD-EF" lowercases to a prefix "00-0c-29" that is in the list. The
     * length check keeps substring from running on an empty string.
     */
    private static boolean isVirtualMac(NetworkInterface networkInterface) {
        boolean isVirtual = false;
        String macStr = getMacStr(networkInterface).toLowerCase(Locale.ROOT);
        String desc = networkInterface.getDisplayName().toLowerCase(Locale.ROOT);
        if (macStr != null && macStr.length() > 8) {
            isVirtual = validMac.matcher(macStr).matches() && virtualMacPrefix.contains(macStr.substring(0, 8));
        }
        if (!isVirtual && desc != null) {
            isVirtual = virtualDescList.stream().anyMatch(virtualDesc -> desc.contains(virtualDesc));
        }
        return isVirtual;
    }

    /**
     * Returns true when the interface has no addresses, which pushes it behind interfaces that
     * have one.
     */
    private static boolean checkInetAddress(NetworkInterface networkInterface) {
        return !networkInterface.getInetAddresses().hasMoreElements();
    }

    /**
     * Only the first address in the enumeration is checked. If it is IPv6, the interface ranks
     * lower even when an IPv4 address follows it.
     */
    private static boolean compareInetAddress(NetworkInterface networkInterface) {
        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
        return !inetAddresses.hasMoreElements() || !(inetAddresses.nextElement() instanceof Inet4Address);
    }

    /**
     * Each byte becomes two uppercase hex digits joined by '-'. %X formats a negative byte as its
     * unsigned value, so bytes 0x00, 0x1A, 0xFF give "00-1A-FF". A null hardware address or a
     * SocketException gives "".
     */
    private static String getMacStr(NetworkInterface networkInterface) {
        byte[] macAddress;
        try {
            macAddress = networkInterface.getHardwareAddress();
        } catch (SocketException e) {
            return "";
        }
        StringBuilder macAddressB = new StringBuilder();
        if (macAddress != null) {
            for (int i = 0; i < macAddress.length; i++) {
                macAddressB.append(String.format("%02X%s", macAddress[i], (i < macAddress.length - 1) ? "-" : ""));
            }
            return macAddressB.toString();
        }
        return "";
    }

    /**
     * Get local IPv4地址
     *
     * @return ipv4
     */
    public static String getLocalIPv4() {
        // Returns the first non-loopback IPv4 address of the first up, non-loopback interface, in
        // enumeration order. It returns "" when none exists or when listing fails.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // 过滤回环和未启动的网卡
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // 仅选择IPv4地址，且非回环地址
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }


}
