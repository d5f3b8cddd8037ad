/*
 * Checks whether an IP address answers, either once through the system ping command or repeatedly
 * through InetAddress reachability probes. pingHeartCheck starts a Timer whose task calls
 * pingByInet and reports success to the stored PintCallback. Both probe methods share the failed
 * counter, and each reports fail and cancels the timer when Wi-Fi is down or the counter has
 * reached five. setIgnorePingResult suppresses that counter, and stopHeartCheck ends the periodic
 * checks.
 */
package com.cyvizo.xlink.core.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class PingUtil {

    public PingUtil(Context context) {
        this.context = context;
    }

    /**
     * success and steps are only ever incremented. failed resets after a reachable InetAddress
     * probe but keeps growing across ping command calls.
     */
    private int success, failed;
    private int steps;
    private String host;
    private Context context;
    private Timer timer;
    /**
     * Set only by pingHeartCheck, and the Wi-Fi-down branches call it without a null check, so a
     * callback must be stored before either probe method runs.
     */
    private PintCallback pintCallback;

    /***
     * ping 检查一次，并返回结果
     * @param ipaddress 检查网络的ip
     *
     */
    public String pingOnceCheck(String ipaddress) {
        String results = ping(ipaddress);
        System.out.println("ping = " + results);
        return results;
    }


    /***
     * Ping heart check
     */
    public String pingHeartCheck(String ipaddress, PintCallback callback) {
        // Cancelling the earlier timer keeps one heartbeat per instance, and resetting failed
        // makes the new run count its five failures from zero.
        if (timer != null) {
            timer.cancel();
        }
        this.pintCallback = callback;
        failed = 0;
        /***
         * 定时器，2秒钟执行一次
         */
        timer = new Timer();
        // The first probe runs after 1 s, then every 2 s.
        timer.schedule(new MyTimerTask(ipaddress), 1000, 2000);
        // Outcomes arrive only through the callback.
        String results = "";
        return results;
    }


    /**
     * 定时任务，每次执行检查 ip 是否可达，可达时回调 success
     */
    class MyTimerTask extends TimerTask {
        private String ip;

        MyTimerTask(String ip) {
            this.ip = ip;
        }

        @Override
        public void run() {
            //检查ping结果是否正常
            boolean pingByInet = pingByInet(ip);
            if (pingByInet) {
                // Failures reach the callback from inside pingByInet, through its Wi-Fi and
                // five-failure checks.
                pintCallback.success();
            }
        }
    }

    /**
     * While true, every probe starts with failed at zero, so failed never exceeds 1 and the
     * five-failure branch cannot fire.
     */
    private boolean isIgnorePingResult;

    /***
     * 通过命令行来发送ping，发送超时时间为2S
     *
     */
    public String ping(String ip) {
        String str = "";
        try {
            //断开wifi 的时候不计算失败次数
            if (isIgnorePingResult) {
                failed = 0;
            }
            if (failed >= 1) {
                System.out.println("failed = " + failed);
            }

            //如果WiFi没有连接，则认为连接没有了。
            boolean wifiConnected = NetUtil.isWifiConnected(context);
            if (!wifiConnected) {
                pintCallback.fail();
                stopHeartCheck();
                return "";
            }
            //失败次数达到 5 次
            if (failed == 5) {
                if (pintCallback != null) {
                    pintCallback.fail();
                    stopHeartCheck();
                }
            }
            host = ip;
            // -c 1 sends one echo request, and -w 2 makes the command exit within 2 seconds.
            String pingCommand = "ping -c 1 -w 2 " + ip;
            boolean isRoot = false;
            // execute the command on the environment interface
            Process      process = executeCmd(pingCommand, isRoot);
            if (process == null){
                pingError = true;
                return str;
            }
            // gets the input stream to get the output of the executed command
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            BufferedReader bufferedReader2 = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));

            // Blocks until ping exits. Its exit code picks the branch: 0 means a reply came, 1
            // means no reply, and anything else is an error described on stderr.
            int status = process.waitFor();

            pingError = false;

            steps++;

            if (status == 0) {
                // ping successful.
                int count = 0;
                String s = "";
                // At most two lines are read. The first increments count and success, and the
                // second hits the break, so str keeps only the second output line.
                while ((s = bufferedReader.readLine()) != null) {
                    if (count == 1) {
                        break;
                    } else {
                        count++;
                    }
                    success++;
                }
                str = str + s + "\n";
            } else if (status == 1) {
                // failed, no ping received
                str = str + "Request timed out" + "\n";
                failed++;
            } else {
                pingError = true;
                String line;
                while ((line = bufferedReader2.readLine()) != null)

                {
                    str = str + line + "\n";
                    // One failure is added per stderr line, so a three-line error adds 3.
                    failed++;
                }
            }
            process.destroy();
            return str;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /***
     * 通过 InetAddress 检查 ip 是否可达
     *
     */
    public boolean pingByInet(String ip) {
        //发送超时时间
        int TIME_OUT = 2000;

        //断开wifi 的时候不计算失败次数
        if (isIgnorePingResult) {
            failed = 0;
        }
        if (failed >= 1) {
            System.out.println("failed = " + failed);
        }

        //如果WiFi没有连接，则认为连接没有了。
        boolean wifiConnected = NetUtil.isWifiConnected(context);
        if (!wifiConnected) {
            pintCallback.fail();
            stopHeartCheck();
            return false;
        }
        //失败次数达到 5 次
        if (failed == 5) {
            //如果ping不通的次数达到5，认为小车离线。
            if (pintCallback != null) {
                pintCallback.fail();
                stopHeartCheck();
            }
        }
        boolean pingByInet = false;
        try {
            // Waits up to TIME_OUT ms, and an IOException counts as unreachable.
            pingByInet = InetAddress.getByName(ip).isReachable(TIME_OUT);
        } catch (IOException e) {
            e.printStackTrace();
            pingByInet = false;
        }
        // Resetting on a reply makes failed count consecutive misses. With misses on ticks 1 to 5,
        // tick 6 sees failed == 5, reports fail and cancels the timer.
        if (!pingByInet) {
            failed++;
        } else {
            failed = 0;
        }
        return pingByInet;

    }

    public static Process executeCmd(String cmd, boolean sudo){
        Process p = null;
        if (sudo) {
            try {
                // su -c receives the whole command string as one argument and runs it as root.
                p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                // exec(String) splits the command on whitespace, with no shell.
                p = Runtime.getRuntime().exec(cmd);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return p;
    }

    private boolean pingError;

    /***
     * 关闭ping
     *
     */
    public void stopHeartCheck() {
        // A probe already running finishes, but nothing further runs. pingHeartCheck replaces the
        // cancelled Timer.
        if (timer != null) {
            timer.cancel();
        }
    }

    /***
     * 断开wifi 的时候不计算失败次数
     *
     */
    public void setIgnorePingResult(boolean ignorePingResult) {
        isIgnorePingResult = ignorePingResult;
    }

    /**
     * ping 回调方法
     */
    public interface PintCallback {
        //成功
        void success();

        //失败
        void fail();
    }

}
