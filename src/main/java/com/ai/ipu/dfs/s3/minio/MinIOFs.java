/*
 * Carries out the IFs operations by building MinIO argument objects from a BucketEntity's bucket
 * and region names and passing them to one shared IpuMinioClient. Uploads create the bucket when
 * it is absent. Deleting a file or a bucket first checks the caller's token against the
 * deleteToken of the DfsEntity that IpuDfsFactory.getDfsEntity resolves for the bucket's dfsName.
 * Deleting a bucket empties it first, because an S3 bucket must be empty before it can be removed.
 * Listing sizes and link lifetimes are clamped to fixed ranges before the request is sent.
 */
package com.ai.ipu.dfs.s3.minio;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.s3.IFs;
import com.ai.ipu.dfs.s3.IpuDfsFactory;
import com.ai.ipu.dfs.s3.entity.BucketEntity;
import com.ai.ipu.dfs.s3.entity.DfsEntity;
import com.google.common.base.Objects;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.IpuMinioClient;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveBucketArgs;
import io.minio.RemoveObjectArgs;
import io.minio.RemoveObjectsArgs;
import io.minio.http.Method;
import io.minio.messages.Bucket;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;
import io.minio.messages.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 基于MinIO的fs客户端实现
 */
@NonJavaDoc
public class MinIOFs implements IFs {

    private static final transient ILogger log = IpuLoggerFactory.createLogger(MinIOFs.class);
    /**
     * Supplied by IpuDfsFactory and used for every call. This class never closes or replaces it.
     */
    private IpuMinioClient client;

    public MinIOFs(IpuMinioClient client) {
        this.client = client;
    }

    @Override
    public boolean createBucket(BucketEntity bucket) throws Exception {
        // The bucket is created only when absent. The result is a second existence check, so a
        // bucket that is already there also yields true.
        if (!isBucketExist(bucket)) {
            client.makeBucket(MakeBucketArgs.builder().bucket(bucket.getBucketName()).region(bucket.getRegionName()).build());
        }
        return isBucketExist(bucket);
    }

    @Override
    public boolean deleteBucket(BucketEntity bucket, String deleteToken) throws Exception {
        DfsEntity dfsEntity = IpuDfsFactory.getDfsEntity(bucket.getDfsName());
        // The request is refused if either token is empty or the two differ, so an unset
        // deleteToken in config blocks every delete.
        if (StringUtil.isEmpty(deleteToken) || StringUtil.isEmpty(dfsEntity.getDeleteToken()) || !Objects.equal(deleteToken, dfsEntity.getDeleteToken())) {
            throw new IpuException("无删除权限");
        } else {
            // Objects are removed before the bucket, since removeBucket fails on a bucket that
            // still holds objects.
            deleteFiles(bucket);
            client.removeBucket(RemoveBucketArgs.builder().bucket(bucket.getBucketName()).region(bucket.getRegionName())
                    .build());
            return !isBucketExist(bucket);
        }
    }

    private void deleteFiles(BucketEntity bucket) throws Exception {
        // The recursive listing reaches objects under every prefix, not only the top level.
        Iterable<io.minio.Result<Item>> files = client.listObjects(
                ListObjectsArgs.builder().bucket(bucket.getBucketName()).recursive(true).build());
        Iterator<io.minio.Result<Item>> iterator = files.iterator();
        List<DeleteObject> objects = new LinkedList<>();
        if (iterator != null) {
            while (iterator.hasNext()) {
                io.minio.Result<Item> result = iterator.next();
                // get() throws if this listing page failed, which aborts the delete before any
                // object is removed.
                Item item = result.get();
                objects.add(new DeleteObject(item.objectName()));
            }
        }
        // The MinIO client performs removeObjects lazily, so looping over the results is what runs
        // the deletion. Each result yields one object that failed, and that object is logged.
        Iterable<io.minio.Result<DeleteError>> results = client.removeObjects(
                RemoveObjectsArgs.builder().bucket(bucket.getBucketName()).objects(objects).build());
        for (io.minio.Result<DeleteError> result : results) {
            DeleteError error = result.get();
            log.error("Error in deleting object " + error.objectName() + "; " +
                    error.message());
        }

    }

