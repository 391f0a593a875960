/*
 * Callback for each datagram the bound server port receives, delivered through UdpManager's
 * handler.
 */
package cn.com.beldelix.udp.listener;

import java.net.DatagramPacket;
import java.net.InetAddress;

public interface OnUdpServerReceiveListener {
    public abstract void onUdpServerReceiveResult(DatagramPacket receiveDatagramPacket, InetAddress inetAddress, byte[] data);
}
