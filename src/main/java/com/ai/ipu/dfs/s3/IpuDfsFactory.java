/*
 * Builds MinIO-backed IFs clients from the entries in IpuDfsConfig.getDFSMap() and caches them
 * under the name returned by IpuDfsConfig.getFixedDfsName. getFsClient resolves settings through
 * getDfsEntity, builds an IpuMinioClient, wraps it in MinIOFs and stores it. All three caches are
 * ThreadLocal, so each thread builds and keeps its own clients, its own insecure flags and its own
 * current name. isInsecure reads the flag of the name most recently built on the calling thread.
 */
package com.ai.ipu.dfs.s3;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.s3.conf.IpuDfsConfig;
import com.ai.ipu.dfs.s3.entity.DfsEntity;
import com.ai.ipu.dfs.s3.minio.MinIOFs;

import io.minio.IpuMinioClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取fs客户端类
 */
public abstract class IpuDfsFactory {

    private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger(IpuDfsFactory.class);

    /**
     * Key of the fallback entry in the config map, used when a requested name has no entry of its
     * own.
     */
    private static final String DEFAULT_DFS_NAME = "default";

    /**
     * client安全模式
     */
    private static final ThreadLocal<Map<String, Boolean>> insecures = new ThreadLocal<Map<String, Boolean>>() {
        @Override
        protected Map<String, Boolean> initialValue() {
            return new HashMap<>();
        }
    };
    /**
     * 当前dfsname
     */
    private static final ThreadLocal<String> currDfsName = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return IpuDfsFactory.DEFAULT_DFS_NAME;
        }
    };
    /**
     * 已有的client对象
     */
    private static final ThreadLocal<Map<String, IFs>> clientsMap = new ThreadLocal<Map<String, IFs>>() {
        @Override
        protected Map<String, IFs> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * 获取fs客户端
     *
     * @return
     */
    public static IFs getFsClient(String dfsName) throws Exception {
        // The map belongs to the calling thread, so a client built on another thread is not found
        // here and is built again. The check is repeated inside the lock.
        if (!clientsMap.get().containsKey(IpuDfsConfig.getFixedDfsName(dfsName))) {
            synchronized (IpuDfsFactory.class) {
                if (!clientsMap.get().containsKey(IpuDfsConfig.getFixedDfsName(dfsName))) {
                    DfsEntity dfsConf = getDfsEntity(dfsName);

                    if (dfsConf != null) {
                        // Set only when a client is built, so isInsecure reports the last name
                        // built on this thread, not the last one fetched.
                        currDfsName.set(IpuDfsConfig.getFixedDfsName(dfsName));
                        insecures.get().put(IpuDfsConfig.getFixedDfsName(dfsName), dfsConf.isInsecure());

                        IpuMinioClient client = IpuMinioClient.builder().endpoint(dfsConf.getDfsUrl())
                                .region(dfsConf.getRegionName())
                                .credentials(dfsConf.getAccessKey(), dfsConf.getSecretKey())
                                .build();
                        clientsMap.get().put(IpuDfsConfig.getFixedDfsName(dfsName), new MinIOFs(client));
                    } else {
                        LOGGER.error("\u93b5\u53e5\u7b09\u9352\u767finio\u95b0\u5d87\u7586\u951b\u5c7e\u68e4\u5a09\u66de\u57b1\u5be4\u7c03inio\u9359\u30e6\u713a");
                    }
                }
            }
        }
        return clientsMap.get().get(IpuDfsConfig.getFixedDfsName(dfsName));
    }

    public static DfsEntity getDfsEntity(String dfsName) throws Exception {
        if (!IpuDfsConfig.getDFSMap().containsKey(IpuDfsConfig.getFixedDfsName(dfsName))) {
            // Example: "reports" with no entry of its own gets the "default" entry, which may
            // itself be null. A missing "default" entry, asked for by that exact name, raises
            // IpuException.
            if (!DEFAULT_DFS_NAME.equals(dfsName)) {
                return IpuDfsConfig.getDFSMap().get(DEFAULT_DFS_NAME);
            } else {
                LOGGER.error("\u5a0c\u2103\u6e41\u9366\u2565pu-s3.xml\u95b2\u5c7e\u58d8\u9352\u626e\u5df1\u942a\u4f80\u53a4\u7f03\ufffd");
                throw new IpuException("\u5a0c\u2103\u6e41\u9366\u2565pu-s3.xml\u95b2\u5c7e\u58d8\u9352\u626e\u5df1\u942a\u4f80\u53a4\u7f03\ufffd");
            }
        }
        return IpuDfsConfig.getDFSMap().get(IpuDfsConfig.getFixedDfsName(dfsName));
    }

    public static boolean isInsecure() {
        // Reads the flag stored by getFsClient for this thread's current name.
        return insecures.get().get(currDfsName.get());
    }
}