    @Override
    public boolean deleteFile(BucketEntity bucket, String uuidName, String deleteToken) throws Exception {
        DfsEntity dfsEntity = IpuDfsFactory.getDfsEntity(bucket.getDfsName());
        // Same token rule as deleteBucket. Success is reported once removeObject returns, without
        // checking that the object existed.
        if (StringUtil.isEmpty(deleteToken) || StringUtil.isEmpty(dfsEntity.getDeleteToken()) || !Objects.equal(deleteToken, dfsEntity.getDeleteToken())) {
            throw new IpuException("无删除权限");
        } else {
            client.removeObject(
                    RemoveObjectArgs.builder().bucket(bucket.getBucketName()).object(uuidName).region(bucket.getRegionName()).build());
            return true;
        }

    }

    @Override
    public InputStream downloadFile(BucketEntity bucket, String uuidName) throws Exception {
        // The caller owns the returned stream and must close it.
        return client.getObject(
                GetObjectArgs.builder().bucket(bucket.getBucketName()).region(bucket.getRegionName()).object(uuidName).build());
    }

    @Override
    public boolean downloadFile(BucketEntity bucket, String uuidName, String filePath) throws Exception {
        // true means the write returned. Read or write failures reach the caller as exceptions.
        InputStream stream = downloadFile(bucket, uuidName);
        FileUtil.writeFile(stream, filePath);
        return true;
    }


    @Override
    public List<Bucket> getAllBuckets(BucketEntity bucket) throws Exception {
        // The bucket argument is ignored, and every bucket visible to the client's credentials is
        // returned.
        return client.listBuckets();
    }

    @Override
    public List<Item> getAllByPrefix(BucketEntity bucket, String prefix, Integer maxNum, Boolean recursive) throws Exception {
        List<Item> objectList = new ArrayList<>();
        Integer max;
        // Example: maxNum 0 or 250 becomes 100, and 20 stays 20.
        if (maxNum < 1 || maxNum > 100) {
            max = 100;
        } else {
            max = maxNum;
        }

        Iterable<io.minio.Result<Item>> results;
        // An empty prefix is left out, so the whole bucket is listed.
        if (StringUtil.isEmpty(prefix)) {
            results = client.listObjects(
                    ListObjectsArgs.builder().bucket(bucket.getBucketName()).recursive(recursive).maxKeys(max)
                            .build());
        } else {
            results = client.listObjects(
                    ListObjectsArgs.builder().bucket(bucket.getBucketName()).prefix(prefix).recursive(recursive).maxKeys(max).build());
        }
        if (results != null) {
            Iterator<io.minio.Result<Item>> iterator = results.iterator();
            if (iterator != null) {
                // maxKeys only sets the page size and the iterator keeps fetching pages, so the
                // loop stops once max items are collected.
                while (iterator.hasNext() && objectList.size() < max) {
                    io.minio.Result<Item> result = iterator.next();
                    Item item = result.get();
                    objectList.add(item);
                }
                return objectList;
            }

        }
        return objectList;
    }


    @Override
    public String getDownloadUrl(BucketEntity bucket, Method method, String uuidName, Integer expires) throws Exception {

        Integer expire = expires;
        if (expires < 30 || expires > 86400) {
            // Expiry is in seconds. Example: 10 or 100000 becomes 86400 (one day), and 3600 is
            // kept.
            expire = 86400;
        }
        return client.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().bucket(bucket.getBucketName()).region(bucket.getRegionName()).method(method)
                .object(uuidName).expiry(expire).build());
    }

    @Override
    public boolean isBucketExist(BucketEntity bucket) throws Exception {
        return client.bucketExists(BucketExistsArgs.builder().bucket(bucket.getBucketName()).region(bucket.getRegionName()).build());
    }

    @Override
    public boolean uploadFile(BucketEntity bucket, InputStream inputStream, Integer size, String uuidName, String contentType) throws Exception {
        // Missing buckets are created in the BucketEntity's region before the upload.
        if (!isBucketExist(bucket)) {
            createBucket(bucket);
        }
        client.putObject(
                PutObjectArgs.builder().bucket(bucket.getBucketName()).region(bucket.getRegionName()).object(uuidName).stream(
                        inputStream, size, -1).contentType(contentType).build());

        return true;
    }

    @Override
    public boolean uploadFile(BucketEntity bucket, String srcFile, String uuidName, String contentType) throws Exception {
        InputStream input = null;
        try {
            File file = new File(srcFile);
            input = new FileInputStream(file);
            // The file length is passed as the object size, so the whole file is uploaded.
            uploadFile(bucket, input, (int) file.length(), uuidName, contentType);
        } finally {
            // The finally block closes the file stream whether or not the upload succeeds.
            if (input != null) {
                input.close();
            }
        }
        return true;
    }

}
