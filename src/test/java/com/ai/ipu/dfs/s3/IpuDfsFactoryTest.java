/*
 * Exercises IpuDfsFactory.getFsClient end to end against one S3Proxy server started for the whole
 * class. The proxy keeps objects in an in-memory jclouds blob store and accepts the default
 * entry's key pair. It serves plain HTTP at the default entry's URL and HTTPS at the insecure
 * entry's URL, using a self-signed key made by keytool. All tests share the one server and its
 * state, so each test uses its own bucket names. The delete tests use the token read from the
 * default entry at setup.
 */
package com.ai.ipu.dfs.s3;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.s3.entity.BucketEntity;
import com.ai.ipu.dfs.s3.entity.DfsEntity;

import io.minio.http.Method;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.net.ssl.SSLHandshakeException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each job through IpuDfsFactory.getFsClient against S3Proxy, a real S3 server standing in for MinIO.
 */
public class IpuDfsFactoryTest {

    /**
     * Lives for the whole class and holds the keystore, uploaded source files and downloads; JUnit
     * deletes it afterwards.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static S3Proxy proxy;

    private static String token;

    @BeforeClass
    public static void startS3Proxy() throws Exception {
        DfsEntity dfs = IpuDfsFactory.getDfsEntity("default");
        token = dfs.getDeleteToken();
        String keyStore = new File(folder.getRoot(), "keystore.p12").getPath();
        // Runs keytool from the running JDK to make an RSA key pair for CN=localhost; the store
        // password given here must match the one passed to keyStore below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s3proxy", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keyStore,
                "-storepass", "password", "-keypass", "password").inheritIO().start();
        // waitFor returns the process exit code, so a nonzero exit fails setup before the proxy
        // starts.
        assertEquals(0, keytool.waitFor());
        // The "transient" jclouds store keeps everything in memory, so buckets exist only while
        // this proxy runs; both AWS signature versions are accepted.
        proxy = S3Proxy.builder()
                .blobStore(ContextBuilder.newBuilder("transient").credentials(dfs.getAccessKey(), dfs.getSecretKey())
                        .build(BlobStoreContext.class).getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, dfs.getAccessKey(), dfs.getSecretKey())
                .endpoint(URI.create(dfs.getDfsUrl()))
                .secureEndpoint(URI.create(IpuDfsFactory.getDfsEntity("insecure").getDfsUrl()))
                .keyStore(keyStore, "password").build();
        proxy.start();
    }

    @AfterClass
    public static void stopS3Proxy() throws Exception {
        proxy.stop();
    }

    private static BucketEntity bucket(String name) {
        return new BucketEntity("default", name, "us-east-1");
    }

    /**
     * Each object's content is its own name in UTF-8, which later reads compare against.
     */
    private static void put(IFs fs, BucketEntity bucket, String name) throws Exception {
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        fs.uploadFile(bucket, new ByteArrayInputStream(data), data.length, name, "text/plain");
    }

    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<>();
        for (Item item : items) {
            names.add(item.objectName());
        }
        return names;
    }

    @Test
    public void uploadsAndDownloadsTheSameBytes() throws Exception {
        IFs fs = IpuDfsFactory.getFsClient("default");
        BucketEntity bucket = bucket("transfer");
        byte[] data = "some bytes".getBytes(StandardCharsets.UTF_8);
        File src = folder.newFile();
        Files.write(src.toPath(), data);
        assertTrue(fs.uploadFile(bucket, new ByteArrayInputStream(data), data.length, "stream", "text/plain"));
        assertTrue(fs.uploadFile(bucket, src.getPath(), "file", "text/plain"));

        try (InputStream in = fs.downloadFile(bucket, "file")) {
            assertArrayEquals(data, readAll(in));
        }
        File dest = new File(folder.getRoot(), "downloaded");
        assertTrue(fs.downloadFile(bucket, "stream", dest.getPath()));
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }

    /**
     * FileUtil.writeFile copies into a fresh temp file and closes the stream, then the bytes are
     * read back.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        File tmp = folder.newFile();
        FileUtil.writeFile(in, tmp.getPath());
        return Files.readAllBytes(tmp.toPath());
    }

    @Test
    public void downloadUrlServesTheObjectToPlainHttp() throws Exception {
        IFs fs = IpuDfsFactory.getFsClient("default");
        put(fs, bucket("signed"), "signed.txt");
        String url = fs.getDownloadUrl(bucket("signed"), Method.GET, "signed.txt", 60);
        // The URL is opened with no credentials, so the presigned signature alone has to authorize
        // the GET.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals("signed.txt".getBytes(StandardCharsets.UTF_8), readAll(in));
        }
    }

    @Test
    public void createdBucketExistsAndIsListed() throws Exception {
        IFs fs = IpuDfsFactory.getFsClient("default");
        assertFalse(fs.isBucketExist(bucket("created")));
        assertTrue(fs.createBucket(bucket("created")));
        assertTrue(fs.isBucketExist(bucket("created")));
        // The listing is searched for the name rather than compared whole, since other tests add
        // buckets to the same server.
        List<String> names = new ArrayList<>();
        for (Bucket b : fs.getAllBuckets(bucket("created"))) {
            names.add(b.name());
        }
        assertTrue(names.contains("created"));
    }

    @Test
    public void listsByPrefixUpToTheLimit() throws Exception {
        IFs fs = IpuDfsFactory.getFsClient("default");
        BucketEntity bucket = bucket("listing");
        for (String name : new String[]{"dir/1", "dir/2", "dir/3", "other"}) {
            put(fs, bucket, name);
        }
        // Prefix "dir/" keeps only the three nested keys, in listing order. With an empty prefix,
        // a limit of 10 returns all 4, a limit of 2 stops at 2, and 0 returns all 4, so zero acts
        // as no limit.
        assertEquals(Arrays.asList("dir/1", "dir/2", "dir/3"), names(fs.getAllByPrefix(bucket, "dir/", 10, true)));
        assertEquals(4, fs.getAllByPrefix(bucket, "", 10, true).size());
        assertEquals(2, fs.getAllByPrefix(bucket, "", 2, true).size());
        assertEquals(4, fs.getAllByPrefix(bucket, "", 0, true).size());
    }

    @Test
    public void deleteFileNeedsTheConfiguredToken() throws Exception {
        IFs fs = IpuDfsFactory.getFsClient("default");
        BucketEntity bucket = bucket("deleting");
        put(fs, bucket, "victim");
        // Both a wrong and an empty token must throw IpuException and leave the object in place,
        // seen as one listing match.
        for (String wrong : new String[]{"wrong", ""}) {
            try {
                fs.deleteFile(bucket, "victim", wrong);
                fail("deleted with token '" + wrong + "'");
            } catch (IpuException expected) {
                assertEquals(1, fs.getAllByPrefix(bucket, "victim", 10, true).size());
            }
        }
        assertTrue(fs.deleteFile(bucket, "victim", token));
        assertEquals(0, fs.getAllByPrefix(bucket, "victim", 10, true).size());
    }

    @Test
    public void deleteBucketEmptiesAndRemovesItWithTheToken() throws Exception {
        IFs fs = IpuDfsFactory.getFsClient("default");
        BucketEntity bucket = bucket("doomed");
        put(fs, bucket, "a");
        // The bucket holds a top-level and a nested object, so deleteBucket with the token must
        // empty it before it can be removed.
        put(fs, bucket, "dir/b");
        try {
            fs.deleteBucket(bucket, "wrong");
            fail("deleted with a wrong token");
        } catch (IpuException expected) {
            assertTrue(fs.isBucketExist(bucket));
        }
        assertTrue(fs.deleteBucket(bucket, token));
        assertFalse(fs.isBucketExist(bucket));
    }

    @Test
    public void unknownDfsNameGetsTheDefaultEntry() throws Exception {
        // A name missing from the config falls back to the default entry, so a bucket made through
        // it is visible through "default".
        IFs fs = IpuDfsFactory.getFsClient("not-configured");
        assertTrue(fs.createBucket(bucket("fallback")));
        assertTrue(IpuDfsFactory.getFsClient("default").isBucketExist(bucket("fallback")));
    }

    @Test
    public void onlyAnInsecureEntryAcceptsASelfSignedCertificate() throws Exception {
        // The insecure entry skips certificate checks, so it can create a bucket over the
        // self-signed HTTPS endpoint. The secure entry must fail the handshake there, and the
        // empty catch is the passing path.
        assertTrue(IpuDfsFactory.getFsClient("insecure").createBucket(bucket("tls")));
        try {
            IpuDfsFactory.getFsClient("secure").isBucketExist(bucket("tls"));
            fail("a self-signed certificate was accepted");
        } catch (SSLHandshakeException expected) {
        }
    }
}
