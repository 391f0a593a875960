/*
 * Input for a reply: the received packet whose sender is answered, and the bytes.
 */
package cn.com.beldelix.udp.udp;

import java.net.DatagramPacket;

public class UdpReplyData {
    public DatagramPacket receiveDatagramPacket;
    public byte[] replyData;
}
