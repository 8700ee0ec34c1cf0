/*
 * Works out which of two network regions the IDE can reach, stores it in
 * CodeElfPersistentState.region, and keeps a static reachability flag that other code reads
 * through getReachableState. checkRegion first probes the host of the stored region. If no region
 * is stored or that probe fails, initRegion probes both hosts at once through
 * getConnectedRegionAsync and stores whichever answers. When neither answers, it may warn the user
 * and starts a timer that keeps retrying until one does. Every probe comes down to
 * isReachableBySocket, a timed socket connect to port 443.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.RegionEnum;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CheckRegionStatus
 */
public class CheckRegionStatus {

    private static final Logger log = LoggerFactory.getLogger(CheckRegionStatus.class);

    // Socket是否可用
    private static boolean isReachableBySocket = false;
    /**
     * Connect timeout for each probe. The two region probes run concurrently, so one detection
     * round waits about 8 seconds when both fail, not 16.
     */
    private static final int SOCKET_TIME_OUT_MS = 8000;
    /**
     * With TIMER_DELAY_MS, the retry task first runs 500 ms after scheduling and then every 60
     * seconds until a region is found.
     */
    private static final int TIMER_PERIOD_MS = 60000;
    private static final int TIMER_DELAY_MS = 500;

    /**
     * Probes on the calling thread and blocks until the probe, and any fallback detection,
     * finishes.
     */
    public static void checkRegion(Project project) {
        String regionTemp = CodeElfPersistentState.getInstance().region;
        if (regionTemp == null || regionTemp.isEmpty()) {
            initRegion(project);
            return;
        } else {
            // A stored value equal to the YELLOW type probes the Y host, and any other non-empty
            // value probes the G host.
            String host = RegionEnum.YELLOW.getType().equals(regionTemp) ?
                    EnvUtils.getProperty(EnvPropertiesKey.Y_PING_HOST) :
                    EnvUtils.getProperty(EnvPropertiesKey.G_PING_HOST);
            // Gives back the stored region when its host answered and null otherwise. A null leads
            // to full detection, which may replace the stored region.
            String checkRegion = getReachableRegionState(host, SOCKET_TIME_OUT_MS, regionTemp);
            if (checkRegion == null) {
                initRegion(project);
            } else {
                // Set only when the stored region answered; initRegion sets it itself when it finds
                // a region.
                isReachableBySocket = true;
            }
            return;
        }
    }

    private static void initRegion(Project project) {
        String initRegionTemp =
                getConnectedRegionAsync(EnvUtils.getProperty(EnvPropertiesKey.Y_PING_HOST),
                        EnvUtils.getProperty(EnvPropertiesKey.G_PING_HOST));
        if (initRegionTemp != null) {
            CodeElfPersistentState.getInstance().region = initRegionTemp;
            isReachableBySocket = true;
            return;
        } else {
            // Warns only while the flag is still false, so a session that reached a host earlier
            // gets no warning.
            if (!getReachableState()) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("network.unavailable"),
                        new NotificationAction(I18nBundle.message("network.unavailable.view.help.doc")) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent anActionEvent,
                                                        @NotNull Notification notification) {
                                BrowserUtil.browse(CommonBundle.message("codemate.network.help"));
                            }
                        });
            }

            // Each failed detection creates its own Timer, with its own background thread. The
            // task cancels that timer after its first success, and until then it retries every 60
            // seconds.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    String getRegionTemp = getConnectedRegionAsync(
                            EnvUtils.getProperty(EnvPropertiesKey.Y_PING_HOST),
                            EnvUtils.getProperty(EnvPropertiesKey.G_PING_HOST));
                    if (getRegionTemp != null) {
                        CodeElfPersistentState.getInstance().region = getRegionTemp;
                        isReachableBySocket = true;
                        timer.cancel();
                    }
                }
            }, TIMER_DELAY_MS, TIMER_PERIOD_MS);
        }
    }

    /**
     * getConnectedRegionAsync
     */
    private static String getConnectedRegionAsync(String yHost, String gHost) {
        // Both probes start at once on the common fork-join pool. Any exception is logged and
        // turned into null, so neither future completes exceptionally.
        CompletableFuture<String> yFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return getReachableRegionState(yHost, SOCKET_TIME_OUT_MS, RegionEnum.YELLOW.getType());
            } catch (Exception e) {
                log.error("Get Region by socket failed! {}", e.getMessage());
                return null;
            }
        });
        CompletableFuture<String> gFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return getReachableRegionState(gHost, SOCKET_TIME_OUT_MS, RegionEnum.GREEN.getType());
            } catch (Exception e) {
                log.error("Get Region by socket failed! {}", e.getMessage());
                return null;
            }
        });

        // Completes with the first non-null result, or with null once both probes have failed.
        CompletableFuture<Object> anyOfFuture = new CompletableFuture<>();
        // complete only takes effect the first time, so when both hosts answer, whichever probe
        // finishes first decides the region.
        yFuture.thenAccept(result -> {
            if (result != null) {
                anyOfFuture.complete(result);
            }
        });
        gFuture.thenAccept(result -> {
            if (result != null) {
                anyOfFuture.complete(result);
            }
        });
        // Runs after both probes have ended. If a success already completed anyOfFuture, this call
        // has no effect; otherwise both results are null and the future completes with null.
        CompletableFuture.allOf(yFuture, gFuture).thenRun(() -> anyOfFuture.complete(
                yFuture.join() != null ? yFuture.join() : gFuture.join()));
        // Blocks until anyOfFuture completes. For example, if yellow times out after 8 s while
        // green connects in 200 ms, this returns green's type after about 200 ms without waiting
        // for yellow.
        return Optional.ofNullable(anyOfFuture.join()).map(Object::toString).orElse(null);
    }

    /**
     * Get the region where the IP is located status
     *
     * @return region where the IP is located status：green、yellow、null
     */
    public static String getReachableRegionState(String host, int socketTimeOut, String region) {
        // Turns a successful connect into the given region label, so callers get a region or null
        // instead of a boolean.
        boolean connectState = isReachableBySocket(host, socketTimeOut);
        return connectState ? region : null;
    }

    /**
     * Check whether the host can be reached by an SSL socket on port 443
     *
     * @return true if the socket connected
     */
    public static boolean isReachableBySocket(String host, int socketTimeOut) {
        SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // try-with-resources closes the socket right after the check, so each probe opens and
        // drops one connection.
        try (SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket()) {
            SocketAddress socketAddress = new InetSocketAddress(host, 443);
            // A timeout after socketTimeOut ms or any other connect error throws, and the catch
            // below logs it and returns false. Only the connection is opened; nothing is read or
            // written, so no TLS handshake is started.
            socket.connect(socketAddress, socketTimeOut);
            if (socket.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error("Connect address {} failed! {}", host, e.getMessage());
            return false;
        }
    }

    /**
     * Reports the static flag set by successful detection. This class never sets it back to false.
     */
    public static boolean getReachableState() {
        return isReachableBySocket;
    }

    /**
     * wait connect network notify
     *
     * @param project project to show the notification in
     */
    public static void warnConnecting(@NotNull Project project) {
        // Shows a waiting-for-network warning with the same help-document action that initRegion
        // attaches.
        NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("wait.connect.network"),
            new NotificationAction(I18nBundle.message("network.unavailable.view.help.doc")) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent anActionEvent,
                                            @NotNull Notification notification) {
                    BrowserUtil.browse(CommonBundle.message("codemate.network.help"));
                }
            });
    }
}
