/*
 * A mapsforge map viewer activity that shows OpenStreetMap Mapnik raster tiles downloaded into a
 * tile cache, with vertical zoom controls and a scale bar. Settings come from the default shared
 * preferences, seeded from R.xml.preferences; changes reach onSharedPreferenceChanged, which
 * either updates static mapsforge settings, redraws the scale bar, or recreates the activity so
 * the map is rebuilt. The template base class calls the create hooks: the tile cache must exist
 * before createLayers, which takes the first cache. An optional static launchUrl can point the map
 * file name and directory elsewhere.
 */
package com.solrino.delivery.activities;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solrino.delivery.R;

import java.io.File;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.renderer.MapWorkerPool;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.scalebar.NauticalUnitAdapter;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.util.MapViewerTemplate;
import org.mapsforge.core.util.Parameters;

/**
 * A map viewer which renders downloaded OpenStreetMap tiles.
 */
public class DownloadLayerViewerAdmin extends MapViewerTemplate implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected static final int DIALOG_ENTER_COORDINATES = 2923878;
	public static final String SETTING_DEBUG_TIMING = "debug_timing";
	public static final String SETTING_LANGUAGE_SHOWLOCAL = "language_showlocal";
	public static final String SETTING_PREFERRED_LANGUAGE = "language_selection";
	public static final String SETTING_RENDERING_THREADS = "rendering_threads";
	public static final String SETTING_SCALE = "scale";
	public static final String SETTING_SCALEBAR = "scalebar";
	public static final String SETTING_SCALEBAR_BOTH = "both";
	public static final String SETTING_SCALEBAR_IMPERIAL = "imperial";
	public static final String SETTING_SCALEBAR_METRIC = "metric";
	public static final String SETTING_SCALEBAR_NAUTICAL = "nautical";
	public static final String SETTING_SCALEBAR_NONE = "none";
	public static final String SETTING_TEXTWIDTH = "textwidth";
	public static final String SETTING_TILECACHE_PERSISTENCE = "tilecache_persistence";
	public static final String SETTING_WAYFILTERING = "wayfiltering";
	public static final String SETTING_WAYFILTERING_DISTANCE = "wayfiltering_distance";
	public static final String TAG = "Mapsforge Samples";
	/**
	 * Static and shared by every instance; when it is null, the map file and directory lookups use
	 * their defaults.
	 */
	public static Uri launchUrl;

	protected TileDownloadLayer downloadLayer;
	protected SharedPreferences sharedPreferences;

	protected void createLayers() {
		OpenStreetMapMapnik layer = OpenStreetMapMapnik.INSTANCE;
		// The user agent is set on the shared Mapnik singleton, so it applies to every download
		// that uses this tile source.
		layer.setUserAgent("mapsforge-samples-android");

		// Uses the first tile cache, which createTileCaches adds; the download layer is paused and
		// resumed with the activity below.
		this.downloadLayer = new TileDownloadLayer(this.tileCaches.get(0),
				this.mapView.getModel().mapViewPosition, layer,
				AndroidGraphicFactory.INSTANCE);
		this.mapView.getLayerManager().getLayers().add(this.downloadLayer);

		// Limits zooming to the levels the tile source serves, and getZoomLevelMin and
		// getZoomLevelMax later read these limits back.
		this.mapView.setZoomLevelMin(layer.getZoomLevelMin());
		this.mapView.setZoomLevelMax(layer.getZoomLevelMax());
	}

	@Override
	protected void createMapViews() {
		super.createMapViews();
		this.mapView.getMapZoomControls()
				.setZoomControlsOrientation(MapZoomControls.Orientation.VERTICAL_IN_OUT);
		this.mapView.getMapZoomControls().setZoomInResource(R.drawable.zoom_control_in);
		this.mapView.getMapZoomControls().setZoomOutResource(R.drawable.zoom_control_out);
		this.mapView.getMapZoomControls().setMarginHorizontal(
				getResources().getDimensionPixelOffset(R.dimen.controls_margin));
		this.mapView.getMapZoomControls().setMarginVertical(
				getResources().getDimensionPixelOffset(R.dimen.controls_margin));
	}

	@Override
	protected void createTileCaches() {
		// Persistence defaults to true when the preference is unset; getPersistableId names the
		// cache, so a persistent cache can be reused across launches.
		boolean persistent = this.sharedPreferences.getBoolean(SETTING_TILECACHE_PERSISTENCE, true);
		this.tileCaches.add(AndroidUtil.createTileCache(this, getPersistableId(),
				this.mapView.getModel().displayModel.getTileSize(), this.getScreenRatio(),
				this.mapView.getModel().frameBufferModel.getOverdrawFactor(), persistent));
	}

	@Override
	protected String getMapFileName() {
		// A launch URI without a mapfile query parameter, or no URI, falls back to "berlin.map".
		String mapFile = launchUrl == null ? null : launchUrl.getQueryParameter("mapfile");
		if (mapFile != null) {
			return mapFile;
		}
		return "berlin.map";
	}

	@Override
	protected File getMapFileDirectory() {
		String mapDirectoryPath = launchUrl == null ? null : launchUrl.getQueryParameter("mapdir");
		if (mapDirectoryPath!=null) {
			File mapDirectory = new File (mapDirectoryPath);
			if (mapDirectory.exists() && mapDirectory.isDirectory()) {
				return mapDirectory;
			} else {
				// A mapdir parameter that names a missing path or a plain file stops startup,
				// instead of silently falling back to the default directory.
				throw new RuntimeException(mapDirectory + " does not exist or is not a directory (configured in launch URI "+launchUrl+" )");
			}
		} else {
			return super.getMapFileDirectory();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title will be set statically here. The given String will NOT get translated!
		setTitle(this.getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		// Removes the listener registered in createSharedPreferences, so preference changes no
		// longer reach this activity once it is destroyed.
		this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void createSharedPreferences() {
		super.createSharedPreferences();
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.sharedPreferences.edit().clear();
		// With readAgain true, defaults from R.xml.preferences are applied again, but only to keys
		// that have no stored value.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Tile size depends on the scale factor, so the activity is recreated to rebuild caches
		// and layers at the new size.
		if (SETTING_SCALE.equals(key)) {
			this.mapView.getModel().displayModel.setUserScaleFactor(DisplayModel.getDefaultUserScaleFactor());
			Log.d(TAG, "Tilesize now " + this.mapView.getModel().displayModel.getTileSize());
			recreate();
		}
		if (SETTING_PREFERRED_LANGUAGE.equals(key)) {
			String lang = sharedPreferences.getString(SETTING_PREFERRED_LANGUAGE, null);
			Log.d(TAG, "Preferred language now " + lang);
			recreate();
		}
		if (SETTING_TILECACHE_PERSISTENCE.equals(key)) {
			// Turning persistence off purges every cache before the rebuild; turning it on only
			// recreates.
			if (!sharedPreferences.getBoolean(SETTING_TILECACHE_PERSISTENCE, false)) {
				Log.d(TAG, "Purging tile caches");
				for (TileCache cache : tileCaches) {
					cache.purge();
				}
			}
			recreate();
		}
		if (SETTING_TEXTWIDTH.equals(key)) {
			recreate();
		}
		if (SETTING_SCALEBAR.equals(key)) {
			setMapScaleBar();
		}
		if (SETTING_DEBUG_TIMING.equals(key)) {
			// A static flag read by the render workers, so it takes effect without recreating.
			MapWorkerPool.DEBUG_TIMING = sharedPreferences.getBoolean(SETTING_DEBUG_TIMING, false);
		}
		if (SETTING_RENDERING_THREADS.equals(key)) {
			// The thread count defaults to 1 and is a static setting used when the rendering
			// workers are built, hence the recreate.
			Parameters.NUMBER_OF_THREADS = sharedPreferences.getInt(SETTING_RENDERING_THREADS, 1);
			recreate();
		}
		if (SETTING_WAYFILTERING_DISTANCE.equals(key) || SETTING_WAYFILTERING.equals(key)) {
			// The distance is read only while filtering is enabled; when it is disabled, the
			// previous distance stays in MapFile.wayFilterDistance.
			MapFile.wayFilterEnabled = sharedPreferences.getBoolean(SETTING_WAYFILTERING, true);
			if (MapFile.wayFilterEnabled) {
				MapFile.wayFilterDistance = sharedPreferences.getInt(SETTING_WAYFILTERING_DISTANCE, 20);
			}
		}
	}

	protected void setMapScaleBar() {
		// The default "both" shows metric as the main scale and imperial as the second; a value
		// not listed here leaves the current scale bar unchanged.
		String scalebar = this.sharedPreferences.getString(SETTING_SCALEBAR, SETTING_SCALEBAR_BOTH);
		if (SETTING_SCALEBAR_NONE.equals(scalebar)) {
			AndroidUtil.setMapScaleBar(this.mapView, null, null);
		} else if (SETTING_SCALEBAR_BOTH.equals(scalebar)) {
			AndroidUtil.setMapScaleBar(this.mapView, MetricUnitAdapter.INSTANCE, ImperialUnitAdapter.INSTANCE);
		} else if (SETTING_SCALEBAR_METRIC.equals(scalebar)) {
			AndroidUtil.setMapScaleBar(this.mapView, MetricUnitAdapter.INSTANCE, null);
		} else if (SETTING_SCALEBAR_IMPERIAL.equals(scalebar)) {
			AndroidUtil.setMapScaleBar(this.mapView, ImperialUnitAdapter.INSTANCE, null);
		} else if (SETTING_SCALEBAR_NAUTICAL.equals(scalebar)) {
			AndroidUtil.setMapScaleBar(this.mapView, NauticalUnitAdapter.INSTANCE, null);
		}
	}

	protected void setMaxTextWidthFactor() {
		String maxTextWidth = this.sharedPreferences.getString(SETTING_TEXTWIDTH, "0.7");
		// The stored string is parsed as a float, so "0.7" gives 0.7f; a non-numeric value throws
		// NumberFormatException.
		this.mapView.getModel().displayModel.setMaxTextWidthFactor(Float.valueOf(maxTextWidth));
	}

	@Override
	protected MapPosition getInitialPosition() {
		// The view starts at latitude 0, longitude 0, zoom 2, until a subclass moves it.
		return new MapPosition(new LatLong(0d, 0d), (byte) 2);
	}

	@Override
	protected byte getZoomLevelMax() {
		return this.mapView.getModel().mapViewPosition.getZoomLevelMax();
	}

	@Override
	protected byte getZoomLevelMin() {
		return this.mapView.getModel().mapViewPosition.getZoomLevelMin();
	}

	@Override
	public void onPause() {
		// Tile downloads stop before the base class pauses, and restart only after it resumes.
		this.downloadLayer.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.downloadLayer.onResume();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_admin_delivery;
	}

	@Override
	protected int getMapViewId() {
		return R.id.mapView;
	}

	@Override
	protected void createControls() {
		super.createControls();
		setMapScaleBar();
	}

	@Override
	protected XmlRenderTheme getRenderTheme() {
		// No render theme is supplied, because the map comes from downloaded raster tiles rather
		// than a rendered map file.
		return null;
	}
}
