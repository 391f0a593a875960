/*
 * Runs the app's UDP traffic through one process-wide instance that owns a single
 * UdpSocketCommunicate. Each start method sets a volatile run flag and a listener, then starts a
 * receive thread. That thread loops: a blocking receive, a post of the result to mHandler, then a
 * one-second sleep. mHandler calls whichever listener is current, on its looper thread. Sends and
 * replies go onto one single-thread executor, so they run off the caller in the order they were
 * queued, and their boolean results are discarded. Stopping clears a flag, and the exiting receive
 * thread closes its socket.
 */
package cn.com.beldelix.udp.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.beldelix.udp.listener.OnUdpClientReceiveListener;
import cn.com.beldelix.udp.listener.OnUdpServerReceiveListener;
import cn.com.beldelix.udp.udp.UdpReceiveData;
import cn.com.beldelix.udp.udp.UdpReplyData;
import cn.com.beldelix.udp.udp.UdpSendData;
import cn.com.beldelix.udp.udp.UdpSocketCommunicate;
import cn.com.beldelix.udp.utils.HexUtils;
import cn.com.beldelix.udp.utils.UdpLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpManager {
    private static final String TAG = "UdpManager";
    /**
     * Message codes that mHandler's switch uses to choose which listener gets a received
     * UdpReceiveData.
     */
    private static final int HANDLER_SERVER_RECEIVE_RESULT = 1;
    private static final int HANDLER_CLIENT_RECEIVE_RESULT = 2;
    private volatile static UdpManager mUdpManager = null;
    private OnUdpServerReceiveListener mOnUdpServerReceiveListener = null;
    private OnUdpClientReceiveListener mOnUdpClientReceiveListener = null;
    private UdpSocketCommunicate mUdpSocketCommunicate = null;
    /**
     * One worker thread, so queued sends and replies run one at a time in the order the public
     * methods queued them.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    private Context mContext = null;
    /**
     * These flags are written by start and stop on the caller's thread and read by the receive
     * loops, hence volatile, so a stop is seen at the next loop check.
     */
    private volatile boolean mServerReceiveThreadRun = true;
    private volatile boolean mClientReceiveThreadRun = true;
    /**
     * Holds the client thread started most recently. An older client loop compares itself with
     * this value and exits, and only the current thread closes the client socket.
     */
    private volatile ClientUdpReceiveThread mClientUdpReceiveThread = null;
    /**
     * Built during construction, so it binds to the Looper of the thread that first calls
     * getInstance. That thread needs a Looper or construction fails, and every listener callback
     * runs on it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The listener is read when the message is dispatched, not when the datagram arrives.
            // A listener replaced or set to null in between gets or drops the queued datagram.
            switch(msg.what) {
                case HANDLER_SERVER_RECEIVE_RESULT:
                    if(mOnUdpServerReceiveListener != null) {
                        UdpReceiveData udpReceiveData = (UdpReceiveData) msg.obj;
                        mOnUdpServerReceiveListener.onUdpServerReceiveResult(udpReceiveData.receiveDatagramPacket, udpReceiveData.inetAddress, udpReceiveData.receiveData);
                    }
                break;
                case HANDLER_CLIENT_RECEIVE_RESULT:
                    if(mOnUdpClientReceiveListener != null) {
                        UdpReceiveData udpReceiveData = (UdpReceiveData) msg.obj;
                        mOnUdpClientReceiveListener.onUdpClientReceiveResult(udpReceiveData.receiveDatagramPacket, udpReceiveData.inetAddress, udpReceiveData.receiveData);
                    }
                    break;
            }
            // Returning false lets Handler.handleMessage run as well; it does nothing here because
            // the Handler is not subclassed.
            return false;
        }
    });

    /**
     * Keeps only the application context. Creating UdpSocketCommunicate makes the unbound server
     * socket and the client socket here, before any start call.
     */
    private UdpManager(Context context) {
        mContext = context.getApplicationContext();
        mUdpSocketCommunicate = new UdpSocketCommunicate(mContext);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static synchronized UdpManager getInstance(Context context) {
        synchronized (UdpManager.class) {
            if (mUdpManager == null) {
                mUdpManager = new UdpManager(context.getApplicationContext());
            }
            return mUdpManager;
        }
    }

    /**
     * The flag and listener are set before the thread starts, so the loop sees them on its first
     * pass. A bind error, such as a port in use, starts no receive thread; a receive thread left
     * running from before a stop goes on serving its socket.
     */
    public void startUdpServer(int updServerPort, OnUdpServerReceiveListener onUdpServerReceiveListener) {
        try {
            mServerReceiveThreadRun = true;
            mOnUdpServerReceiveListener = onUdpServerReceiveListener;
            mUdpSocketCommunicate.bindUdpServerPort(updServerPort);
            ServerUdpReceiveThread serverUdpReceiveThread = new ServerUdpReceiveThread();
            serverUdpReceiveThread.setName("ServerUdpReceiveThread");
            serverUdpReceiveThread.start();
            UdpLog.e(TAG, "start udp server receive , port->" + updServerPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No bind happens here. The client receives on the ephemeral port its socket got when it was
     * created or reopened, so it sees only datagrams sent to that port, such as replies to its own
     * sends. Storing the new thread before start makes any earlier client thread exit after its
     * current receive and sleep.
     */
    public void startUdpClient(OnUdpClientReceiveListener onUdpClientReceiveListener) {
       try {
           mClientReceiveThreadRun = true;
           mOnUdpClientReceiveListener = onUdpClientReceiveListener;
           ClientUdpReceiveThread clientUdpReceiveThread = new ClientUdpReceiveThread();
           clientUdpReceiveThread.setName("ClientUdpReceiveThread");
           mClientUdpReceiveThread = clientUdpReceiveThread;
           clientUdpReceiveThread.start();
           UdpLog.e(TAG, "start udp client receive ");
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Only clears the flag. The loop exits once the blocking receive returns and the one-second
     * sleep ends; the receive thread then closes the socket. A start before then keeps the server's
     * thread running, and ends the client's old thread without closing the socket.
     */
    public void stopUdpServer() {
        mServerReceiveThreadRun = false;
    }

    public void stopUdpClient() {
        mClientReceiveThreadRun = false;
    }

    /**
     * Swallows interruption, which also clears the interrupt status, so interrupting a receive
     * thread does not end its loop.
     */
    private void threadSleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a datagram that the server socket received. The reply is sent from the server
     * socket, so its source port is the bound server port.
     */
    private boolean replyUpdClient(UdpReplyData udpReplyClientData) {
        return replyUpdClient(udpReplyClientData.receiveDatagramPacket, udpReplyClientData.replyData);
    }

    /**
     * Returns false on any null argument or an IOException. A true result only means the datagram
     * was handed to the socket.
     */
    private boolean replyUpdClient(DatagramPacket receiveDatagramPacket, byte[] bytes) {
        if (mUdpSocketCommunicate == null || receiveDatagramPacket == null || bytes == null) {
            return false;
        } else {
            try {
                return mUdpSocketCommunicate.replyUdpClientDatagramPacket(receiveDatagramPacket, bytes);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Answers a datagram that the client socket received, sending back through the client socket
     * to the sender's address and port.
     */
    private boolean replyUpdServer(UdpReplyData udpReplyServerData) {
        return replyUpdServer(udpReplyServerData.receiveDatagramPacket, udpReplyServerData.replyData);
    }

    private boolean replyUpdServer(DatagramPacket receiveDatagramPacket, byte[] bytes) {
        if (mUdpSocketCommunicate == null || receiveDatagramPacket == null || bytes == null) {
            return false;
        }
        else {
            try {
                return mUdpSocketCommunicate.replyUdpServerDatagramPacket(receiveDatagramPacket , bytes);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * A null inetAddress throws in the log line before any send, and the catch turns that into
     * false.
     */
    private boolean sendUpdServer(InetAddress inetAddress, int port, byte[] bytes) {
        if (mUdpSocketCommunicate == null) {
            return false;
        }
        try {
            UdpLog.e(TAG, "sendUpdServer :" + inetAddress.getHostAddress());
            return mUdpSocketCommunicate.sendUdpServerDatagramPacket(inetAddress, port, bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only queues the work and returns at once; the outcome never reaches the caller. The fields
     * of udpSendServerData are read when the task runs, so changing them after this call changes
     * what is sent.
     */
    public synchronized void sendUpdServer(UdpSendData udpSendServerData) {
        mSingleThreadExecutor.execute(new SendUdpServerThread(udpSendServerData));
    }

    /**
     * Replies through the client socket to whoever sent receiveDatagramPacket; the result is
     * discarded.
     */
    public synchronized void replyUdpServer(UdpReplyData udpReplyServerData) {
        mSingleThreadExecutor.execute(new ReplyUdpServerThread(udpReplyServerData));
    }

    /**
     * Replies through the server socket, so it fails quietly once a server stop has closed that
     * socket.
     */
    public synchronized void replyUdpClient(UdpReplyData udpReplyClientData) {
        mSingleThreadExecutor.execute(new ReplyUdpClientThread(udpReplyClientData));
    }

    /**
     * Blocks until a datagram arrives. UdpSocketCommunicate turns a failed receive into null
     * rather than an exception, so nothing is posted and the loop keeps going until its flag is
     * cleared.
     */
    private void serverReceiveUdpData() throws Exception {
        UdpLog.e(TAG, "serverReceiveUdpData running");
        UdpReceiveData udpReceiveData = mUdpSocketCommunicate.serverReceiveDatagramPacket();
        if(udpReceiveData != null) {
            byte[] bytes = udpReceiveData.receiveData;
            UdpLog.e(TAG, "accept udp data :" + HexUtils.bytesToHex(bytes));
            // The message carries the UdpReceiveData to mHandler. Its receiveDatagramPacket still
            // wraps the shared receive buffer, which the next receive zeroes and refills; only
            // receiveData is a separate copy.
            mHandler.obtainMessage(HANDLER_SERVER_RECEIVE_RESULT, udpReceiveData).sendToTarget();
        }
    }

    private void clientReceiveUdpData() throws Exception {
        UdpLog.e(TAG, "clientReceiveUdpData running");
        // Takes the same path as the server receive, but on the client socket.
        // UdpSocketCommunicate reopens that socket on a new ephemeral port if a stop closed it.
        UdpReceiveData udpReceiveData = mUdpSocketCommunicate.clientReceiveDatagramPacket();
        if(udpReceiveData != null) {
            byte[] bytes = udpReceiveData.receiveData;
            UdpLog.e(TAG, "accept udp data :" + HexUtils.bytesToHex(bytes));
            mHandler.obtainMessage(HANDLER_CLIENT_RECEIVE_RESULT, udpReceiveData).sendToTarget();
        }
    }

    private void stopServerReceiveUdpData() {
        mUdpSocketCommunicate.stopServerReceiveDatagramPacket();

    }

    private void stopClientReceiveUdpData() {
        mUdpSocketCommunicate.stopClientReceiveDatagramPacket();
    }

    /**
     * Executor task for one queued send; a null UdpSendData is skipped without notice.
     */
    private class SendUdpServerThread implements Runnable {
        private UdpSendData mUdpSendData = null;

        public SendUdpServerThread(UdpSendData udpSendData) {
            this.mUdpSendData = udpSendData;
        }

        @Override
        public void run() {
            try{
                UdpLog.e(TAG, "SendThread run");
                if (this.mUdpSendData != null) {
                    sendUpdServer(this.mUdpSendData.inetAddress, this.mUdpSendData.port, this.mUdpSendData.data);
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                UdpLog.e(TAG, "SendThread stop");
            }
        }
    }

    /**
     * Executor task that answers a datagram through the server socket; its boolean result is
     * dropped.
     */
    private class ReplyUdpClientThread implements Runnable {
        private UdpReplyData mUdpReplyData = null;

        public ReplyUdpClientThread(UdpReplyData udpReplyData) {
            this.mUdpReplyData = udpReplyData;
        }

        @Override
        public void run() {
            try{
                UdpLog.e(TAG, "ReplyUdpClientThread run");
                if (this.mUdpReplyData != null) {
                    replyUpdClient(this.mUdpReplyData);
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                UdpLog.e(TAG, "ReplyUdpClientThread stop");
            }
        }
    }

    /**
     * Executor task that answers a datagram through the client socket; its boolean result is
     * dropped.
     */
    private class ReplyUdpServerThread implements Runnable {
        private UdpReplyData mUdpReplyData = null;

        public ReplyUdpServerThread(UdpReplyData udpReplyData) {
            this.mUdpReplyData = udpReplyData;
        }

        @Override
        public void run() {
            try{
                UdpLog.e(TAG, "ReplyUdpServerThread run");
                if (mUdpReplyData != null) {
                    replyUpdServer(this.mUdpReplyData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                UdpLog.e(TAG, "ReplyUdpServerThread stop");
            }
        }
    }

    /**
     * Loops receive-then-sleep on the server socket while mServerReceiveThreadRun is true; an
     * exception from the receive step also ends the loop.
     */
    private class ServerUdpReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                UdpLog.e(TAG, "ServerUdpReceiveThread run");
                while(mServerReceiveThreadRun) {
                    serverReceiveUdpData();
                    // Pauses one second after each datagram, so at most about one is handed out
                    // per second. Faster arrivals wait in the socket's receive buffer.
                    threadSleep(1000);
                }
            } catch(Exception e) {
                UdpLog.e(TAG, "ServerUdpReceiveThread catch : " + e.getMessage());
            } finally {
                UdpLog.e(TAG, "ServerUdpReceiveThread stop");
                // Runs on every exit, so the server socket is closed and the next startUdpServer
                // makes a new one. Until then, replies through the server socket fail.
                stopServerReceiveUdpData();
            }
        }
    }

    /**
     * Closing on exit also closes the socket used for sends and server replies until the next
     * client receive reopens it. A thread that a later startUdpClient replaced ends and leaves the
     * socket to the new one.
     */
    private class ClientUdpReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                UdpLog.e(TAG, "ClientUdpReceiveThread run");
                // Ends when the flag is cleared or a newer startUdpClient has replaced this
                // thread. Both checks run only after a receive returns and the sleep ends.
                while(mClientReceiveThreadRun && mClientUdpReceiveThread == this) {
                    clientReceiveUdpData();
                    threadSleep(1000);
                }
            } catch(Exception e) {
                UdpLog.e(TAG, "ClientUdpReceiveThread catch : " + e.getMessage());
            } finally {
                UdpLog.e(TAG, "ClientUdpReceiveThread stop");
                if (mClientUdpReceiveThread == this) {
                    stopClientReceiveUdpData();
                }
            }
        }
    }
}
