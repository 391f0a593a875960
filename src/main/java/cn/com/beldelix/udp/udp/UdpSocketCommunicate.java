/*
 * Holds the two datagram sockets behind UdpManager. The server socket is created unbound with
 * address reuse and is bound later to a chosen port; the client socket sits on an ephemeral port.
 * Each receive copies one datagram from a 5120-byte buffer kept per socket into an exactly sized
 * array, and wraps it with its sender in a UdpReceiveData; an I/O failure returns null. Sends go
 * out on the client socket, and replies go to a received packet's source address through whichever
 * socket the caller names.
 */
package cn.com.beldelix.udp.udp;

import android.content.Context;

import cn.com.beldelix.udp.utils.HexUtils;
import cn.com.beldelix.udp.utils.UdpLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class UdpSocketCommunicate {
    private static final String TAG = "UdpSocketCommunicate";
    private DatagramSocket mServerDatagramSocket = null ;
    private DatagramSocket mClientDatagramSocket = null;
    /**
     * Each buffer is reused for every receive on its socket and zeroed first. A datagram longer
     * than 5120 bytes is cut to this size by the receive.
     */
    private byte[] mServerReceiveBytes = new byte[1024 * 5];
    private byte[] mClientReceiveBytes = new byte[1024 * 5];
    private Context mContext = null;

    public UdpSocketCommunicate(Context context) {
        this.mContext = context;
        try {
            // Created unbound so SO_REUSEADDR can be set before bindUdpServerPort binds it. A
            // failure is printed and leaves the field null or without address reuse.
            mServerDatagramSocket = new DatagramSocket(null); 	// for server receive
            mServerDatagramSocket.setReuseAddress(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Binds at once to a free ephemeral port on all local addresses. Datagrams sent from
            // here carry that port, so replies come back to it.
            mClientDatagramSocket = new DatagramSocket(); 	// for client send
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors, including a port already in use, are printed and thrown to the caller. A socket
     * closed by a stop is first replaced with a new unbound one that reuses the address like the
     * first.
     */
    public void bindUdpServerPort(int receivePort) throws IOException {
        try {
            if (mServerDatagramSocket.isClosed()) {
                mServerDatagramSocket = new DatagramSocket(null); 	// for server receive
                mServerDatagramSocket.setReuseAddress(true);
            }
            // For example, port 9000 binds on all local addresses. A second call without a stop
            // throws because the socket is already bound.
            mServerDatagramSocket.bind(new InetSocketAddress(receivePort));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public UdpReceiveData clientReceiveDatagramPacket() {
        UdpReceiveData udpReceiveData = null;
        if(mClientDatagramSocket == null) {
            UdpLog.e(TAG, "mClientDatagramSocket is null");
            return udpReceiveData;
        }
        Arrays.fill(mClientReceiveBytes, (byte)0);
        try {
            // The packet wraps the shared buffer, so the data of the returned
            // receiveDatagramPacket is overwritten by the next client receive; receiveData is the
            // copy that lasts.
            DatagramPacket datagramPacket = new DatagramPacket(mClientReceiveBytes, mClientReceiveBytes.length);
            if(datagramPacket == null) {
                return udpReceiveData;
            }
            // A socket closed by a client stop is replaced here with one on a new ephemeral port,
            // so peers replying to the old port are no longer heard.
            if (mClientDatagramSocket.isClosed()) {
                mClientDatagramSocket = new DatagramSocket();
            }
            // Blocks until a datagram arrives. Closing the socket from another thread makes this
            // throw, and the catch turns that into a null result.
            mClientDatagramSocket.receive(datagramPacket);
            InetAddress inetAddress = datagramPacket.getAddress();
            // For example, a 12-byte datagram gives a buffer of capacity 12, filled by one append,
            // whose backing array is exactly the 12 received bytes.
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(datagramPacket.getLength());
            byteArrayBuffer.append(mClientReceiveBytes, 0, datagramPacket.getLength());
            byte[] bytes = byteArrayBuffer.buffer();
            UdpLog.e(TAG, "receive datagram packet is " + HexUtils.bytesToHex(bytes));
            udpReceiveData = new UdpReceiveData();
            udpReceiveData.receiveData = bytes;
            udpReceiveData.inetAddress = inetAddress;
            udpReceiveData.receiveDatagramPacket = datagramPacket;
         } catch (IOException e) {
            e.printStackTrace();
        }
        return udpReceiveData;
    }

    public UdpReceiveData serverReceiveDatagramPacket() {
        UdpReceiveData udpReceiveData = null;
        if(mServerDatagramSocket == null) {
            UdpLog.e(TAG, "mServerDatagramSocket is null");
            return udpReceiveData;
        }
        Arrays.fill(mServerReceiveBytes, (byte)0);
        try {
            DatagramPacket datagramPacket = new DatagramPacket(mServerReceiveBytes, mServerReceiveBytes.length);
            if(datagramPacket == null) {
                return udpReceiveData;
            }
            // Unlike the client receive, a closed server socket is not reopened here, so every
            // call after a stop fails and returns null.
            mServerDatagramSocket.receive(datagramPacket);
            InetAddress inetAddress = datagramPacket.getAddress();
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(datagramPacket.getLength());
            byteArrayBuffer.append(mServerReceiveBytes, 0, datagramPacket.getLength());
            byte[] bytes = byteArrayBuffer.buffer();
            UdpLog.e(TAG, "receive datagram packet is " + HexUtils.bytesToHex(bytes));
            udpReceiveData = new UdpReceiveData();
            udpReceiveData.receiveData = bytes;
            udpReceiveData.inetAddress = inetAddress;
            udpReceiveData.receiveDatagramPacket = datagramPacket;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return udpReceiveData;
    }

    /**
     * Closing also makes a receive blocked on this socket throw; closing an already closed socket
     * does nothing.
     */
    public void stopServerReceiveDatagramPacket() {
        try {
            if(mServerDatagramSocket != null){
                mServerDatagramSocket.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void stopClientReceiveDatagramPacket() {
        try {
            if(mClientDatagramSocket != null) {
                mClientDatagramSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies to a client that reached the server socket. The reply is sent from the server
     * socket, so its source port is the bound server port.
     */
    public boolean replyUdpClientDatagramPacket(DatagramPacket receiveDatagramPacket, byte[] bytes) throws IOException {
        return replyUdpDatagramPacket(mServerDatagramSocket, receiveDatagramPacket, bytes);
    }

    /**
     * Replies to a server that answered the client socket, sending from the client socket's
     * ephemeral port.
     */
    public boolean replyUdpServerDatagramPacket(DatagramPacket receiveDatagramPacket, byte[] bytes) throws IOException {
        return replyUdpDatagramPacket(mClientDatagramSocket, receiveDatagramPacket, bytes);
    }

    /**
     * The host string may need a name lookup, and an unknown host throws UnknownHostException to
     * the caller.
     */
    public boolean sendUdpServerDatagramPacket(String ip, int port, byte[] bytes) throws IOException {
        return sendUdpServerDatagramPacket(InetAddress.getByName(ip), port, bytes);
    }

    public boolean sendUdpServerDatagramPacket(InetAddress inetAddress, int port, byte[] bytes) {
        return sendUdpDatagramPacket(mClientDatagramSocket, inetAddress, port, bytes);
    }

    /**
     * A true result only means the datagram was handed to the socket, since UDP reports no
     * delivery. A port outside 0 to 65535 makes the packet constructor throw, which returns false.
     */
    public boolean sendUdpDatagramPacket(DatagramSocket datagramSocket, InetAddress inetAddress, int port, byte[] bytes) {
        if(datagramSocket == null || inetAddress == null || bytes == null) {
            return false;
        }
        else {
            try {
                DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, inetAddress, port);
                datagramSocket.send(datagramPacket);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean replyUdpDatagramPacket(DatagramSocket datagramSocket, DatagramPacket receiveDatagramPacket, byte[] bytes) {
        if(datagramSocket == null || bytes == null || receiveDatagramPacket == null) {
            return false;
        }
        else {
            try {
                // For a received packet this is the sender's address and port, so a datagram that
                // came from port 40000 is answered at port 40000.
                SocketAddress sendAddress = receiveDatagramPacket.getSocketAddress();
                DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, sendAddress);
                datagramSocket.send(datagramPacket);
                return  true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
