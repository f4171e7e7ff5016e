/*
 * Holds the banner ad-unit settings. The constructor derives AdDataManager's arguments from the
 * configs object, fixing the unit to BANNER and the load strategy to MANUAL_WITH_AUTOMATIC_RELOAD.
 * It also keeps userId, providerList and configs in its own fields, and only these three drive
 * equals, hashCode and toString.
 */
package app.core;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.List;

public final class BannerAdManagerData extends AdDataManager {
    private final String userId;
    private final com.ironsource.mediationsdk.model.h configs;
    private final List<NetworkSettings> providerList;

    public BannerAdManagerData(String userId, List<? extends NetworkSettings> providerList, com.ironsource.mediationsdk.model.h configs) {
        // configs.b() is divided by 1000 and truncated to int, so 2500 becomes 2. configs.i()
        // times 1000L is computed as a long, so 30 becomes 30000 with no int overflow. configs is
        // dereferenced here, so a null configs fails before any field is set.
        super(IronSource.AD_UNIT.BANNER, userId, providerList, configs.d(), configs.a(), (int) (configs.b() / 1000), configs.c(), configs.g(), -1, new AdLoadStrategy(AdLoadStrategy.LoadMode.MANUAL_WITH_AUTOMATIC_RELOAD, configs.d().j(), configs.d().b(), configs.i() * 1000L), configs.e(), configs.f(), configs.l(), configs.o(), configs.n(), configs.m(), false, 65536, null);
        this.userId = userId;
        // Stores the caller's list object itself, so later changes to that list alter equals and
        // hashCode.
        this.providerList = (List<NetworkSettings>) providerList;
        this.configs = configs;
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
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BannerAdManagerData)) {
            return false;
        }
        BannerAdManagerData bannerAdManagerData = (BannerAdManagerData) other;
        if (!Equality.areEqual(getUserId(), bannerAdManagerData.getUserId())) {
            return false;
        }
        if (!Equality.areEqual(getProviderList(), bannerAdManagerData.getProviderList())) {
            return false;
        }
        return Equality.areEqual(this.configs, bannerAdManagerData.configs);
    }

    @Override
    public int hashCode() {
        // configs cannot be null after construction, so only the other two fields map null to 0.
        // Hashes 1, 2 and 3 give (1*31+2)*31+3 = 1026.
        return ((((getUserId() == null ? 0 : getUserId().hashCode()) * 31) + (getProviderList() != null ? getProviderList().hashCode() : 0)) * 31) + this.configs.hashCode();
    }

    @Override
    public String toString() {
        return "BannerAdManagerData(userId=" + getUserId() + ", providerList=" + getProviderList() + ", configs=" + this.configs + ')';
    }
}
