/*
 * Holds a provider's ad units, one per ad unit id, and routes each call on an id to its unit. A
 * provider supplies the units through CreateAdUnit.
 */
package com.obvovel.adsystem.adunits;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService {
    public interface AdUnit {
        void Load();

        boolean IsLoading();

        boolean IsLoaded();

        boolean IsShowing();

        /** Returns whether showing was started. */
        boolean Show();

        AdUnitId GetId();

        void SetPlayerId(String playerId);

        String GetRewardCurrency();

        float GetRewardAmount();
    }

    /**
     * Guarded by its own monitor; units are called outside it, so their callbacks may come back
     * into the service.
     */
    private final Map<AdUnitId, AdUnit> adUnits = new LinkedHashMap<>();

    public abstract AdUnit CreateAdUnit(AdUnitId id);

    /**
     * Creates a unit for each id that has none yet; units of ids missing from the list are kept.
     */
    public void SetAdUnitIds(List<AdUnitId> ids) {
        synchronized (adUnits) {
            for (AdUnitId id : ids) {
                if (!adUnits.containsKey(id)) {
                    adUnits.put(id, CreateAdUnit(id));
                }
            }
        }
    }

    /**
     * The unit of the id, or null (logged) when no unit was set up for it.
     */
    private AdUnit GetAdUnit(AdUnitId id) {
        final AdUnit adUnit;
        synchronized (adUnits) {
            adUnit = adUnits.get(id);
        }
        if (adUnit == null) {
            Log.w("AdSystem", "No ad unit with id " + id);
        }
        return adUnit;
    }

    public void Load(AdUnitId id) {
        final AdUnit adUnit = GetAdUnit(id);
        if (adUnit != null) {
            adUnit.Load();
        }
    }

    public boolean Show(AdUnitId id) {
        final AdUnit adUnit = GetAdUnit(id);
        return (adUnit != null) && adUnit.Show();
    }

    public boolean IsAvailable(AdUnitId id) {
        final AdUnit adUnit = GetAdUnit(id);
        return (adUnit != null) && adUnit.IsLoaded();
    }

    public String GetRewardCurrency(AdUnitId id) {
        final AdUnit adUnit = GetAdUnit(id);
        return (adUnit == null) ? null : adUnit.GetRewardCurrency();
    }

    public float GetRewardAmount(AdUnitId id) {
        final AdUnit adUnit = GetAdUnit(id);
        return (adUnit == null) ? 0.0f : adUnit.GetRewardAmount();
    }

    public void OnPlayerIdChanged(String playerId) {
        final List<AdUnit> units;
        synchronized (adUnits) {
            units = new ArrayList<>(adUnits.values());
        }
        for (AdUnit adUnit : units) {
            adUnit.SetPlayerId(playerId);
        }
    }

    /**
     * The ids of all units, as strings, in the order they were set up.
     */
    public JSONArray GetAllAdUnitIdsJson() {
        final JSONArray ids = new JSONArray();
        synchronized (adUnits) {
            for (AdUnitId id : adUnits.keySet()) {
                ids.put(id.GetStringId());
            }
        }
        return ids;
    }
}
