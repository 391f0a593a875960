/*
 * Robolectric tests drive UdpManager over the loopback interface, with Recorder objects as the
 * server and client listeners. Listener calls arrive on the main looper, so each wait in the tests
 * polls and idles that looper until the expected data shows up. The server Recorder answers every
 * datagram through replyUdpClient, so one send exercises both the server and the client receive
 * paths. Static fields carry the server port and the active listeners from one test to the next,
 * which is why the tests rely on their name order.
 */
package cn.com.beldelix.udp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.beldelix.udp.listener.OnUdpClientReceiveListener;
import cn.com.beldelix.udp.listener.OnUdpServerReceiveListener;
import cn.com.beldelix.udp.udp.UdpReplyData;
import cn.com.beldelix.udp.udp.UdpSendData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * UdpManager is a process-wide singleton whose receive threads outlive a test, so each test
 * starts from the state that the one before it left.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UdpManagerTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Chosen in test1 and reused by every later test; it stays 0 until test1 runs.
     */
    private static int sServerPort;
    /**
     * Replaced in test3 by the restarted listener, so that test4 checks the listener now serving.
     */
    private static Recorder sServer = new Recorder();
    private static Recorder sClient = new Recorder();

    /** As an app's listeners: the server answers each datagram with its own bytes. */
    private static class Recorder implements OnUdpServerReceiveListener, OnUdpClientReceiveListener {
        final List<DatagramPacket> packets = new ArrayList<>();
        final List<InetAddress> addresses = new ArrayList<>();
        final List<String> data = new ArrayList<>();

        @Override
        public void onUdpServerReceiveResult(DatagramPacket receiveDatagramPacket, InetAddress inetAddress, byte[] bytes) {
            // Records first, then echoes the same bytes back through the manager's reply path to
            // the packet's sender.
            onUdpClientReceiveResult(receiveDatagramPacket, inetAddress, bytes);
            UdpReplyData udpReplyData = new UdpReplyData();
            udpReplyData.receiveDatagramPacket = receiveDatagramPacket;
            udpReplyData.replyData = bytes;
            manager().replyUdpClient(udpReplyData);
        }

        @Override
        public void onUdpClientReceiveResult(DatagramPacket receiveDatagramPacket, InetAddress inetAddress, byte[] bytes) {
            // Fails unless the manager delivers on the main thread; the test thread has to idle
            // that looper for these calls to run.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            packets.add(receiveDatagramPacket);
            addresses.add(inetAddress);
            data.add(new String(bytes));
        }
    }

    private static UdpManager manager() {
        return UdpManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void send(InetAddress inetAddress, int port, String text) {
        UdpSendData udpSendData = new UdpSendData();
        udpSendData.inetAddress = inetAddress;
        udpSendData.port = port;
        udpSendData.data = text.getBytes();
        manager().sendUpdServer(udpSendData);
    }

    /**
     * Sleeps 20 ms and idles the main looper on each pass until done holds or time runs out; with
     * 10000 ms that is up to about 500 passes. It returns the final check, so false means the wait
     * timed out.
     */
    private static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /**
     * Counts the live threads whose name matches exactly; a count of 0 means the manager's receive
     * thread of that name has ended.
     */
    private static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals(name)).count();
    }

    private static void awaitThreadEnd(String name) throws InterruptedException {
        assertTrue(name + " still runs", idleUntil(() -> threads(name) == 0, 10000));
    }

    @Test
    public void test1EchoThroughServerAndClient() throws Exception {
        // Takes a port the system hands out as free and releases it at once, so the server can
        // bind it.
        try (DatagramSocket free = new DatagramSocket()) {
            sServerPort = free.getLocalPort();
        }
        manager().startUdpServer(sServerPort, sServer);
        manager().startUdpClient(sClient);
        // Goes out through the client socket; the server echoes to that source, where the client
        // listener hears it.
        send(LOOPBACK, sServerPort, "hello");

        assertTrue(idleUntil(() -> sClient.data.size() == 1, 10000));
        assertEquals(List.of("hello"), sServer.data);
        assertTrue(sServer.addresses.get(0).isLoopbackAddress());
        // The manager logs the received bytes in hex under the tag "UdpManager".
        assertTrue(ShadowLog.getLogsForTag("UdpManager").stream()
                .anyMatch(log -> log.msg.equals("accept udp data :68656C6C6F")));
        // The answer comes from the server port, to the port that the send went out from.
        assertEquals(List.of("hello"), sClient.data);
        // The packet's port is the sender's, here the server's port.
        assertEquals(sServerPort, sClient.packets.get(0).getPort());
    }

    @Test
    public void test2SendsInOrderAndReplyFromClientPort() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            peer.setSoTimeout(5000);
            // A send with a null address is lost without blocking the queue: the peer's first
            // datagram is "one".
            send(null, peer.getLocalPort(), "lost");
            send(LOOPBACK, peer.getLocalPort(), "one");
            send(LOOPBACK, peer.getLocalPort(), "two");
            DatagramPacket one = new DatagramPacket(new byte[16], 16);
            DatagramPacket two = new DatagramPacket(new byte[16], 16);
            peer.receive(one);
            peer.receive(two);
            assertEquals("one", new String(one.getData(), 0, one.getLength()));
            assertEquals("two", new String(two.getData(), 0, two.getLength()));
            // Both sends leave from one source port, the client socket's.
            assertEquals(one.getPort(), two.getPort());

            // The client's port, as the sends showed it, is where the client listener hears.
            peer.send(new DatagramPacket("ask".getBytes(), 3, LOOPBACK, one.getPort()));
            assertTrue(idleUntil(() -> sClient.data.size() == 2, 10000));
            assertEquals("ask", sClient.data.get(1));
            UdpReplyData udpReplyData = new UdpReplyData();
            // This packet carries the peer's address and port, so replyUdpServer sends the answer
            // back to the peer.
            udpReplyData.receiveDatagramPacket = sClient.packets.get(1);
            udpReplyData.replyData = "answer".getBytes();
            manager().replyUdpServer(udpReplyData);
            DatagramPacket answer = new DatagramPacket(new byte[16], 16);
            peer.receive(answer);
            assertEquals("answer", new String(answer.getData(), 0, answer.getLength()));
            assertEquals(one.getPort(), answer.getPort());
        }
    }

    @Test
    public void test3StopAndStartServerAgain() throws Exception {
        manager().stopUdpServer();
        // Wakes the server thread blocked in receive, so it can see the stop and end.
        send(LOOPBACK, sServerPort, "last");
        awaitThreadEnd("ServerUdpReceiveThread");

        Recorder restarted = new Recorder();
        manager().startUdpServer(sServerPort, restarted);
        send(LOOPBACK, sServerPort, "again");
        assertTrue(idleUntil(() -> restarted.data.contains("again") && sClient.data.contains("again"), 10000));
        // Later tests read sServer, so it must hold the listener now in use.
        sServer = restarted;

        // Started again while the old thread sleeps after a datagram: that thread keeps serving alone.
        idleUntil(() -> false, 1500);
        manager().stopUdpServer();
        // After the stop, the old thread still delivers this datagram before the restart below.
        send(LOOPBACK, sServerPort, "stopping");
        assertTrue(idleUntil(() -> restarted.data.contains("stopping"), 10000));
        manager().startUdpServer(sServerPort, restarted);
        idleUntil(() -> false, 1500);
        // The restart did not add a thread: the one thread that stayed is still serving.
        assertEquals(1, threads("ServerUdpReceiveThread"));
        send(LOOPBACK, sServerPort, "still");
        assertTrue(idleUntil(() -> restarted.data.contains("still"), 10000));
    }

    @Test
    public void test4StopAndStartClientAgain() throws Exception {
        manager().stopUdpClient();
        // The server's echo of "bye" wakes the client thread blocked in receive, so it can end.
        send(LOOPBACK, sServerPort, "bye");
        awaitThreadEnd("ClientUdpReceiveThread");

        // The closed client socket sends nothing until a new client receive replaces it.
        send(LOOPBACK, sServerPort, "closed");
        // Two "SendThread stop" entries in the captured log are taken as the sign that the send
        // thread has handled both sends.
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("UdpManager").stream()
                .filter(log -> log.msg.equals("SendThread stop")).count() == 2, 10000));
        Recorder restarted = new Recorder();
        manager().startUdpClient(restarted);
        // Up to five tries of 2.5 s each give the new client receive time to take over before
        // "fresh" gets through.
        for (int tries = 0; tries < 5 && restarted.data.isEmpty(); tries++) {
            send(LOOPBACK, sServerPort, "fresh");
            idleUntil(() -> !restarted.data.isEmpty(), 2500);
        }
        assertTrue(restarted.data.contains("fresh"));
        // The send made while the client was closed never reached the server.
        assertFalse(sServer.data.contains("closed"));

        // Started again while the old thread waits in receive: it ends, and leaves the socket open.
        manager().stopUdpClient();
        manager().startUdpClient(restarted);
        send(LOOPBACK, sServerPort, "old");
        // The old thread hands over "old" and then ends, leaving exactly one client thread.
        assertTrue(idleUntil(() -> restarted.data.contains("old") && threads("ClientUdpReceiveThread") == 1, 10000));
        send(LOOPBACK, sServerPort, "new");
        assertTrue(idleUntil(() -> restarted.data.contains("new"), 10000));
        DatagramPacket oldPacket = sServer.packets.get(sServer.data.indexOf("old"));
        // Both datagrams reached the server from one port, so the socket left open is still the
        // one in use.
        assertEquals(oldPacket.getPort(), sServer.packets.get(sServer.data.indexOf("new")).getPort());
    }
}
