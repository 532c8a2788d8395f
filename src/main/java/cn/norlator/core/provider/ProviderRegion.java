/*
 * A model's region; candidates must match the request's region.
 */
package cn.norlator.core.provider;

public enum ProviderRegion {
    MAINLAND_CHINA, OVERSEAS
}
