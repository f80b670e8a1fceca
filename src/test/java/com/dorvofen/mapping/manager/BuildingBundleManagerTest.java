/*
 * Builds an encrypted zip bundle and passes it to BuildingBundleManager.addBundle with a bundle id
 * and a password. The zip holds one SVG and a manifest.json that maps the SVG's path inside the
 * archive to a SHA-1 hex string. Each of two bad bundles must be refused. The first has a checksum
 * that does not match the SVG, the second is opened with the wrong password. A refusal returns an
 * empty string, creates no bundles/<id> folder and leaves the temp folder empty.
 */
package com.dorvofen.mapping.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/** A downloaded bundle as DorvofenMapManager hands it to BuildingBundleManager with the key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildingBundleManagerTest {

    private static final String PASSWORD = "bundle-secret";
    private static final byte[] SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesABadChecksumOrWrongPassword() throws Exception {
        File content = tmp.newFolder("content");
        BuildingBundleManager bundles = new BuildingBundleManager(RuntimeEnvironment.getApplication(), content.getPath());

        // The manifest here carries a checksum other than the SVG's own, while the password is
        // correct, so only the checksum check can refuse it.
        File bad = zip("0000000000000000000000000000000000000000");
        assertEquals("", bundles.addBundle("7", bad, PASSWORD));
        assertFalse(new File(content, "bundles/7").exists());

        // The checksum is correct this time, so only the wrong password makes this bundle fail.
        assertEquals("", bundles.addBundle("8", zip(sha1(SVG)), "wrong"));
        assertFalse(new File(content, "bundles/8").exists());
        // The temp folder must exist and be empty after both failures. File.list returns null for
        // a missing folder, which would make this line throw.
        assertEquals(0, new File(content, "temp").list().length);
    }

    /**
     * Lays out maps/floor1.svg and manifest.json in a new folder, then zips the folder with
     * deflate and standard zip encryption under PASSWORD. setIncludeRootFolder(false) puts the
     * entries at the archive root, so their paths match the manifest key.
     */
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
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints only
        // 39 hex digits. The format pads the string to 40 characters with spaces, and the replace
        // turns them into zeros.
        return String.format("%40s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
    }
}
