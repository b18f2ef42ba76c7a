/*
 * Checks OSMCachedTileProvider's fetching and its disk cache. A fetched tile is a PNG 256 pixels
 * wide, saved under cacheDir/tiles/zoom/x/y.png, so getTile(3, 5, 4) lands in tiles/4/3/5.png.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OSMCachedTileProviderTest extends AppTestBase {

    @Test
    public void tileIsFetchedOnceThenReadFromTheCache() throws Exception {
        TileProvider tiles = new OSMCachedTileProvider(app);
        Tile tile = tiles.getTile(3, 5, 4);
        assertEquals(256, tile.width);
        BitmapFactory.Options png = new BitmapFactory.Options();
        png.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length, png);
        assertEquals(256, png.outWidth);

        File cached = new File(app.getCacheDir(), "tiles/4/3/5.png");
        // Overwriting that file with one byte shows that the second call reads the cached file
        // rather than fetching again; tile (99, 99) at zoom 1 returns NO_TILE and writes no file.
        Files.write(cached.toPath(), new byte[] {7});
        assertArrayEquals(new byte[] {7}, tiles.getTile(3, 5, 4).data);

        assertSame(TileProvider.NO_TILE, tiles.getTile(99, 99, 1));
        assertFalse(new File(app.getCacheDir(), "tiles/1/99/99.png").exists());
    }
}
