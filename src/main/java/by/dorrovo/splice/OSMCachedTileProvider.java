/*
 * Serves map tiles from a cache under the app's cache folder, laid out as zoom/x/y.png. A missing
 * tile is first downloaded from TILE_SERVER. Any failure is logged and yields NO_TILE, so the map
 * shows no tile there instead of crashing.
 */
package by.dorrovo.splice;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * OpenStreetMap tiles for the map's overlay, kept in the app's cache folder once fetched.
 */
public class OSMCachedTileProvider implements TileProvider {
	/**
	 * The splice.tiles system property, when set, replaces the default tile server.
	 */
	static final String TILE_SERVER = System.getProperty("splice.tiles", "https://tile.openstreetmap.org");
	private static final int TILE_SIZE = 256;

	private final File cacheDir;

	public OSMCachedTileProvider(Context context) {
		cacheDir = new File(context.getCacheDir(), "tiles");
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		File file = new File(cacheDir, zoom + "/" + x + "/" + y + ".png");
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				// The download is written to a .part file and renamed only after the whole stream
				// is copied. An interrupted fetch therefore leaves no truncated file at the path
				// that exists() checks.
				File part = new File(file.getPath() + ".part");
				try (InputStream in = Http.getStream(String.format("%s/%d/%d/%d.png", TILE_SERVER, zoom, x, y));
						FileOutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				}
				part.renameTo(file);
			}
			return new Tile(TILE_SIZE, TILE_SIZE, Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			CommonUtilities.log(e);
			return NO_TILE;
		}
	}
}
