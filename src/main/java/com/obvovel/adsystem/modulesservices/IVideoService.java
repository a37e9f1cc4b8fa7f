/*
 * What a provider offers the ad system's video module: loading and showing rewarded videos by ad
 * unit id, and telling its IVideo listeners what happens to them.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Video.IVideo;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

public interface IVideoService {
    void VideoLoad(AdUnitId id);

    /** Returns whether showing was started. */
    boolean VideoShow(AdUnitId id);

    boolean VideoAvailable(AdUnitId id);

    void VideoAddListener(IVideo listener);

    void VideoRemoveListener(IVideo listener);

    void VideoOnPlayerIdChanged(String playerId);

    String GetServiceName();

    void SetVideoUnitIds(List<AdUnitId> ids);

    boolean IsInitializedForVideos();

    String GetRewardCurrency(AdUnitId id);

    float GetRewardAmount(AdUnitId id);
}
