/*
 * Wraps a MinioClient and forwards each bucket and object call to it unchanged, so callers get the
 * same results and exceptions. Instances come only from the nested Builder, which passes endpoint,
 * region and credentials on to a MinioClient.Builder. In build, it switches off server certificate
 * checks when IpuDfsFactory.isInsecure() returns true. That flag comes from the static call, not
 * from a builder setter, so it must already report the wanted value when build runs.
 */
package io.minio;

import com.ai.ipu.dfs.s3.IpuDfsFactory;

import io.minio.messages.Bucket;
import io.minio.messages.DeleteError;
import io.minio.messages.Item;

import java.util.List;

/**
 * MinIOFs所用的客户端：持有一个MinioClient并转交每个调用（MinioClient.Builder为final，不能继承）
 */
public class IpuMinioClient {

    private final MinioClient client;

    private IpuMinioClient(MinioClient client) {
        this.client = client;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean bucketExists(BucketExistsArgs args) throws Exception {
        return client.bucketExists(args);
    }

    public void makeBucket(MakeBucketArgs args) throws Exception {
        client.makeBucket(args);
    }

    public void removeBucket(RemoveBucketArgs args) throws Exception {
        client.removeBucket(args);
    }

    public List<Bucket> listBuckets() throws Exception {
        return client.listBuckets();
    }

    /**
     * Returns lazily; listing errors surface when each Result's get() is called, not here.
     */
    public Iterable<Result<Item>> listObjects(ListObjectsArgs args) {
        return client.listObjects(args);
    }

    /**
     * Lazy: nothing is removed until the returned iterable is walked, and each element reports one
     * object that failed to delete.
     */
    public Iterable<Result<DeleteError>> removeObjects(RemoveObjectsArgs args) {
        return client.removeObjects(args);
    }

    public void removeObject(RemoveObjectArgs args) throws Exception {
        client.removeObject(args);
    }

    public GetObjectResponse getObject(GetObjectArgs args) throws Exception {
        return client.getObject(args);
    }

    public ObjectWriteResponse putObject(PutObjectArgs args) throws Exception {
        return client.putObject(args);
    }

    public String getPresignedObjectUrl(GetPresignedObjectUrlArgs args) throws Exception {
        return client.getPresignedObjectUrl(args);
    }

    public static final class Builder {

        private final MinioClient.Builder builder = MinioClient.builder();

        public Builder endpoint(String endpoint) {
            builder.endpoint(endpoint);
            return this;
        }

        public Builder region(String region) {
            builder.region(region);
            return this;
        }

        public Builder credentials(String accessKey, String secretKey) {
            builder.credentials(accessKey, secretKey);
            return this;
        }

        /**
         * 读取IpuDfsFactory记录的insecure标志，为true时不校验服务端证书
         */
        public IpuMinioClient build() throws Exception {
            MinioClient client = builder.build();
            if (IpuDfsFactory.isInsecure()) {
                // ignoreCertCheck can throw checked security exceptions, which is one reason build
                // declares throws Exception.
                client.ignoreCertCheck();
            }
            return new IpuMinioClient(client);
        }
    }
}
