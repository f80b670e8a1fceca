package com.dorvofen.core.bundles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundleManagerTest {

    private static final String PASSWORD = "bundle-secret";
    private static final byte[] SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);

    /** BundleManager is abstract; this keeps what saveBundle is told. */
    private static class Bundles extends BundleManager<Bundle> {
        final List<String> saved = new ArrayList<>();

        Bundles(String dir) {
            super(dir);
        }

        @Override
        protected void saveBundle(String id) {
            saved.add(id);
        }

        @Override
        public Bundle getBundle(String id) {
            return null;
        }

        @Override
        protected Bundle getBundle(String id, String bundleType) {
            return null;
        }

        @Override
        public Collection<Bundle> getBundles() {
            return null;
        }

        @Override
        public void deleteBundle(String bundleId) {
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File content;
    private Bundles bundles;

    @Before
    public void setUp() throws Exception {
        content = tmp.newFolder("content");
        bundles = new Bundles(content.getPath());
    }

    @Test
    public void addExtractsValidatesAndMovesTheBundle() throws Exception {
        File zip = zip(sha1(SVG));

        assertEquals("42", bundles.add("42", zip, PASSWORD, true));

        File dest = new File(content, "bundles/42");
        assertTrue(java.util.Arrays.equals(SVG, Files.readAllBytes(new File(dest, "maps/floor1.svg").toPath())));
        assertFalse(new File(dest, "manifest.json").exists());
        assertEquals(List.of("42"), bundles.saved);
        assertEquals(0, new File(content, "temp").list().length);
    }

    @Test
    public void refusesABadChecksumOrWrongPassword() throws Exception {
        File bad = zip("0000000000000000000000000000000000000000");
        assertEquals("", bundles.add("7", bad, PASSWORD, true));
        assertFalse(new File(content, "bundles/7").exists());

        try {
            bundles.add("8", zip(sha1(SVG)), "wrong", true);
            fail("a wrong password must not extract");
        } catch (IOException | ZipException expected) {
        }
        assertFalse(new File(content, "bundles/8").exists());
        assertTrue(bundles.saved.isEmpty());
        assertEquals(0, new File(content, "temp").list().length);
    }

    private File zip(String svgSha1) throws Exception {
        File src = tmp.newFolder();
        new File(src, "maps").mkdirs();
        Files.write(new File(src, "maps/floor1.svg").toPath(), SVG);
        Files.write(new File(src, "manifest.json").toPath(),
                new JSONObject().put("maps/floor1.svg", svgSha1).toString().getBytes(StandardCharsets.UTF_8));
        File file = new File(tmp.getRoot(), src.getName() + ".zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(PASSWORD);
        parameters.setIncludeRootFolder(false);
        new ZipFile(file).addFolder(src, parameters);
        return file;
    }

    private static String sha1(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
        return String.format("%40s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
    }
}
