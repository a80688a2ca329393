/*
 * Reads the dfs entries of the ipu-s3.xml classpath resource once, keyed by name, and caches them
 * in a static map. getDFSMap builds the map lazily under the class lock and names each entry
 * through getFixedDfsName, so an unnamed entry becomes "default".
 */
package com.ai.ipu.dfs.s3.conf;

import com.ai.ipu.dfs.s3.entity.DfsEntity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取classpath上的ipu-s3.xml
 */
public class IpuDfsConfig {

    private static final String CONFIG_FILE = "ipu-s3.xml";

    private static final String DEFAULT_DFS_NAME = "default";

    /**
     * Null until a read finishes. A parse error leaves it null, so the next call retries, while an
     * absent file caches an empty map for good.
     */
    private static Map<String, DfsEntity> dfsMap;

    /**
     * ipu-s3.xml中的dfs配置，以名字为key，只读一次；没有该文件时为空
     */
    public static synchronized Map<String, DfsEntity> getDFSMap() throws Exception {
        if (dfsMap == null) {
            Map<String, DfsEntity> map = new HashMap<>();
            InputStream input = IpuDfsConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
            if (input != null) {
                try (InputStream in = input) {
                    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getElementsByTagName("dfs");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element dfs = (Element) nodes.item(i);
                        // Missing attributes read as empty strings. A repeated name replaces the
                        // earlier entry, and insecure is true only for "true" in any letter case.
                        map.put(getFixedDfsName(dfs.getAttribute("name")), new DfsEntity(dfs.getAttribute("url"),
                                dfs.getAttribute("region"), dfs.getAttribute("accessKey"),
                                dfs.getAttribute("secretKey"), dfs.getAttribute("deleteToken"),
                                Boolean.parseBoolean(dfs.getAttribute("insecure"))));
                    }
                }
            }
            dfsMap = map;
        }
        return dfsMap;
    }

    /**
     * dfs名为空时取"default"
     */
    public static String getFixedDfsName(String dfsName) {
        return dfsName == null || dfsName.isEmpty() ? DEFAULT_DFS_NAME : dfsName;
    }
}
