/*
 * Stand-in for the platform's kd.bos.mservice.ServiceInfoFactory, the
 * platform's view of its nodes. The nodes of one machine register in a
 * registry folder (setting `registry.dir`, default <java.io.tmpdir>/pigeon-registry),
 * one file <instance id>.node each; a registered node is live while its RPC
 * endpoint answers.
 */
package kd.bos.mservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.NetAddressUtils;

public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public static Path getRegistryDir() {
        Path dir = Paths.get(System.getProperty("registry.dir", System.getProperty("java.io.tmpdir") + File.separator + "pigeon-registry"));
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new IllegalStateException("registry folder " + dir, e);
        }
    }

    /**
     * @return the live registered nodes
     */
    public List<ServiceInfo> getServiceList() {
        List<ServiceInfo> serviceList = new ArrayList<>();
        File[] nodeFiles = getRegistryDir().toFile().listFiles((dir, name) -> name.endsWith(".node"));
        for (File nodeFile : nodeFiles == null ? new File[0] : nodeFiles) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(nodeFile.toPath())) {
                props.load(in);
            } catch (IOException e) {
                continue; // unregistered meanwhile
            }
            String appIds = props.getProperty("appIds");
            ServiceInfo serviceInfo = new ServiceInfo(props.getProperty("instanceId"), props.getProperty("ip"),
                    Integer.parseInt(props.getProperty("rpcPort")), appIds == null ? null : appIds.split(","), false);
            if (isAlive(serviceInfo)) {
                serviceList.add(serviceInfo);
            }
        }
        return serviceList;
    }

    private static boolean isAlive(ServiceInfo serviceInfo) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(serviceInfo.getIp(), serviceInfo.getRpcPort()), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Registers this node (called by SysServiceLayerManager at start).
     */
    public void register() throws IOException {
        Properties props = new Properties();
        props.setProperty("instanceId", Instance.getInstanceId());
        props.setProperty("ip", NetAddressUtils.getLocalIpAddress());
        props.setProperty("rpcPort", String.valueOf(Instance.getRpcPort()));
        if (Instance.getAppIds() != null) {
            props.setProperty("appIds", String.join(",", Instance.getAppIds()));
        }
        Path tmp = getRegistryDir().resolve(Instance.getInstanceId() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            props.store(out, null);
        }
        Files.move(tmp, getRegistryDir().resolve(Instance.getInstanceId() + ".node"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public void unregister() throws IOException {
        Files.deleteIfExists(getRegistryDir().resolve(Instance.getInstanceId() + ".node"));
    }
}
