/*
 * Result of one receive: the packet, its sender and an exactly sized data copy.
 */
package cn.com.beldelix.udp.udp;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class UdpReceiveData {
    public DatagramPacket receiveDatagramPacket;
    public InetAddress inetAddress;
    public byte[] receiveData;
}
