/*
 * Exercises UdpSocketCommunicate directly, without the manager or any threads. It binds the server
 * socket on a free port, sends through the client socket, receives on the server, replies, and
 * receives the reply on the client. It then checks the length limits, the null-argument results
 * and the bind failure. A timer closes both sockets after 10 s, so a receive that never gets a
 * datagram fails instead of hanging.
 */
package cn.com.beldelix.udp.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UdpSocketCommunicateTest {

    @Test
    public void sendsReceivesAndRepliesThroughBothSockets() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        UdpSocketCommunicate udpSocketCommunicate = new UdpSocketCommunicate(RuntimeEnvironment.getApplication());
        udpSocketCommunicate.bindUdpServerPort(port);
        // A receive that waits for a datagram never sent fails once the sockets are closed.
        TimerTask closeSockets = new TimerTask() {
            @Override
            public void run() {
                udpSocketCommunicate.stopServerReceiveDatagramPacket();
                udpSocketCommunicate.stopClientReceiveDatagramPacket();
            }
        };
        // A daemon timer, so it cannot keep the JVM alive; it fires once, 10 s from now.
        new Timer(true).schedule(closeSockets, 10000);
        try {
            // The host-name overload resolves "localhost" before sending.
            assertTrue(udpSocketCommunicate.sendUdpServerDatagramPacket("localhost", port, "hello".getBytes()));
            UdpReceiveData received = udpSocketCommunicate.serverReceiveDatagramPacket();
            assertArrayEquals("hello".getBytes(), received.receiveData);
            assertTrue(received.inetAddress.isLoopbackAddress());

            assertTrue(udpSocketCommunicate.replyUdpClientDatagramPacket(received.receiveDatagramPacket, "hi".getBytes()));
            UdpReceiveData answer = udpSocketCommunicate.clientReceiveDatagramPacket();
            assertArrayEquals("hi".getBytes(), answer.receiveData);
            // The reply arrives from the server's bound port.
            assertEquals(port, answer.receiveDatagramPacket.getPort());

            // An empty datagram gives a zero-length array; a longer one than 5120 bytes is cut.
            udpSocketCommunicate.sendUdpServerDatagramPacket(InetAddress.getLoopbackAddress(), port, new byte[0]);
            assertEquals(0, udpSocketCommunicate.serverReceiveDatagramPacket().receiveData.length);
            byte[] big = new byte[6000];
            Arrays.fill(big, (byte) 7);
            udpSocketCommunicate.sendUdpServerDatagramPacket(InetAddress.getLoopbackAddress(), port, big);
            // Only the first 5120 bytes arrive; the other 880 are dropped.
            assertArrayEquals(Arrays.copyOf(big, 5120), udpSocketCommunicate.serverReceiveDatagramPacket().receiveData);

            // A null address, null data or a null packet gives false rather than an exception.
            assertFalse(udpSocketCommunicate.sendUdpServerDatagramPacket((InetAddress) null, port, big));
            assertFalse(udpSocketCommunicate.sendUdpServerDatagramPacket(InetAddress.getLoopbackAddress(), port, null));
            assertFalse(udpSocketCommunicate.replyUdpClientDatagramPacket(null, big));
            assertFalse(udpSocketCommunicate.replyUdpServerDatagramPacket(received.receiveDatagramPacket, null));
            // Names under ".invalid" never resolve, so the host-name overload lets
            // UnknownHostException reach the caller.
            assertThrows(UnknownHostException.class,
                    () -> udpSocketCommunicate.sendUdpServerDatagramPacket("no-such-host.invalid", port, big));
            // A port that another socket holds is not bound, and the caller hears of it.
            try (DatagramSocket busy = new DatagramSocket()) {
                UdpSocketCommunicate second = new UdpSocketCommunicate(RuntimeEnvironment.getApplication());
                assertThrows(SocketException.class, () -> second.bindUdpServerPort(busy.getLocalPort()));
                second.stopClientReceiveDatagramPacket();
            }
        } finally {
            // Runs in finally so the sockets close even when an assertion fails before the timer
            // fires.
            closeSockets.run();
        }
    }
}
