/*
 * Calls the parsers directly with inline JSON instead of going through the screens. They cover
 * encoded map paths in VP_MapFragment, property pane data in VP_CacheData, saved searches in
 * VP_Search, and omnibox answers in VP_OmniboxResult. The tests that touch the shared data cache
 * bootstrap VP_Services first.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.dalrerix.mobi.Fragments.Map.VP_MapFragment;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataException;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.VP_OmniboxResult;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_Search;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing rules that the panes, the map, the omnibox and saved searches rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void encodedPathsDecodeAtTheirPrecisionAndOtherPrecisionsGiveNoPoints() {
        // The second argument is the number of decimal places in the encoding. The same string
        // read at 6 puts the first latitude at 3.85, a tenth of 38.5, and read at 7 the first pair
        // yields no points at all.
        List<LatLng> path = VP_MapFragment.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 5);
        assertEquals(3, path.size());
        assertEquals(38.5, path.get(0).latitude, 1e-9);
        assertEquals(-120.95, path.get(1).longitude, 1e-9);
        assertEquals(43.252, path.get(2).latitude, 1e-9);
        assertEquals(-126.453, path.get(2).longitude, 1e-9);
        assertEquals(3.85, VP_MapFragment.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 6).get(0).latitude, 1e-9);
        assertTrue(VP_MapFragment.decode("_p~iF~ps|U", 7).isEmpty());
    }

    @Test
    public void paneItemsSkipWhatLacksItsKeysAndUpdateKnownPropertiesInPlace() throws Exception {
        // Needed because parsing properties goes through the shared data cache, which must exist.
        VP_Services.doBootstrap(RuntimeEnvironment.getApplication());
        // Of the three entries, only the first has pid, address and price. The pid-only object and
        // the bare number 7 are dropped, leaving one item.
        VP_CacheData first = new VP_CacheData(new JSONObject("{\"properties\":[{\"pid\":\"1\",\"address\":\"1 Main St\",\"price\":\"100\"},"
                + "{\"pid\":\"2\"}, 7]}"), VP_CacheData.CACHE_TYPE.PROPERTY, new RequestParams());
        assertEquals(1, first.getCacheItemArrayList().size());
        // Registering the first result under New today makes pid 1 known to the cache for the next
        // parse.
        VP_Services.getDataCache().setCacheDataForPane(first, VP_DataCache.VP_DATACACHE_PANE.VP_DC_NEWTODAY);

        VP_CacheData second = new VP_CacheData(new JSONObject("{\"properties\":[{\"pid\":\"1\",\"address\":\"1 Main St\",\"price\":\"90\"}]}"),
                VP_CacheData.CACHE_TYPE.PROPERTY, new RequestParams());
        VP_Property property = (VP_Property) second.getCacheItemArrayList().get(0);
        // The second parse returns the object already cached under pid 1, with its price
        // overwritten from 100 to 90, rather than a new property.
        assertSame(first.getCacheItemArrayList().get(0), property);
        assertEquals(90, property.getPrice());

        try {
            // JSON with no properties key is rejected when read as PROPERTY data.
            new VP_CacheData(new JSONObject("{\"searches\":[]}"), VP_CacheData.CACHE_TYPE.PROPERTY, new RequestParams());
            fail();
        } catch (VP_CacheDataException expected) {
        }
    }

    @Test
    public void savedSearchesNeedTheirKeysAndTakeTheirBoundsFromTheSearchArea() throws Exception {
        String search = "{\"id\":5,\"name\":\"Test\",\"created\":1400000000,\"last_run_instant\":null,"
                + "\"criteria\":{\"beds\":\"2\",\"search_area\":\"44.66,-63.59,15,44.67,-63.58,44.65,-63.61\"},"
                + "\"notifications\":[{\"field\":\"notify_openhouse\",\"flag\":\"1\"},{\"field\":\"notify_pricestatus\",\"flag\":0}]}";
        VP_Search parsed = VP_Search.vpSearchFromJSON(new JSONObject(search));
        // With last_run_instant null, getLastRan returns created converted from seconds to
        // milliseconds: 1400000000 becomes 1400000000000. The flags "1" (a string) and 0 (a
        // number) are both read, as on and off.
        assertEquals(1400000000000L, parsed.getLastRan());
        assertTrue(parsed.getNotificationState(VP_Search.SEARCH_NOTIFICATION.OPENHOUSE));
        assertFalse(parsed.getNotificationState(VP_Search.SEARCH_NOTIFICATION.PRICE_STATUS));
        // The bounds come from search_area. Latitude 44.68 is north of every latitude listed
        // there, so it falls outside.
        assertTrue(parsed.getSearchBounds().contains(new LatLng(44.66, -63.60)));
        assertFalse(parsed.getSearchBounds().contains(new LatLng(44.68, -63.60)));
        try {
            // A search without its criteria key throws VP_SearchException.
            VP_Search.vpSearchFromJSON(new JSONObject(search.replace("\"criteria\"", "\"other\"")));
            fail();
        } catch (VP_Search.VP_SearchException expected) {
        }
    }

    @Test
    public void omniboxAnswersWithoutMatchesOrKeysAreUnknown() throws Exception {
        VP_Services.doBootstrap(RuntimeEnvironment.getApplication());
        // An empty property list, a geocode without its data, an error status and an unknown type
        // all map to UNKNOWN. Each answer is used as the assertion message so a failure names it.
        for (String answer : new String[]{"{\"status\":\"success\",\"type\":\"property_list\",\"properties\":[]}",
                "{\"status\":\"success\",\"type\":\"geocode\"}", "{\"status\":\"error\"}", "{\"status\":\"success\",\"type\":\"other\"}"}) {
            assertEquals(answer, VP_OmniboxResult.OMNIBOX_RESULT_TYPE.UNKNOWN, VP_OmniboxResult.vpOmniboxResultFromJSON(new JSONObject(answer)).getType());
        }
    }
}
