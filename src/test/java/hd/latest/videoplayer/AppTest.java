/*
 * Confirms, under Robolectric, that the manifest's application is Player_DemoApplication. It then
 * checks that a DataSource built from its factory with a null argument reads back the five bytes
 * written to a temporary file through a file Uri.
 */
package hd.latest.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theManifestsApplicationReadsALocalFileThroughItsDataSourceFactory() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Player_DemoApplication);
        Player_DemoApplication app = (Player_DemoApplication) RuntimeEnvironment.getApplication();
        File file = File.createTempFile("data", ".bin");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), bytes);

        DataSource source = app.buildDataSourceFactory(null).createDataSource();
        source.open(new DataSpec(Uri.fromFile(file)));
        byte[] read = new byte[5];
        // A single read of up to 5 bytes; length is how many arrived.
        int length = source.read(read, 0, 5);
        source.close();

        // copyOf trims to the bytes actually read, so a short read fails the comparison.
        assertArrayEquals(bytes, java.util.Arrays.copyOf(read, length));
    }
}
