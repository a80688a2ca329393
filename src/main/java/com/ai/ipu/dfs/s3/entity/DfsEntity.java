/*
 * Holds the connection settings of one dfs entry as IpuDfsConfig reads them from ipu-s3.xml:
 * endpoint URL, region, key pair, the token passed to delete calls, and whether certificate checks
 * are skipped. Values are set only in the constructor.
 */
package com.ai.ipu.dfs.s3.entity;

/**
 * ipu-s3.xml中一个dfs的配置
 */
public class DfsEntity {
    private String dfsUrl;
    private String regionName;
    private String accessKey;
    private String secretKey;
    private String deleteToken;
    private boolean insecure;

    /**
     * Missing XML attributes arrive here as empty strings, not null.
     */
    public DfsEntity(String dfsUrl, String regionName, String accessKey, String secretKey, String deleteToken,
                     boolean insecure) {
        this.dfsUrl = dfsUrl;
        this.regionName = regionName;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.deleteToken = deleteToken;
        this.insecure = insecure;
    }

    public String getDfsUrl() {
        return dfsUrl;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getDeleteToken() {
        return deleteToken;
    }

    public boolean isInsecure() {
        return insecure;
    }
}
