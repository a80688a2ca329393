/*
 * Value object naming a bucket, its region and the dfs entry it belongs to; all three are fixed by
 * the constructor, as there are no setters.
 */
package com.ai.ipu.dfs.s3.entity;

/**
 * bucket信息：所属dfs名、bucket名与区域
 */
public class BucketEntity {
    private String dfsName;
    private String bucketName;
    private String regionName;

    public BucketEntity(String dfsName, String bucketName, String regionName) {
        this.dfsName = dfsName;
        this.bucketName = bucketName;
        this.regionName = regionName;
    }

    public String getDfsName() {
        return dfsName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getRegionName() {
        return regionName;
    }
}
