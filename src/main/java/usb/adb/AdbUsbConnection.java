/*
 * Runs the ADB protocol over one USB interface. The constructor picks a bulk in endpoint and a
 * bulk out endpoint, and the connection keeps a table of open streams keyed by local id.
 * ReadThread waits for completed USB requests, pairs each header with its payload and passes whole
 * packets to handlePacket, which hands them to the session or to the stream named by their local
 * id. Streams queue outgoing packets through enqueueWrite, and WriteThread sends each one as a
 * header transfer and then a payload transfer. Both threads report failures to connectListener,
 * and startThreads starts both before openSession begins a session.
 */
package usb.adb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.LinkedBlockingQueue;

import app.adb.AdbConnector;
import app.adb.TcpForwarder;

/**
 * adb 设备
 */
public class AdbUsbConnection {

    /**
     * AdbDevice Context
     */
    public final Context context;

    /**
     * Fixed by the constructor: new read requests are bound to inEndpoint, and every bulk write
     * goes to outEndpoint.
     */
    public final UsbDeviceConnection usbConnection;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;


    /**
     * Maps local id to stream. Every access is synchronized on the array itself, because the read
     * thread looks streams up while streams may be created and closed on other threads.
     */
    public final SparseArray<AdbStream> streams = new SparseArray<>();

    public final ReadThread reader = new ReadThread();

    public final WriteThread writer = new WriteThread();


    /**
     * Local ids start at 1 and only grow, so no id is reused within a connection and 0 is never
     * registered; handlePacket relies on this when it reads a zero local id in A_OPEN as no stream
     * yet.
     */
    public int nextLocalId = 1;

    public boolean verbose = false;

    /**
     * Cleared by openSession and by either I/O thread on error; it is set true only through
     * setConnected.
     */
    public boolean connected = false;

    public ConnectListener connectListener;
    public AdbConnector session;


