/*
 * Runs an embedded HTTP server on a fixed port inside an Android service that starts the server
 * only when bound. onBind probes the port on a background thread and, if nothing answers, posts to
 * the handler to build the server, which posts again to start it. Server start, stop and error
 * events are forwarded to ServerManager, and onDestroy shuts the server down.
 */
package com.cyvizo.xcs.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.cyvizo.mbservice.localservice.server.ServerManager;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public class LiveService extends Service {

    private Server mServer;
    /**
     * The same fixed port is both probed and listened on; nothing in this class changes it.
     */
    private int port = 12332;
    /**
     * Tied to the thread that constructs the service, so posted work runs there rather than on the
     * probe thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
    }

    /**
     * 判断网络端口是否可用
     *
     * @param port 被检测的端口
     * @return 是否可用
     */
    private boolean isPortAvaliable(int port) {
        InetAddress theAddress = null;
        try {
            theAddress = InetAddress.getLocalHost();
            // A successful connect means something already listens on the port, so the port counts
            // as taken.
            Socket socket = new Socket(theAddress, port);
            System.out.println("本机已经使用了端口：" + port);
            socket.close();
            return false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // 只有抛出异常的时候才说明端口可用
            e.printStackTrace();
        }
        // Reached when the connect fails or the local host can't be resolved; both cases count as
        // available.
        return true;
    }

    private void startWebServer(int port) {
        mServer = AndServer.webServer(this)
                .port(port)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        // 服务启动成功
                        try {
                            // The port is passed as a string; an exception here is printed and not
                            // rethrown.
                            ServerManager.onServerStart(LiveService.this, port + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStopped() {
                        // 服务器关闭
                        ServerManager.onServerStop(LiveService.this);
                    }

                    @Override
                    public void onException(Exception e) {
                        // 服务启动失败
                        e.printStackTrace();
                        ServerManager.onServerError(LiveService.this, e.getMessage());
                    }
                })
                .build();

        // Startup runs on a later handler turn, after the server object has been assigned.
        handler.post(() -> {
            startServer();
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The server is not started here; only onBind starts it.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    private void startServer() {
        if (mServer != null) {
            mServer.startup();
        }
    }

    private void stopServer() {
        if (mServer != null) {
            mServer.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The probe runs on its own thread because the socket connect blocks.
        new Thread(() -> {
            boolean isAvailable = isPortAvaliable(port);
            if (isAvailable) {
                handler.post(() -> {
                    startWebServer(port);
                });
            } else {
                System.out.println("port 已经被占用");
            }
        }).start();
        // No binder is returned; binding serves only to trigger the start.
        return null;
    }
}
