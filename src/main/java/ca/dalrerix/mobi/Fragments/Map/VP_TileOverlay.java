/*
 * Supplies Google Maps tile overlay options whose tiles are fetched as 256-pixel images from a
 * configured tile server. The tile type chooses a path prefix, and each tile URL is built as
 * server base plus "/prefix/z/x/y.png" only for zoom levels within the configured bounds. Bounds
 * are parsed from config when the object is built; the server base is read anew for every tile
 * request.
 */
package ca.dalrerix.mobi.Fragments.Map;

import android.util.Log;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.VP_Services;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class VP_TileOverlay {

    private static String DEBUG_TAG = "TILE DEBUG";
    private TileOverlayOptions tileOverlayOptions;
    private TILE_TYPE tileType;
    /**
     * Parsed as base-10 integers at construction; a missing or non-numeric config value throws
     * NumberFormatException. The fields are public and are read on every tile request, so later
     * changes take effect.
     */
    public int minZoomLevel = Integer.parseInt( VP_Services.getConfig().getConfigItem( App_Config.TILE_MIN_ZOOM ), 10 );
    public int maxZoomLevel = Integer.parseInt( VP_Services.getConfig().getConfigItem( App_Config.TILE_MAX_ZOOM ), 10 );


/*------------------------------*
 * ENUMERATORS                  *
 *------------------------------*/

    public enum TILE_TYPE {
        PROPERTY,
        SERVICES,
        MLS,
        IDX
    }


/*------------------------------*
 * METHODS                      *
 *------------------------------*/

    public static String getPrefixForTileType( TILE_TYPE type ) {
        // Stays empty only for a type without a case; a null type throws on the switch.
        String prefix = "";
        switch ( type ) {
            case PROPERTY:
                prefix = "mu";
                break;
            case SERVICES:
                prefix = "sr";
                break;
            case MLS:
                prefix = "mls";
                break;
            case IDX:
                prefix = "idx";
        }
        return prefix;
    }


/*------------------------------*
 * CONSTRUCTOR                  *
 *------------------------------*/

    public VP_TileOverlay( TILE_TYPE type ) {
        tileType = type;

        tileOverlayOptions = new TileOverlayOptions();
        tileOverlayOptions.visible( true );
        // Map tiles are requested with column x, row y and zoom z; returning null tells the map no
        // tile exists for that position.
        tileOverlayOptions.tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                URL url = null;
                if ( ( z >= minZoomLevel ) && ( z <= maxZoomLevel ) ) {
                    String tileBase = VP_Services.getConfig().getConfigItem( App_Config.TILE_SERVER_URL );
                    // For example, MLS at z=12, x=1200, y=1500 yields base +
                    // "/mls/12/1200/1500.png".
                    tileBase = tileBase.concat( String.format( "/%s/%d/%d/%d.png", VP_TileOverlay.getPrefixForTileType( tileType ), z, x, y ) );
                    try {
                        Log.d( DEBUG_TAG, "REQUESTING TILE AT: ".concat( tileBase ) );
                        url = new URL(tileBase);
                    } catch ( MalformedURLException e ) {
                        Log.d( DEBUG_TAG, "INVALID TILE SERVER URL: ".concat( tileBase ) );
                        // A malformed URL yields no tile, the same result as a zoom outside the
                        // bounds.
                        return null;
                    }
                }
                return url;
            }
        });
    }

    /**
     * The same options object is returned each time; its provider keeps using this instance's tile
     * type and zoom bounds.
     */
    public TileOverlayOptions getTileOverlayOptions() {
        return tileOverlayOptions;
    }

}
