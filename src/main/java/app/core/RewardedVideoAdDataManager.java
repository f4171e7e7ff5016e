/*
 * Value object for a rewarded-video ad unit. The constructor unpacks configs into the
 * AdDataManager superclass together with the REWARDED_VIDEO unit and a value from
 * AdUnitConfigs.resolve, and it also keeps the four raw arguments. equals, hashCode and toString
 * are built from exactly these four, so two managers with equal inputs compare equal.
 */
package app.core;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.List;

public final class RewardedVideoAdDataManager extends AdDataManager {
    private final String userId;
    private final List<NetworkSettings> providerList;
    private final com.ironsource.mediationsdk.model.v configs;
    private final boolean isManual;
    
    public RewardedVideoAdDataManager(String userId, List<? extends NetworkSettings> providerList, com.ironsource.mediationsdk.model.v configs, boolean isManual) {
        // configs is dereferenced here, so a constructed object always holds a non-null configs,
        // which hashCode relies on.
        super(IronSource.AD_UNIT.REWARDED_VIDEO, userId, providerList, configs.k(), configs.g(), configs.h(), configs.j(), configs.b(), configs.c(), AdUnitConfigs.resolve(configs, isManual), configs.l(), configs.m(), configs.f(), configs.q(), configs.p(), configs.o(), false, 65536, null);
        this.userId = userId;
        // The unchecked cast stores the caller's list object itself, so later changes to that list
        // show up in equals and hashCode.
        this.providerList = (List<NetworkSettings>) providerList;
        this.configs = configs;
        this.isManual = isManual;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RewardedVideoAdDataManager)) {
            return false;
        }
        RewardedVideoAdDataManager rewardedVideoAdDataManager = (RewardedVideoAdDataManager)obj;
        // RuntimeChecks.areEqual compares userId and the provider list, and the isManual flag is
        // compared last with ==.
        if (!RuntimeChecks.areEqual(getUserId(), rewardedVideoAdDataManager.getUserId())) {
            return false;
        }
        if (!RuntimeChecks.areEqual(getProviderList(), rewardedVideoAdDataManager.getProviderList())) {
            return false;
        }
        if (!RuntimeChecks.areEqual(this.configs, rewardedVideoAdDataManager.configs)) {
            return false;
        }
        return this.isManual == rewardedVideoAdDataManager.isManual;
    }
    
    @Override
    public int hashCode() {
        // Null userId or providerList contributes 0. Example: both null with configs hash h and
        // isManual true gives ((0*31+0)*31+h)*31+1 = 31h+1, wrapping on int overflow.
        int i = 0;
        int hashCode = getUserId() == null ? 0 : getUserId().hashCode();
        if (getProviderList() != null) {
            i = getProviderList().hashCode();
        }
        int hashCode2 = this.configs.hashCode();
        int manual = this.isManual ? 1 : 0;
        int manualHash = manual; if (manual != 0) {
            manualHash = 1;
        }
        return ((((hashCode * 31) + i) * 31) + hashCode2) * 31 + manualHash;
    }
    
    @Override
    public List<NetworkSettings> getProviderList() {
        return this.providerList;
    }
    
    @Override
    public String getUserId() {
        return this.userId;
    }
    
    @Override
    public String toString() {
        return "RewardedVideoAdDataManager(userId=" + getUserId() + ", providerList=" + getProviderList() + ", configs=" + this.configs + ", isManual=" + this.isManual + ")";
    }
}