    /**
     * Throws IllegalArgumentException if the interface lacks a bulk endpoint in either direction.
     * Endpoints of other transfer types are skipped, and if several bulk endpoints share a
     * direction, the last one listed is kept.
     */
    public AdbUsbConnection(UsbDeviceConnection usbConnection, UsbInterface intf, Context context) {
        this.usbConnection = usbConnection;

        this.context = context;

        // Pooled requests are closed first because obtainInRequest hands them out as they are,
        // still bound to whatever connection initialized them rather than to usbConnection.
        BufferPools.closeRequests();

        // 查找端点
        UsbEndpoint inEndpoint = null;
        UsbEndpoint outEndpoint = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            final UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            throw new IllegalArgumentException("not all endpoints found");
        }
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;

    }


    /**
     * 开始会话
     */
    public final void openSession() {
        // Any previous session is closed and connected cleared before the new connector starts, so
        // stale connection state is never reported. The new one is set before it starts, as the
        // phone's AUTH may come back at once.
        if (session != null) {
            session.close();
        }
        connected = false;
        AdbConnector connector = new AdbConnector(this);
        connector.setOnConnectListener(connectListener);
        session = connector;
        connector.start();
    }

    /**
     * Returns null when no stream has that id, including after unregisterStream or stopThreads has
     * removed it.
     */
    public final AdbStream getStream(int localId) {
        AdbStream stream;
        synchronized (streams) {
            stream = streams.get(localId);
        }
        return stream;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Packets that arrive before the first openSession are dropped with no log.
     */
    public final void forwardToSession(AdbPacket packet) {
        if (session == null) {
            return;
        }
        session.onPacket(packet);
    }

    /**
     * Dispatches one complete packet by its command. It returns the stream's onPacket result, or
     * true when no stream handled the packet (unknown ids, ignored commands, logged errors).
     */
    public final boolean handlePacket(AdbPacket p) {
        boolean success = true;

        switch (p.getCommand()) {

            // A_SYNC
            case 1129208147:
                if (verbose) {
                    logDebug("[[ A_SYNC ]]");
                }
                throw new RuntimeException("======== A_SYNC not test=====================");

            // A_CNXN
            case 1314410051:
                if (verbose) {
                    logDebug("[[ A_CNXN ]]");
                }
                // 连接，准备交互数据流
                forwardToSession(p);
                break;

            // A_OPEN
            case 1313165391:
                if (verbose) {
                    logDebug("[[ A_OPEN ]]");
                }
                // 打开一个新数据流
                if (p.getRemoteId() != 0 && p.getLocalId() == 0) {

                    // An A_OPEN whose sender id is set and whose local id is still zero asks this
                    // side to open a stream. A destination such as "tcp:8080" becomes port 8080
                    // and a TcpForwarder, which gets a fresh local id from the AdbStream
                    // constructor.
                    String destination = p.getPayloadString();
                    Log.d("TAG", "handlePacket: "+destination);
                    if (destination.startsWith("tcp:")) {
                        // Integer.parseInt throws NumberFormatException if the text after the
                        // prefix is not a number, and that exception leaves handlePacket.
                        final int port = Integer.parseInt(destination.replaceFirst("tcp:", ""));
                        AdbStream stream = new TcpForwarder(this, port);
                        // The remote id must be set before sendOkay, because the OKAY header
                        // carries both ids.
                        stream.setRemoteId(p.getRemoteId());
                        stream.sendOkay();
                    } else {
                        logError("A_OPEN not handled: " + destination);
                    }
                }
                break;

            // A_OKAY
            case 1497451343:
                if (verbose) {
                    logDebug("[[ A_OKAY ]]");
                }
                // 回执
                if (p.getRemoteId() != 0 && p.getLocalId() != 0) {
                    // setRemoteId keeps only the first nonzero id, so the first OKAY for a stream
                    // fixes its remote id and later OKAYs leave it unchanged.
                    AdbStream stream = getStream(p.getLocalId());
                    if (stream != null) {
                        // 设置stream的远程通道对象
                        stream.setRemoteId(p.getRemoteId());
                        success = stream.onPacket(p);
                    } else {
                        logError("A_OKAY ERROR socket not found remote=" + p.getRemoteId() + ", local=" + p.getLocalId());
                    }
                }
                break;

            // A_CLSE
            case 1163086915:
                if (verbose) {
                    logDebug("[[ A_CLSE ]]");
                }
                // 关闭一个数据流
                if (p.getRemoteId() != 0) {
                    // CLSE only requires a nonzero remote id. A zero local id finds no stream and
                    // is logged, since id 0 is never registered.
                    AdbStream stream = getStream(p.getLocalId());
                    if (stream != null) {
                        success = stream.onPacket(p);
                    } else {
                        logError("A_CLSE ERROR socket not found remote=" + p.getRemoteId() + ", local=" + p.getLocalId());
                    }
                }
                break;

            // A_WRTE
            case 1163154007:
                if (verbose) {
                    logDebug("[[ A_WRTE ]]");
                }
                // 数据流数据传输
                if (p.getRemoteId() != 0 && p.getLocalId() != 0) {
                    AdbStream stream = getStream(p.getLocalId());
                    if (stream != null) {
                        // 回执
                        stream.sendOkay();
                        // The OKAY is queued before the stream sees the data, so the
                        // acknowledgement does not wait on the stream's own handling.
                        success = stream.onPacket(p);
                    } else {
                        logError("A_WRTE ERROR socket not found remote=" + p.getRemoteId() + ", local=" + p.getLocalId());
                    }
                }
                break;

            // A_AUTH
            case 1213486401:
                // 认证交给会话处理
                session.dispatchCommand(p);
                break;

            case 0:
            default:
                // Command 0 is ignored with no log; any other unknown command is only logged.
                if (p.getCommand() != 0) {
                    logError("handle_packet: what is " + p.getCommand());
                }
                break;

        }

        return success;
    }

    /**
     * @return 设备是否已经连接成功
     */
    public boolean isConnected() {
        return connected;
    }

    public void logDebug(String msg) {
        Log.d("AdbDevice", msg);
    }

    public void logError(String msg) {
        Log.e("AdbDevice", msg);
    }


    /**
     * Reuses a pooled in-request when there is one. Otherwise it builds a new request bound to
     * inEndpoint.
     */
    public UsbRequest obtainInRequest() {
        UsbRequest request = BufferPools.obtainRequest();
        if (request == null) {
            request = new UsbRequest();
            request.initialize(usbConnection, inEndpoint);
            logDebug("++++++++obtainInRequest+++++" + request.hashCode());
        }
        return request;
    }

    /**
     * Called from the AdbStream constructor, so the stream is in the table, and can be found by
     * handlePacket, before its subclass fields are set.
     */
    public int registerStream(AdbStream stream) {
        synchronized (streams) {
            int id = nextLocalId++;
            streams.put(id, stream);
            return id;
        }
    }

    /**
     * markClosed runs while streams is locked, so the stream's onClosed also runs under that lock.
     */
    public void unregisterStream(AdbStream stream) {
        synchronized (streams) {
            // 标记已经关闭
            stream.markClosed();
            // 移除
            int id = stream.getLocalId();
            streams.remove(id);
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * 启动
     */
    public void startThreads() {
        // Both I/O threads run before openSession, so the write queue is already being drained
        // when the session begins.
        reader.start();
        writer.start();

        // 开会话
        openSession();
    }

    /**
     * Only sets flags and interrupts the writer; the reader leaves its loop after its current
     * requestWait returns. Each stream is marked closed but not unregistered, and then the whole
     * table is cleared.
     */
    public void stopThreads() {
        reader.shutdown();
        writer.shutdown();
        synchronized (streams) {
            for (int i = streams.size() - 1; i >= 0; i--) {
                streams.valueAt(i).markClosed();
            }
            streams.clear();
        }
        if (session != null) {
            session.setOnConnectListener(null);
        }
    }

    public void setOnConnectListener(ConnectListener listener) {
        this.connectListener = listener;
    }


    /**
     * Reads by waiting for completed USB requests, each of which carries its AdbPacket as client
     * data. next is the packet whose header read is pending, and data is the packet whose payload
     * read is pending; a completion that matches neither is discarded. A header with no payload is
     * dispatched at once, and one with a payload is dispatched only when it completes a second
     * time.
     */
    public class ReadThread extends Thread {

        public volatile boolean stopped;

        public ReadThread() {
            super("UsbReadThread");
        }

        public void shutdown() {
            stopped = true;
        }

        @Override
        public void run() {
            // Set up before the loop so that a header packet exists for the first completion to
            // match.
            AdbPacket next = BufferPools.obtainPacket();

            next.bindConnection(AdbUsbConnection.this);
            AdbPacket data = null;
            while (!stopped) {
                // 获取刚发送的输入请求
                UsbRequest response = usbConnection.requestWait();
                // 整个连接被关闭则会导致返回 null
                if (response == null) {
                    // A null result ends the thread without reporting a disconnect, unlike the
                    // error branch below.
                    break;
                }

                AdbPacket packet = ((AdbPacket) response.getClientData());
                // 释放
                response.setClientData(null);

                // A completed packet with both ids zero counts as a broken read: the device is
                // marked disconnected, the listener is told and the thread exits.
                if (packet.getRemoteId() != 0 || packet.getLocalId() != 0) {

                    if (packet == next) {
                        // 捕捉到包头，带数据时先等数据到达
                        if (packet.getDataLength() > 0) {
                            // Held back as data until the same packet completes again, and only
                            // then dispatched with its payload.
                            packet.prepareWrite(AdbUsbConnection.this);
                            data = packet;
                            packet = null;
                        }
                        next = null;
                    } else if (packet == data) {
                        data = null;
                    } else {
                        // Not the expected header or payload, so it is neither dispatched nor
                        // replaced.
                        packet = null;
                    }

                    if (packet != null) {
                        // 新的包头
                        next = BufferPools.obtainPacket();
                        //判断命令
                        handlePacket(packet);

                        // A new header packet is taken before handlePacket runs and is bound to
                        // this connection after it.
                        next.bindConnection(AdbUsbConnection.this);
                    }

                    // Each request goes back to the pool for its own direction; obtainInRequest
                    // reuses only in-requests.
                    if (response.getEndpoint() == outEndpoint) {
                        BufferPools.releaseOutRequest(response);
                    } else {
                        BufferPools.releaseInRequest(response);
                    }

                } else {
                    logError("**************** usb read error packet ****************");

                    connected = false;
                    if (connectListener != null) {
                        connectListener.onDisconnected();
                    }
                    break;
                }

            }
        }

    }

    /**
     * Sends queued packets one at a time, in queue order. The queue holds at most 10 packets, so
     * enqueue blocks its caller while the queue is full, and that caller can be the read thread
     * sending an OKAY.
     */
    public class WriteThread extends Thread {

        public LinkedBlockingQueue<AdbPacket> queue = new LinkedBlockingQueue<>(10);
        public volatile boolean stopped = false;

        public WriteThread() {
            super("UsbWriteThread");
        }

        /**
         * The interrupt frees a blocked take so that the loop sees stopped.
         */
        public void shutdown() {
            stopped = true;
            interrupt();
        }

        /**
         * 加入发送队列
         * @param packet 包
         * @return 是否成功
         */
        public boolean enqueue(AdbPacket packet) {
            // An interrupt while waiting for space drops the packet and reports a disconnect to
            // the listener, but leaves connected unchanged.
            try {
                queue.put(packet);
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                logError("not put write queue");

                if (connectListener != null) {
                    connectListener.onDisconnected();
                }
                return false;
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                synchronized (this) {
                    AdbPacket packet = null;
                    try {
                        // Blocks until a packet arrives. On interrupt, packet stays null and
                        // stopped is checked again.
                        packet = queue.take();
                    } catch (InterruptedException ignored) {
                    }

                    if (!stopped) {

                        if (packet == null) {
                            continue;
                        }

                        boolean error = false;
                        int dataLength = packet.getDataLength();

                        // 发送包头
                        packet.getHeaderBuffer().flip();
                        // flip sets the position to 0, and the transfer sends exactly 24 bytes,
                        // the header size, from the start of the backing array, with a 1000 ms
                        // timeout.
                        int transferred = usbConnection.bulkTransfer(outEndpoint, packet.getHeaderBuffer().array(), 0, 24, 1000);
                        if (transferred != 24) {
                            Log.e("AdbDevice", "**************** write head error **************** ");
                            error = true;
                        }

                        // 发送数据
                        if (dataLength > 0) {
                            // The payload goes out as a second bulk transfer of exactly
                            // getDataLength bytes from the start of its array.
                            packet.getPayload().flip();
                            if (usbConnection.bulkTransfer(outEndpoint, packet.getPayload().array(), 0, dataLength, 1000) != dataLength) {
                                Log.e("AdbDevice", "**************** write data error **************** ");
                                error = true;
                            }
                        }

                        // An error marks the device disconnected and reports it, but the thread
                        // keeps taking packets.
                        if (error) {
                            connected = false;
                            if (connectListener != null) {
                                connectListener.onDisconnected();
                            }
                        }

                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * May block while the write queue is full, and returns false only if interrupted while
     * waiting.
     */
    public boolean enqueueWrite(AdbPacket packet) {
        return writer.enqueue(packet);
    }

}
