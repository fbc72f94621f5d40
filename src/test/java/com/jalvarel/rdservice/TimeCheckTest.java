package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.misc.ITimeServer;
import com.jalvarel.rdservice.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The clock check the management server asks for at registration: the service asks the NTP host
 * of preferences.xml for the time and tells the status screen when the device clock is behind it
 * by more than the set difference.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeCheckTest extends AppTestSupport {
    static final long HOUR = 3600000;

    private final List<NtpServer> ntpServers = new ArrayList<>();
    private MainActivity main;

    @After
    public void stopNtpServers() {
        for (NtpServer ntp : ntpServers) {
            ntp.socket.close();
        }
    }

    @Test
    public void clockBehindTheNetworkTimeIsShown() throws Exception {
        startWithNtp(new NtpServer(HOUR, true), "60");

        waitFor("the clock dialog", () -> clockDialogs().size() == 1);
        String message = clockDialogs().get(0);
        String shown = message.substring(message.indexOf('(') + 1, message.lastIndexOf(')'));
        long networkTime = DateFormat.getDateTimeInstance().parse(shown).getTime();
        assertTrue(message, Math.abs(networkTime - (System.currentTimeMillis() + HOUR)) < 5000);
    }

    @Test
    public void noDialogWithinTheDifferenceOrWithoutNetworkTime() throws Exception {
        startWithNtp(new NtpServer(HOUR / 6, true), "3600");
        assertEquals(0, clockDialogs().size());

        // a host that does not answer: the local time
        startWithNtp(new NtpServer(0, false), "60");
        assertEquals(0, clockDialogs().size());
        long time = Injector.getInstance(ITimeServer.class).getTime().getTime();
        assertTrue(Math.abs(time - System.currentTimeMillis()) < 5000);
    }

    /**
     * Starts the app with preferences.xml naming the NTP server and the difference (seconds), and
     * the service with the status screen open; returns when the service has asked for the time.
     */
    private void startWithNtp(NtpServer ntp, String difference) throws IOException {
        stopService();
        String settings = "<Settings><Setting key=\"ntp_host\" value=\"127.0.0.1:" + ntp.socket.getLocalPort() + "\"/>"
                + "<Setting key=\"ntp_timeout\" value=\"1\"/><Setting key=\"ntp_time_difference\" value=\"" + difference + "\"/></Settings>";
        Files.write(new File(publicFolder(), "preferences.xml").toPath(), settings.getBytes(StandardCharsets.UTF_8));
        app.onCreate();
        if (main == null) {
            main = track(Robolectric.buildActivity(MainActivity.class).setup()).get();
            startServer("status=OK\nsyncTime=true\n");
            plugSensor(SERIAL);
        }
        startService();
        waitFor("the time query", () -> ntp.queries.get() > 0);
        waitForBackgroundTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages of the clock dialogs shown so far. */
    static List<String> clockDialogs() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Check the device clock".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    /** An SNTP server on loopback whose clock is ahead of the device by the given time. */
    class NtpServer {
        final DatagramSocket socket;
        final AtomicInteger queries = new AtomicInteger();

        NtpServer(long ahead, boolean answers) throws IOException {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            ntpServers.add(this);
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                        socket.receive(packet);
                        NtpV3Impl request = new NtpV3Impl();
                        request.setDatagramPacket(packet);
                        TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + ahead);
                        NtpV3Impl reply = new NtpV3Impl();
                        reply.setMode(NtpV3Packet.MODE_SERVER);
                        reply.setVersion(NtpV3Packet.VERSION_3);
                        reply.setStratum(1);
                        reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                        reply.setReferenceTime(now);
                        reply.setReceiveTimeStamp(now);
                        reply.setTransmitTime(now);
                        DatagramPacket answer = reply.getDatagramPacket();
                        answer.setSocketAddress(packet.getSocketAddress());
                        if (answers) {
                            socket.send(answer);
                        }
                        queries.incrementAndGet();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }
}
