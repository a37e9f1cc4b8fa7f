/*
 * Drives a Vungle video provider, created through the AdSystem that native code receives when the
 * activity is created, and checks the callbacks that the recording shadows in AppTestBase capture.
 * Each test calls createVungle first, because it fills the ads field and gives the provider its
 * only video unit. videoCalls then filters the shared call log down to video callback names in
 * arrival order. The first test walks through init, load, show and close, then checks consent
 * forwarding and the parameters the provider reports; the second clears the Vungle SDK's
 * initialized flag so that a load arrives before initialization.
 */
package com.obvovel.adsystem;

import static com.obvovel.adsystem.Parameters.EProviders.VUNGLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.seldera.dating.AppTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AdsTest extends AppTestBase {
    private final AdUnitId unit = new AdUnitId("rewarded");
    private AdSystem ads;

    private IVideoService createVungle() throws Exception {
        // The arguments of the created call come from nativeOnMainActivityCreated, and the first
        // one is the AdSystem the activity handed to native code.
        ads = (AdSystem) awaitNative("created")[0];
        IVideoService vungle = (IVideoService) ads.CreateProvider(VUNGLE.GetId(),
                Collections.singletonMap(Parameters.EKey.VUNGLE_APP_ID, "app"));
        // This single unit is the one VideoLoad, VideoAvailable and VideoShow use below, so "Video
        // ad unit IDs" in the parameters lists only "rewarded".
        vungle.SetVideoUnitIds(Collections.singletonList(unit));
        return vungle;
    }

    private static List<Object> videoCalls() {
        List<Object> names = new ArrayList<>();
        for (Object[] call : calls) {
            // Only the name at index 0 is kept, with the thread and arguments dropped, so the
            // comparison checks names and their order.
            if (((String) call[0]).startsWith("video")) {
                names.add(call[0]);
            }
        }
        return names;
    }

    @Test
    public void vungleProviderInitialisesLoadsShowsAndReportsThroughTheAdSystem() throws Exception {
        IVideoService vungle = createVungle();
        assertEquals(VUNGLE, awaitNative("videoInitialized")[0]);
        ads.SetPlayerId("player");
        vungle.VideoLoad(unit);
        assertArrayEquals(new Object[] {VUNGLE, unit}, awaitNative("videoLoad"));
        assertTrue(vungle.VideoAvailable(unit));
        assertTrue(vungle.VideoShow(unit));
        // Waiting for close first means every earlier callback of the show is already recorded
        // when the order is compared next.
        awaitNative("videoClose");
        assertEquals(List.of("videoInitialized", "videoLoad", "videoOpen", "videoImpression", "videoReward", "videoClose"), videoCalls());
        // The extra JSON is not in the expected array because the shadow records only provider,
        // currency, amount and unit.
        assertArrayEquals(new Object[] {VUNGLE, "default", 1f, unit}, awaitNative("videoReward"));
        assertArrayEquals(new Object[] {VUNGLE, unit}, awaitNative("videoImpression"));
        ads.GetPrivacy().SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        // Setting consent on the AdSystem's Privacy object is expected to reach the Vungle SDK's
        // global consent state.
        assertEquals(com.vungle.warren.Vungle.Consent.OPTED_IN, com.vungle.warren.Vungle.getConsentStatus());
        JSONObject parameters = ((Provider) vungle).GetParameters(null);
        assertEquals("app", parameters.get("App ID"));
        assertEquals("player", parameters.get("Player ID"));
        assertEquals("[\"rewarded\"]", parameters.get("Video ad unit IDs").toString());
        assertEquals("initialized", parameters.get("Status"));
        assertEquals("YES", parameters.get("GDPR consent status"));
        assertEquals("[\"Video\"]", parameters.get("Connected modules").toString());
    }

    @Test
    public void vungleLoadBeforeInitFailsWithCode9AndStartsANewInit() throws Exception {
        Field initialized = com.vungle.warren.Vungle.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The field is static, hence the null target; clearing it before createVungle makes the
        // provider start while the SDK reports it is not initialized.
        initialized.set(null, false);
        createVungle().VideoLoad(unit);
        assertArrayEquals(new Object[] {VUNGLE, unit}, awaitNative("videoLoadFailed"));
        // Two initialized calls are expected, because the failed load starts a second
        // initialization.
        awaitNative("videoInitialized", 2);
        assertEquals(List.of("videoInitialized", "videoLoadFailed", "videoInitialized"), videoCalls());
    }
}
