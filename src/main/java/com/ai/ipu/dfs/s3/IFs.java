package com.ai.ipu.dfs.s3;

import com.ai.ipu.dfs.s3.entity.BucketEntity;

import io.minio.http.Method;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.InputStream;
import java.util.List;

/**
 * fs客户端接口类
 */
public interface IFs {
    /**
     * 文件上传
     *
     * @param bucket     bucket
     * @param inputStream 文件输入流
     * @param size  文件长度
     * @param uuidName   标识名
     * @return
     */
    boolean uploadFile(BucketEntity bucket, InputStream inputStream, Integer size, String uuidName,
                       String contentType) throws Exception;

    /**
     * 文件上传
     *
     * @param bucket     信息
     * @param srcFile    源文件
     * @param uuidName   标识名
     * @return
     * @throws Exception
     */
    boolean uploadFile(BucketEntity bucket, String srcFile, String uuidName,
                       String contentType) throws Exception;

    /**
     * 通过文件在s3上的文件名获取文件（注意文件可能很大，及时关闭流）
     */
    InputStream downloadFile(BucketEntity bucket, String uuidName) throws Exception;

    /**
     * 下载文件至本地
     *
     * @param bucket   信息
     * @param uuidName 文件在s3上的文件名
     * @param filePath 文件下载到本地地址
     * @throws Exception
     */
    boolean downloadFile(BucketEntity bucket, String uuidName, String filePath) throws Exception;

    /**
     * 获取文件
     *
     * @param bucket   信息
     * @param uuidName 文件的uuid名
     * @return
     * @throws Exception
     */
    String getDownloadUrl(BucketEntity bucket, Method method, String uuidName, Integer expires) throws Exception;

    /**
     * 获取全部bucket
     *
     * @param bucket
     * @return
     * @throws Exception
     */
    List<Bucket> getAllBuckets(BucketEntity bucket) throws Exception;

    /**
     * 根据文件前缀查询文件
     *
     * @param bucket   信息
     * @param prefix   前缀
     * @param maxNum 限定条数
     * @return
     * @throws Exception
     */
     List<Item> getAllByPrefix(BucketEntity bucket, String prefix, Integer maxNum,Boolean recursive) throws Exception;



    /**
     * 删除文件
     *
     * @param bucket      文件信息
     * @param uuidName    文件的obj-id名
     * @param deleteToken 权限码
     * @return
     * @throws Exception
     */
    boolean deleteFile(BucketEntity bucket, String uuidName, String deleteToken) throws Exception;

    /**
     * 创建bucket
     *
     * @param bucket 文件信息
     * @return
     */
    boolean createBucket(BucketEntity bucket) throws Exception;

    /**
     * Only answers whether the bucket is there; it never creates one. In MinIOFs the bucket name
     * and region from the entity are passed on as given.
     */
    boolean isBucketExist(BucketEntity bucket) throws Exception;

    /**
     * 删除
     *
     * @param bucket      文件信息
     * @param deleteToken token码
     * @return
     * @throws Exception
     */
    boolean deleteBucket(BucketEntity bucket, String deleteToken) throws Exception;
}
