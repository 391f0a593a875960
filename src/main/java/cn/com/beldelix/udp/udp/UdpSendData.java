/*
 * Input for one send: destination address, destination port, and the datagram bytes.
 */
package cn.com.beldelix.udp.udp;

import java.net.InetAddress;

public class UdpSendData {
    public InetAddress inetAddress;
    public int port;
    public byte[] data;
}
