/*
 * Callback for each datagram the client socket receives, delivered through UdpManager's handler.
 */
package cn.com.beldelix.udp.listener;

import java.net.DatagramPacket;
import java.net.InetAddress;

public interface OnUdpClientReceiveListener {
    public abstract void onUdpClientReceiveResult(DatagramPacket receiveDatagramPacket, InetAddress inetAddress, byte[] data);
}
